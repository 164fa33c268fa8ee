/*
 * Stand-in for the HTTP client library's SyncHttpClient under the short names the app calls:
 * hands on to android-async-http's SyncHttpClient.
 */
package com.a.a.a;

import com.loopj.android.http.SyncHttpClient;

public class z extends SyncHttpClient {

    public void b(int timeout) {
        setTimeout(timeout);
    }

    public void a(boolean enableRedirects) {
        setEnableRedirects(enableRedirects);
    }

    public void a(p cookieStore) {
        setCookieStore(cookieStore);
    }

    public void b(String url, u handler) {
        get(url, handler);
    }

    public void b(String url, t params, u handler) {
        post(url, params, handler);
    }

    public void c(String url, t params, u handler) {
        post(url, params, handler);
    }
}
