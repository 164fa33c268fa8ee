/*
 * Stand-in for the HTTP client library's cookie store under the short name the app calls:
 * android-async-http's PersistentCookieStore, built from a Context.
 */
package com.a.a.a;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

public class p extends PersistentCookieStore {

    public p(Context context) {
        super(context);
    }
}
