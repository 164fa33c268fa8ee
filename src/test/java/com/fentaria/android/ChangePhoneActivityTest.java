/*
 * Covers both phone-change screens end to end against the shared ApiServer. Codes are requested
 * through the countdown buttons, read back from the SMS the server recorded, typed into the form
 * and confirmed. The helpers split the steps: type fills a field, code taps a button and returns
 * the recorded code, refused checks the toast for a phone the server rejects, and leaveAndReturn
 * cycles the lifecycle mid-countdown. Each test makes and logs in its own user, and reads the
 * server's User object inside a block synchronized on server.state.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.fentaria.android.activity.ChangePhoneActivity;
import com.fentaria.android.activity.ChangePhoneFromCardActivity;

import apiserver.ApiServer;
import apiserver.State;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 23 and 24: change the phone with codes to both phones, or with name and ID card. */
@RunWith(RobolectricTestRunner.class)
public class ChangePhoneActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    /** A user of the server's own, so jobs that change the account leave the seeded ones alone. */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the code button and waits for its countdown; returns the code the SMS brought. */
    private String code(Activity a, int button, String phone, String type) throws Exception {
        Button b = (Button) a.findViewById(button);
        b.performClick();
        // The label reads 重发(90) only after the request was accepted and the countdown began, so
        // the SMS is recorded before lastCode reads it.
        TestServer.waitFor(() -> b.getText().toString().equals("重发(90)"));
        // The phone and the type string together select which recorded code comes back, and each
        // screen passes its own type string.
        return server.state.sms.lastCode(phone, type);
    }

    /** Taps the code button for a phone the server refuses, and waits for its message. */
    private static void refused(Activity a, int field, String phone, int button, String msg) throws Exception {
        type(a, field, phone);
        a.findViewById(button).performClick();
        // The refusal arrives asynchronously from the server, so the exact message is awaited
        // rather than the latest toast being read at once.
        TestServer.waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Leaves the screen and comes back during a countdown, which then still drops a second a second. */
    private static void leaveAndReturn(ActivityController<?> c, int button) {
        // Pause and stop, then restart and resume, leave the screen and return to it without
        // recreating it, so c.get() still gives the same activity and button.
        c.pause().stop();
        c.restart().resume();
        Button b = (Button) c.get().findViewById(button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Every non-digit is stripped from the label, so 重发(85) gives 85; the one-second idle
        // before this lets the label settle after resume.
        int seconds = Integer.parseInt(b.getText().toString().replaceAll("\\D", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Worked example: if 85 was read, ten more idle seconds must leave 重发(75), which shows one
        // tick per second after the return.
        assertEquals("重发(" + (seconds - 10) + ")", b.getText().toString());
    }

    @Test
    public void codesToBothPhonesChangeIt() throws Exception {
        State.User u = TestServer.newUser();
        // The new number is a fixed prefix followed by a fresh id from the server state, so each
        // run uses a different number.
        String newPhone = "1880000" + server.state.newId();
        TestServer.login(u.name, u.password);
        ActivityController<ChangePhoneActivity> c = Robolectric.buildActivity(ChangePhoneActivity.class).setup();
        ChangePhoneActivity a = c.get();
        // The old-phone field starts filled with the logged-in user's mobile.
        assertEquals(u.mobile, ((EditText) a.findViewById(R.id.edtv_change_old_phone_psw)).getText().toString());
        // An empty number and the seven-digit 1880000 are refused on the screen itself, so each
        // toast is read at once without waiting.
        type(a, R.id.edtv_change_phone_psw, "");
        a.findViewById(R.id.btn_change_phone_vcode).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.string_mobile_is_empty), ShadowToast.getTextOfLatestToast());
        type(a, R.id.edtv_change_phone_psw, "1880000");
        a.findViewById(R.id.btn_change_phone_vcode).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.string_mobile_limit), ShadowToast.getTextOfLatestToast());

        // After a refused code request the buttons send again.
        refused(a, R.id.edtv_change_old_phone_psw, "18999999999", R.id.btn_change_old_phone_vcode, "该手机号未注册");
        type(a, R.id.edtv_change_old_phone_psw, u.mobile);
        String oldCode = code(a, R.id.btn_change_old_phone_vcode, u.mobile, "21");
        refused(a, R.id.edtv_change_phone_psw, State.TEST_MOBILE, R.id.btn_change_phone_vcode, "该手机号已注册");
        type(a, R.id.edtv_change_phone_psw, newPhone);
        String newCode = code(a, R.id.btn_change_phone_vcode, newPhone, "24");
        leaveAndReturn(c, R.id.btn_change_phone_vcode);
        type(a, R.id.edtv_change_old_psw, oldCode);
        // A wrong code must differ from the real one, so 111111 is typed if the SMS code happens
        // to be 000000, and 000000 otherwise.
        type(a, R.id.edtv_change_phone_vcode, "000000".equals(newCode) ? "111111" : "000000");
        a.findViewById(R.id.btn_change_phone_confirm).performClick();
        TestServer.waitFor(() -> "新手机验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A code the server refuses leaves the screen open for another try.
        assertFalse(a.isFinishing());

        type(a, R.id.edtv_change_phone_vcode, newCode);
        a.findViewById(R.id.btn_change_phone_confirm).performClick();
        // A successful change finishes the activity, so the test waits for that before it reads
        // the success toast.
        TestServer.waitFor(a::isFinishing);
        assertEquals("修改手机成功！", ShadowToast.getTextOfLatestToast());
        // The server updates this same User object, so the assertion reads it under the state
        // lock.
        synchronized (server.state) {
            assertEquals(newPhone, u.mobile);
        }
    }

    @Test
    public void withoutTheOldPhoneNameAndIdCardChangeIt() throws Exception {
        State.User u = TestServer.newUser();
        // The name and ID card that the card path checks are seeded on the server's user under the
        // state lock.
        synchronized (server.state) {
            u.realName = "王五";
            u.idCard = "110101198503031234";
        }
        String newPhone = "1880000" + server.state.newId();
        TestServer.login(u.name, u.password);
        ChangePhoneActivity old = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
        // The not-use button starts the card screen, and building it from the started Intent keeps
        // any extras that Intent carries.
        old.findViewById(R.id.btn_change_phone_not_use).performClick();
        Intent started = shadowOf(old).getNextStartedActivity();
        ActivityController<ChangePhoneFromCardActivity> c = Robolectric.buildActivity(ChangePhoneFromCardActivity.class, started).setup();
        ChangePhoneFromCardActivity a = c.get();

        // The user's current mobile is already registered, so the new-phone field refuses it.
        refused(a, R.id.edtv_change_from_cardid_phone, u.mobile, R.id.btn_change_phone_from_cardid_vcode, "该手机号已注册");
        type(a, R.id.edtv_change_from_cardid_phone, newPhone);
        String code = code(a, R.id.btn_change_phone_from_cardid_vcode, newPhone, "24");
        leaveAndReturn(c, R.id.btn_change_phone_from_cardid_vcode);
        type(a, R.id.edtv_change_from_carid_vcode, code);
        type(a, R.id.edtv_change_from_cardid, u.idCard);
        a.findViewById(R.id.btn_change_from_carid_confirm).performClick();
        // With the name left empty the screen refuses before any request is made, so the toast is
        // read without waiting.
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        type(a, R.id.edtv_change_from_carid_name, "王六");
        a.findViewById(R.id.btn_change_from_carid_confirm).performClick();
        // A wrong name with the right ID card gets through the screen's checks and is refused by
        // the server, so that toast is awaited.
        TestServer.waitFor(() -> "姓名或身份证号不正确".equals(ShadowToast.getTextOfLatestToast()));

        type(a, R.id.edtv_change_from_carid_name, "王五");
        a.findViewById(R.id.btn_change_from_carid_confirm).performClick();
        TestServer.waitFor(a::isFinishing);
        assertEquals("修改手机成功！", ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            assertEquals(newPhone, u.mobile);
        }
    }
}
