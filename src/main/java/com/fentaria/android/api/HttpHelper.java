package com.fentaria.android.api;

import android.content.Context;

import com.a.a.a.a_2;
import com.a.a.a.k;
import com.a.a.a.p;
import com.a.a.a.t;
import com.a.a.a.u;
import com.a.a.a.z;
import com.fentaria.android.data.Constants;
import com.fentaria.android.util.LogUtils;

public class HttpHelper {
    private static a_2 asyncClient = new a_2();
    private static z syncClient = new z();

    static {
        asyncClient.b(20000);
    }

    public static void sendRequest(final p request) {
        asyncClient.a(request);
    }

    public static void sendWithContext(Context context) {
        p request = new p(context);

        asyncClient.a(request);
    }
    public static void post(String url, t params, u responseHandler) {
        asyncClient.b(url, params, responseHandler);
    }

    public static void postLogged(String url, t params, u responseHandler) {
        if (Constants.DEBUG_MODE) {
            LogUtils.logInfo("====http request url", url.toString());
            LogUtils.logInfo("====http request params", params.toString());
        }
        asyncClient.c(url, params, responseHandler);
    }

    public static void downloadFile(String url, k fileHandler) {
        asyncClient.a(true);
        asyncClient.b(url, fileHandler);
    }

    public static void downloadFileSync(String url, k fileHandler) {
        syncClient.a(true);
        syncClient.b(url, fileHandler);
    }

    public static void postConditional(String url, t params, u responseHandler, boolean async) {
        if (async) {
            asyncClient.b(url, params, responseHandler);
        } else {
            syncClient.c(url, params, responseHandler);
        }
    }
}
