/*
 * Checks the update flow in SysSettingActivity against the server's offered version. A manual
 * check must show a dialog naming the server's version. Accepting it must post a progress
 * notification. The downloaded file must then be removed with no install started. The home screen
 * runs the same check on start, and when the server's version code is changed the manual check
 * must answer with the is-newest toast. The offered code is restored afterwards because the server
 * is shared by all tests.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.fentaria.android.activity.HomePageActivity;
import com.fentaria.android.activity.SysSettingActivity;

import apiserver.ApiServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 32: the version in settings, the update check, and a download that is not installed. */
@RunWith(RobolectricTestRunner.class)
public class SysSettingActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    /**
     * Used as a wait condition. It is true only when the latest dialog is still showing and its
     * message starts with the new-version prefix.
     */
    private static boolean updateAsked() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith("发现新版本");
    }

    @Test
    public void aNewerVersionDownloadsButAnUnsignedFileIsNotInstalled() throws Exception {
        SysSettingActivity a = Robolectric.buildActivity(SysSettingActivity.class).setup().get();
        // The version text comes from the app build, not from the server.
        assertEquals("1.4.1", ((TextView) a.findViewById(R.id.tv_sys_setting_version)).getText().toString());
        a.findViewById(R.id.layout_sys_setting_version).performClick();
        TestServer.waitFor(SysSettingActivityTest::updateAsked);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        String name;
        synchronized (server.state) {
            name = server.state.versionName;
        }
        // The dialog names the version the server currently offers.
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("发现新版本 " + name));

        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The server holds the file back until the progress notification has been read.
        synchronized (server.state) {
            // Tapping download and idling while holding the monitor lets the notification be
            // checked before the server sends the file.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Notification shown = shadowOf(nm).getNotification(1);
            assertEquals(R.layout.download_progress, shown.contentView.getLayoutId());
        }
        // The expected path of the downloaded file in the public downloads directory, named after
        // the offered version.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app-" + name + ".apk");
        // The notification going away and the file vanishing show the download ended without an
        // install; no activity was started for it.
        TestServer.waitFor(() -> shadowOf(nm).size() == 0);
        TestServer.waitFor(() -> !apk.exists());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void homeChecksSilentlyAndTheSameVersionIsNewest() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // Opening the home screen alone is enough to bring up the same update dialog.
        TestServer.waitFor(SysSettingActivityTest::updateAsked);

        int offered;
        synchronized (server.state) {
            offered = server.state.versionCode;
            // The offered code is swapped in the shared state, and the finally block puts it back
            // for the other tests.
            server.state.versionCode = 6;
        }
        try {
            SysSettingActivity a = Robolectric.buildActivity(SysSettingActivity.class).setup().get();
            // Clears the dialog the home screen raised so updateAsked below only sees dialogs from
            // this check.
            ShadowAlertDialog.reset();
            a.findViewById(R.id.layout_sys_setting_version).performClick();
            String newest = RuntimeEnvironment.getApplication().getString(R.string.is_newest);
            TestServer.waitFor(() -> newest.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(updateAsked());
        } finally {
            synchronized (server.state) {
                server.state.versionCode = offered;
            }
        }
        // The home screen is still open after the checks.
        assertFalse(home.isFinishing());
    }
}
