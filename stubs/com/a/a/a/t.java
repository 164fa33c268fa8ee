/*
 * Stand-in for the HTTP client library's request parameters under the short name the app calls:
 * hands on to android-async-http's RequestParams.
 */
package com.a.a.a;

import com.loopj.android.http.RequestParams;

public class t extends RequestParams {

    public void a(String key, String value) {
        put(key, value);
    }

    public void a(String key, int value) {
        put(key, value);
    }

    public void a(String key, Object value) {
        put(key, value);
    }
}
