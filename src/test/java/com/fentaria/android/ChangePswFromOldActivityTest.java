/*
 * Exercises the change-password screen: submit fills the old password, the new one and its repeat,
 * then taps confirm. One test walks through each refusal before a valid change. The local checks
 * answer at once, while a wrong old password and a success need the server, so those two are
 * awaited. Success logs the user out and starts LoginActivity, and a new login with the new
 * password shows the server stored it.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.fentaria.android.activity.CfbbApplication;
import com.fentaria.android.activity.ChangePswFromOldActivity;
import com.fentaria.android.activity.LoginActivity;

import apiserver.ApiServer;
import apiserver.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 22: change the password with the old one, then log in again with the new one. */
@RunWith(RobolectricTestRunner.class)
public class ChangePswFromOldActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    /**
     * All three fields are rewritten before the single click, so each call replaces everything the
     * previous call typed.
     */
    private static void submit(ChangePswFromOldActivity a, String old, String pw, String again) {
        ((EditText) a.findViewById(R.id.edtv_change_old_psw)).setText(old);
        ((EditText) a.findViewById(R.id.edtv_change_new_psw)).setText(pw);
        ((EditText) a.findViewById(R.id.edtv_change_old_new_pws_2)).setText(again);
        a.findViewById(R.id.btn_change_old_confirm).performClick();
    }

    @Test
    public void refusalsThenTheNewPasswordLogsIn() throws Exception {
        State.User u = TestServer.newUser();
        TestServer.login(u.name, u.password);
        ChangePswFromOldActivity a = Robolectric.buildActivity(ChangePswFromOldActivity.class).setup().get();
        submit(a, "", "654321", "654321");
        assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast());
        submit(a, u.password, "654321", "654320");
        assertEquals("两次新密码输入不一致，请重新输入！", ShadowToast.getTextOfLatestToast());
        // Four characters fail the six-character minimum even though both entries match.
        submit(a, u.password, "6543", "6543");
        assertEquals("密码不得小于6位！", ShadowToast.getTextOfLatestToast());
        // Only the server can tell that the old password is wrong, so this toast is awaited rather
        // than read at once.
        submit(a, "wrong-old", "654321", "654321");
        TestServer.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));

        submit(a, u.password, "654321", "654321");
        TestServer.waitFor(a::isFinishing);
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
        // After a successful change the app's current user is no longer logged in.
        assertFalse(CfbbApplication.getInstance().getCurrentUser().isLogined());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        TestServer.login(u.name, "654321");
        // The matching id shows the new password logged in as the same server user.
        assertEquals(u.id, CfbbApplication.getInstance().getCurrentUser().getUserId());
    }
}
