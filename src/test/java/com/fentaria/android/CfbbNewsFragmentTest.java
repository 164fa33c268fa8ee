/*
 * Drives the home screen's news tab against the shared ApiServer from TestServer, then follows one
 * link from the page into the activity that shows it, and backs out of that activity. The test
 * waits for the news URL to load and asks the WebViewClient whether it overrides a second URL. It
 * reads the Intent the home activity then started and builds URLActivity from it, so the detail
 * WebView and title can be checked.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentaria.android.activity.HomePageActivity;
import com.fentaria.android.activity.URLActivity;

import apiserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the news tab's page, and a link tapped there opening URLActivity (job 35). */
@RunWith(RobolectricTestRunner.class)
public class CfbbNewsFragmentTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    @Test
    public void newsPageShowsAndATappedLinkOpensInUrlActivity() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(R.id.rb_news).performClick();
        final WebView web = (WebView) home.findViewById(R.id.web_cfbb_news);
        // The page loads asynchronously, so the test polls the shadow's last loaded URL before it
        // touches the WebViewClient.
        TestServer.waitFor(() -> (server.baseUrl() + "/pages/news").equals(shadowOf(web).getLastLoadedUrl()));

        String link = server.baseUrl() + "/pages/news/2";
        // A true return means the client handles the link itself instead of letting this WebView
        // load it, which is why a started activity is expected next.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(URLActivity.class.getName(), next.getComponent().getClassName());
        URLActivity page = Robolectric.buildActivity(URLActivity.class, next).setup().get();
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id.web_cfbb_news_details)).getLastLoadedUrl());
        assertEquals("新闻资讯详情", ((TextView) page.findViewById(R.id.actionbar_title)).getText().toString());

        // A full press, down then up, is dispatched through the activity, and the test expects
        // that pair to finish the details screen.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }
}
