/*
 * Stand-in for the HTTP client library's file response handler under the short name the app
 * calls: android-async-http's FileAsyncHttpResponseHandler.
 */
package com.a.a.a;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

public abstract class k extends FileAsyncHttpResponseHandler implements u {

    public k(File file) {
        super(file);
    }
}
