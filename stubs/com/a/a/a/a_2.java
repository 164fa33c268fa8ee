/*
 * Stand-in for the HTTP client library's AsyncHttpClient under the short names the app calls:
 * hands on to android-async-http's AsyncHttpClient.
 */
package com.a.a.a;

import com.loopj.android.http.AsyncHttpClient;

public class a_2 extends AsyncHttpClient {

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
