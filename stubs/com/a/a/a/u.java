/*
 * Stand-in for the HTTP client library's response-handler interface under the short name the app
 * calls: android-async-http's ResponseHandlerInterface.
 */
package com.a.a.a;

import com.loopj.android.http.ResponseHandlerInterface;

public interface u extends ResponseHandlerInterface {
}
