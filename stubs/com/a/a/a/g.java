/*
 * Stand-in for the HTTP client library's JSON response handler under the short names the app
 * calls: android-async-http's BaseJsonHttpResponseHandler, whose success, failure and parse
 * callbacks hand on to a(...), a(...) and b(...).
 */
package com.a.a.a;

import com.loopj.android.http.BaseJsonHttpResponseHandler;

import org.apache.http.Header;

public abstract class g<T> extends BaseJsonHttpResponseHandler<T> implements u {

    public abstract void a(int statusCode, Header[] headers, String rawJsonResponse, T response);

    public abstract void a(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse);

    protected abstract T b(String rawJsonData, boolean isFailure) throws Throwable;

    @Override
    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response) {
        a(statusCode, headers, rawJsonResponse, response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse) {
        a(statusCode, headers, throwable, rawJsonData, errorResponse);
    }

    @Override
    protected T parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
        return b(rawJsonData, isFailure);
    }
}
