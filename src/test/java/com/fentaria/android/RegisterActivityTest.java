/*
 * Opens RegisterActivity the way a user reaches it, from the login screen's register link, and
 * runs it against the shared server. The fill helper overwrites all five fields. The confirm
 * helper taps register and returns the toast shown, or null if the screen finished without one.
 * The first test covers the terms link and the ninety-second resend countdown, then registers with
 * the code the server recorded for the phone. The second test walks through each refusal in order,
 * since every check is only reached once the earlier ones pass.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fentaria.android.activity.CfbbApplication;
import com.fentaria.android.activity.LoginActivity;
import com.fentaria.android.activity.RegisterActivity;
import com.fentaria.android.activity.ServiceTermsActivity;

import apiserver.ApiServer;
import apiserver.State;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 11: register from the login screen with the code the SMS brings, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private ApiServer server;
    private RegisterActivity reg;

    @Before
    public void openRegister() throws Exception {
        server = TestServer.get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_act_login_register).performClick();
        // Built from the intent the login screen started, so it gets whatever extras that screen
        // passed.
        reg = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private void fill(String name, String pw, String again, String phone, String code) {
        ((EditText) reg.findViewById(R.id.edtv_register_name)).setText(name);
        ((EditText) reg.findViewById(R.id.edtv_register_psw)).setText(pw);
        ((EditText) reg.findViewById(R.id.edtv_register_verify_psw)).setText(again);
        ((EditText) reg.findViewById(R.id.edtv_register_phone)).setText(phone);
        ((EditText) reg.findViewById(R.id.edtv_register_verification)).setText(code);
    }

    private String confirm() throws Exception {
        // Clearing old toasts first means a toast from an earlier step cannot be taken as this
        // step's answer.
        ShadowToast.reset();
        reg.findViewById(R.id.btn_register_confirm).performClick();
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || reg.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String freshPhone() {
        // Eight digits from nanoTime after "136". For example, nanoTime 123456789 gives 23456789
        // and the phone 13623456789. Each run gets a number unlikely to clash with users already
        // on the shared server.
        return "136" + String.format("%08d", System.nanoTime() % 100000000L);
    }

    @Test
    public void aNewUserRegistersWithTheCodeFromTheSms() throws Exception {
        reg.findViewById(R.id.tv_str_rules).performClick();
        assertEquals(ServiceTermsActivity.class.getName(),
                shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

        String phone = freshPhone();
        Button vcode = (Button) reg.findViewById(R.id.btn_register_vcode);
        // Example: phone 13623456789 has substring(5) 456789, so the name is reg456789.
        fill("reg" + phone.substring(5), "secret1", "secret1", phone, "");
        vcode.performClick();
        // The countdown starts only after the server accepts the code request, so this waits for
        // the label to change.
        TestServer.waitFor(() -> vcode.getText().toString().startsWith("重发("));
        assertEquals("重发(90)", vcode.getText().toString());
        assertFalse(vcode.isClickable());
        // Idling ninety simulated seconds runs the countdown to its end, which restores the label
        // and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(string(R.string.resend), vcode.getText().toString());
        assertTrue(vcode.isClickable());

        ((EditText) reg.findViewById(R.id.edtv_register_verification)).setText(server.state.sms.lastCode(phone, "1"));
        confirm();
        // confirm can also return on a toast shown before the screen closes, so finishing is
        // waited for here as well.
        TestServer.waitFor(reg::isFinishing);
        State.User u;
        synchronized (server.state) {
            u = server.state.userByMobile(phone);
        }
        assertEquals("reg" + phone.substring(5), u.name);
        assertEquals("secret1", u.password);
        // Registering also makes the new user the app's current user.
        assertEquals(u.id, CfbbApplication.getInstance().getCurrentUser().getUserId());
    }

    @Test
    public void mistakesAreRefusedWithTheirToasts() throws Exception {
        String phone = freshPhone();
        // A name of a single space is refused as empty.
        fill(" ", "secret1", "secret1", phone, "123456");
        assertEquals(string(R.string.string_tips_input_username), confirm());
        fill("mistaken", "secret1", "secret2", phone, "123456");
        assertEquals(string(R.string.string_tips_passwd_not_same), confirm());
        // A seven-digit number fails the mobile-number rule.
        fill("mistaken", "secret1", "secret1", "1360000", "123456");
        assertEquals(string(R.string.string_mobile_limit), confirm());
        ShadowToast.reset();
        // The code button applies the same number check and answers at once, without the server.
        reg.findViewById(R.id.btn_register_vcode).performClick();
        assertEquals(string(R.string.string_mobile_limit), ShadowToast.getTextOfLatestToast());
        fill("mistaken", "secret1", "secret1", State.TEST_MOBILE, "");
        Button vcode = (Button) reg.findViewById(R.id.btn_register_vcode);
        vcode.performClick();
        TestServer.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses an already registered number, the button stays clickable
        // because no countdown started.
        assertTrue(vcode.isClickable());
        fill("mistaken", "secret1", "secret1", phone, "");
        assertEquals(string(R.string.string_tips_input_vcode), confirm());
        fill("mistaken", "secret1", "secret1", phone, "000000");
        ((CheckBox) reg.findViewById(R.id.cb_register_notes)).setChecked(false);
        // With the agreement unchecked, registration is refused before the code is checked.
        assertEquals(string(R.string.toast_read_agreement), confirm());
        ((CheckBox) reg.findViewById(R.id.cb_register_notes)).setChecked(true);
        // With every local check passed, the wrong code reaches the server and its message is
        // shown; the screen stays open.
        assertEquals("验证码错误", confirm());
        assertFalse(reg.isFinishing());
    }
}
