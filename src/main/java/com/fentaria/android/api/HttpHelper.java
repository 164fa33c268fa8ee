/*
 * Wraps two shared loopj clients. The asynchronous one is used for all API posts and downloads;
 * the synchronous one blocks the calling thread and serves downloadFileSync and postConditional
 * with async false. Cookie stores, timeouts and redirect settings live on these static clients, so
 * they affect every later request.
 */
package com.fentaria.android.api;

import android.content.Context;

import com.fentaria.android.data.Constants;
import com.fentaria.android.util.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

public class HttpHelper {
    private static AsyncHttpClient asyncClient = new AsyncHttpClient();
    private static SyncHttpClient syncClient = new SyncHttpClient();

    static {
        // The 20000 ms timeout applies only to asyncClient; syncClient keeps the library default.
        asyncClient.setTimeout(20000);
    }

    /**
     * Only asyncClient receives the cookie store, so requests sent through syncClient do not use
     * it.
     */
    public static void setCookieStore(final PersistentCookieStore cookieStore) {
        asyncClient.setCookieStore(cookieStore);
    }

    public static void setCookieStore(Context context) {
        PersistentCookieStore cookieStore = new PersistentCookieStore(context);

        asyncClient.setCookieStore(cookieStore);
    }
    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        asyncClient.post(url, params, responseHandler);
    }

    public static void postLogged(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        if (Constants.DEBUG_MODE) {
            LogUtils.logInfo("====http request url", url);
            LogUtils.logInfo("====http request params", params.toString());
        }
        asyncClient.post(url, params, responseHandler);
    }

    public static void downloadFile(String url, FileAsyncHttpResponseHandler fileHandler) {
        // The redirect setting stays on the shared client after the download, so later posts also
        // follow redirects.
        asyncClient.setEnableRedirects(true);
        asyncClient.get(url, fileHandler);
    }

    public static void downloadFileSync(String url, FileAsyncHttpResponseHandler fileHandler) {
        syncClient.setEnableRedirects(true);
        syncClient.get(url, fileHandler);
    }

    public static void postConditional(String url, RequestParams params, ResponseHandlerInterface responseHandler, boolean async) {
        if (async) {
            asyncClient.post(url, params, responseHandler);
        } else {
            syncClient.post(url, params, responseHandler);
        }
    }
}
