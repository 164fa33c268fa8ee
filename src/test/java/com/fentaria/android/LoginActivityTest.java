/*
 * Covers login and logout against the test server. The form's own checks are run first: they
 * answer with a toast and send no request. A wrong password shows the server's message, and the
 * user stays logged out. The full path starts at the mine tab of the home screen, which opens
 * login; after a successful login the home screen resumes on its home tab. The action bar's
 * logout, once confirmed in a dialog, clears the user and opens login again.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.fentaria.android.activity.CfbbApplication;
import com.fentaria.android.activity.HomePageActivity;
import com.fentaria.android.activity.LoginActivity;

import apiserver.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: login and logout, and the refusals on the way. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startServer() throws Exception {
        // Only ensures the server is running; the returned instance is not needed here.
        TestServer.get();
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        // A name made only of a space is refused like an empty one.
        TestServer.enterLogin(" ", "x");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.string_login_input_name),
                ShadowToast.getTextOfLatestToast());
        // No wait is needed: the refusal toast appears at once, since no request goes out.
        TestServer.enterLogin(State.TEST_MOBILE, "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.string_login_input_pw),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = TestServer.enterLogin(State.TEST_MOBILE, "wrong-password");
        // The reply arrives on another thread, so the test waits for any toast before it compares.
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        // A failed login leaves the login screen open and the user logged out.
        assertFalse(login.isFinishing());
        assertFalse(CfbbApplication.getInstance().getCurrentUser().isLogined());
    }

    @Test
    public void loginFromTheMineTabStoresTheUserAndTheBarLogsOut() throws Exception {
        ActivityController<HomePageActivity> homeController = Robolectric.buildActivity(HomePageActivity.class).setup();
        HomePageActivity home = homeController.get();
        home.findViewById(R.id.rb_mine).performClick();
        // With no user logged in, the mine tab starts the login screen instead of showing itself.
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Home is paused before login is created and stopped after it, in the order Android uses
        // when one activity covers another.
        homeController.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
        homeController.stop();
        ((EditText) login.findViewById(R.id.edtv_act_login_name)).setText(State.TEST_MOBILE);
        ((EditText) login.findViewById(R.id.edtv_act_login_pw)).setText(State.TEST_PASSWORD);
        login.findViewById(R.id.btn_act_login).performClick();
        TestServer.waitFor(login::isFinishing);
        // Home sees the new login only once it is restarted and resumed, and then it shows the
        // home tab rather than the mine tab.
        homeController.restart().resume();
        assertTrue(CfbbApplication.getInstance().getCurrentUser().isLogined());
        assertEquals(State.TEST_USER_ID, CfbbApplication.getInstance().getCurrentUser().getUserId());
        assertEquals(R.id.rb_homepage, ((RadioGroup) home.findViewById(R.id.rg_home_bottom)).getCheckedRadioButtonId());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragement_home).isVisible());
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.fragement_mine).isVisible());

        home.findViewById(R.id.actionbar_login_out).performClick();
        // The logout button asks first; nothing changes until the positive button is pressed.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出登录吗？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout completes asynchronously, and afterwards home sends the user back to the login
        // screen.
        TestServer.waitFor(() -> !CfbbApplication.getInstance().getCurrentUser().isLogined());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
