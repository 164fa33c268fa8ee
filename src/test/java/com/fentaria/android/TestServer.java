package com.fentaria.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apiserver.ApiServer;

import java.io.IOException;
import java.util.concurrent.Callable;

/** The API server stand-in for the tests: one per run, on a free port that the app is pointed at. */
public final class TestServer {

    private static ApiServer server;

    public static synchronized ApiServer get() throws IOException {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("api.base.url", server.baseUrl());
        }
        return server;
    }

    /** Runs the main looper, as the app's HTTP callbacks need, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out waiting for the app");
    }
}
