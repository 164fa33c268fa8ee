/*
 * Stand-in for an analytics service under the short names the app calls, which is not rebuilt
 * here: session resume and pause, page start and end, and the debug switch, kept in memory by
 * com.analytics.agent.Analytics and logged.
 */
package com.c.a;

import android.content.Context;

import com.analytics.agent.Analytics;

public class c {

    public static void d(boolean debug) {
        Analytics.debug = debug;
    }

    public static void b(Context context) {
        Analytics.record("session resume " + context.getClass().getSimpleName());
    }

    public static void a(Context context) {
        Analytics.record("session pause " + context.getClass().getSimpleName());
    }

    public static void a(String page) {
        Analytics.onPageStart(page);
    }

    public static void b(String page) {
        Analytics.onPageEnd(page);
    }
}
