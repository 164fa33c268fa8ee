/*
 * Robolectric tests check that the about, service-terms and generic H5 screens load the expected
 * URLs into their WebViews and show the expected action-bar titles. Each test builds a screen,
 * clicks the view that launches the next one, and enters it through follow(), which replays the
 * started Intent. The expected about and terms URLs match what ApiServer's about_me and
 * service_terms routes return. Those two URLs are polled with TestServer.waitFor, so a load that
 * happens after setup still passes.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentaria.android.activity.AboutActivity;
import com.fentaria.android.activity.BaseH5Activity;
import com.fentaria.android.activity.RegisterActivity;
import com.fentaria.android.activity.ServiceTermsActivity;
import com.fentaria.android.activity.SysSettingActivity;

import apiserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 33-35: about, service terms and BaseH5Activity pages in their WebViews. */
@RunWith(RobolectricTestRunner.class)
public class WebPageActivitiesTest {

    /**
     * Expected URLs are built from this server's baseUrl, so they follow whatever port it listens
     * on.
     */
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    /**
     * Takes the Intent the source activity started last, checks that it targets the given class,
     * then builds and sets up that class with the same Intent so its extras arrive. If nothing was
     * started, the test fails with a NullPointerException at getComponent.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString();
    }

    @Test
    public void aboutAndTermsShowTheServersPages() throws Exception {
        SysSettingActivity settings = Robolectric.buildActivity(SysSettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_sys_setting_about).performClick();
        // The about screen is reached from the settings screen rather than built directly, which
        // also checks that the settings row launches it.
        final WebView about = (WebView) follow(settings, AboutActivity.class).findViewById(R.id.web_about_cfbb);
        TestServer.waitFor(() -> (server.baseUrl() + "/pages/about").equals(shadowOf(about).getLastLoadedUrl()));

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The rules link on the register screen opens the service-terms screen.
        register.findViewById(R.id.tv_str_rules).performClick();
        ServiceTermsActivity terms = follow(register, ServiceTermsActivity.class);
        final WebView page = (WebView) terms.findViewById(R.id.web_service_terms);
        TestServer.waitFor(() -> (server.baseUrl() + "/pages/terms").equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_title_service_terms), title(terms));
    }

    @Test
    public void h5PageShowsTheGivenUrlUnderTheGivenTitle() {
        String url = server.baseUrl() + "/pages/news/1";
        // The screen takes its title and URL only from the extras H5Title and H5Url.
        BaseH5Activity h5 = Robolectric.buildActivity(BaseH5Activity.class,
                new Intent().putExtra("H5Title", "活动").putExtra("H5Url", url)).setup().get();
        assertEquals("活动", title(h5));
        // This is asserted without waiting, so the URL from the Intent must be loaded by the end
        // of setup.
        assertEquals(url, shadowOf((WebView) h5.findViewById(R.id.wv_base_h5)).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkAboutOnlyToasts() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity service report no connection for the about
        // screen built next.
        shadowOf(cm).setActiveNetworkInfo(null);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("网络连接失败！", ShadowToast.getTextOfLatestToast());
        // A null last URL means the WebView was never asked to load anything, so the failed check
        // only shows a toast.
        assertNull(shadowOf((WebView) about.findViewById(R.id.web_about_cfbb)).getLastLoadedUrl());
    }
}
