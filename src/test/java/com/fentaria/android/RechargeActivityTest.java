/*
 * Checks that RechargeActivity loads the recharge page into its WebView with a URL naming the
 * logged-in user. It fetches that same URL over plain HTTP, where the server must answer 200 with
 * the page text. With no active network, the activity must show the network-failure toast and load
 * no URL.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.fentaria.android.activity.RechargeActivity;

import apiserver.ApiServer;
import apiserver.State;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 29: the recharge page, loaded signed with the user's id, a key and its sign. */
@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
        // Logging in first matters because the page URL carries the current user's id.
        TestServer.login(State.TEST_MOBILE, State.TEST_PASSWORD);
    }

    @Test
    public void thePageLoadsSignedForTheUser() throws Exception {
        RechargeActivity r = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        WebView web = (WebView) r.findViewById(R.id.wv_recharge_h5);
        TestServer.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the part up to the key parameter is compared; the key and sign that follow are not
        // fixed by the test.
        assertTrue(url, url.startsWith(server.baseUrl() + "/pages/recharge?user_id=" + State.TEST_USER_ID + "&key="));
        // The URL is requested straight from the test JVM, so a 200 means the server accepted the
        // query exactly as the app built it.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("账户充值"));
        }
    }

    @Test
    public void withoutANetworkNothingIsLoaded() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is what the app's connectivity check sees as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        RechargeActivity r = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        assertEquals("网络连接失败，请重新检查网络！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) r.findViewById(R.id.wv_recharge_h5)).getLastLoadedUrl());
    }
}
