/*
 * Stand-in for an analytics service, which is not rebuilt here: it keeps the events it is told in
 * memory and logs them.
 */
package com.analytics.agent;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    public static final List<String> events = new ArrayList<String>();
    public static boolean debug;

    public static synchronized void record(String event) {
        events.add(event);
        Log.i("Analytics", event);
    }

    public static void onPageStart(String page) {
        record("page start " + page);
    }

    public static void onPageEnd(String page) {
        record("page end " + page);
    }
}
