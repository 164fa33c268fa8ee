/*
 * Reaches the forgotten-password screen the way a user does, through LoginActivity's link, and
 * checks a reset with the code the server recorded as well as the form's refusals. Setup makes a
 * fresh user with a known password so the tests can tell whether it changed. fill types all five
 * fields at once, and confirm taps the button and returns the first new toast, or null if the
 * screen finished without one.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import com.fentaria.android.activity.FindPasswordActivity;
import com.fentaria.android.activity.LoginActivity;

import apiserver.ApiServer;
import apiserver.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 12: a forgotten password reset with the code the SMS brings, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest {

    private ApiServer server;
    private FindPasswordActivity find;
    private State.User user;

    @Before
    public void openFindPassword() throws Exception {
        server = TestServer.get();
        user = TestServer.newUser();
        // The password is set directly on the server's user so that a refusal can be checked by
        // finding it unchanged.
        user.password = "forgotten";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_act_login_password_forgotten).performClick();
        // The screen is built from the Intent that LoginActivity started, so it opens with
        // whatever that link passes.
        find = Robolectric.buildActivity(FindPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private void fill(String name, String phone, String code, String pw, String again) {
        ((EditText) find.findViewById(R.id.edtv_find_psw_name)).setText(name);
        ((EditText) find.findViewById(R.id.edtv_find_psw_phone)).setText(phone);
        ((EditText) find.findViewById(R.id.edtv_find_psw_verification)).setText(code);
        ((EditText) find.findViewById(R.id.edtv_find_psw_1)).setText(pw);
        ((EditText) find.findViewById(R.id.edtv_find_psw_again)).setText(again);
    }

    private String confirm() throws Exception {
        // Clearing old toasts first lets the wait below tell a new toast from one left by the
        // previous call.
        ShadowToast.reset();
        find.findViewById(R.id.btn_find_psw_confirm).performClick();
        // The wait ends on either a toast or the screen closing, since a success can finish the
        // screen without showing one.
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || find.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void theCodeFromTheSmsResetsThePassword() throws Exception {
        Button vcode = (Button) find.findViewById(R.id.btn_find_psw_vcode);
        // A code refused for a mistyped phone leaves the button free to ask again.
        fill(user.name, "13599999999", "", "", "");
        vcode.performClick();
        TestServer.waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the code button is still clickable, so the user can ask again.
        assertTrue(vcode.isClickable());
        fill(user.name, user.mobile, "", "", "");
        vcode.performClick();
        TestServer.waitFor(() -> vcode.getText().toString().startsWith("重发("));
        // During the countdown the button can't be clicked.
        assertFalse(vcode.isClickable());

        // The type string picks the code recorded for this screen's request, which is read
        // straight from the server's SMS log.
        fill(user.name, user.mobile, server.state.sms.lastCode(user.mobile, "23"), "remembered", "remembered");
        confirm();
        TestServer.waitFor(find::isFinishing);
        synchronized (server.state) {
            assertEquals("remembered", user.password);
        }
    }

    @Test
    public void mistakesAreRefusedWithTheirToasts() throws Exception {
        // Each case below gets one field wrong and is refused by the screen before any request is
        // made.
        fill("", user.mobile, "123456", "remembered", "remembered");
        assertEquals(string(R.string.string_tips_input_username), confirm());
        fill(user.name, "", "123456", "remembered", "remembered");
        assertEquals("请输入手机号码", confirm());
        fill(user.name, "2351000", "123456", "remembered", "remembered");
        assertEquals(string(R.string.string_mobile_limit), confirm());
        fill(user.name, user.mobile, "", "remembered", "remembered");
        assertEquals(string(R.string.string_tips_input_vcode), confirm());
        fill(user.name, user.mobile, "123456", "remembered", "remembrance");
        assertEquals(string(R.string.string_tips_passwd_not_same), confirm());
        // The last case passes every local check, so only the server's code check is left to
        // refuse it.
        fill(user.name, user.mobile, "000000", "remembered", "remembered");
        assertEquals("验证码错误", confirm());
        // After all the refusals the password is still the one set up front.
        synchronized (server.state) {
            assertEquals("forgotten", user.password);
        }
    }
}
