/*
 * Tests the certification screen against the shared test server. A certified user sees the stored
 * name and ID masked, with confirming disabled. A fresh user is refused for a blank name, an empty
 * ID and a malformed ID before certifying, which is then checked in server state under its lock.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fentaria.android.activity.CertificationActivity;

import apiserver.ApiServer;
import apiserver.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 21: certification shows an existing real name, or certifies with name and ID number. */
@RunWith(RobolectricTestRunner.class)
public class CertificationActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    private static void submit(CertificationActivity a, String name, String id) {
        ((EditText) a.findViewById(R.id.edtv_certification_name)).setText(name);
        ((EditText) a.findViewById(R.id.edtv_certification_number)).setText(id);
        a.findViewById(R.id.btn_certification_confirm).performClick();
    }

    @Test
    public void aCertifiedUserSeesTheMaskedName() throws Exception {
        TestServer.login(State.TEST_MOBILE, State.TEST_PASSWORD);
        CertificationActivity a = Robolectric.buildActivity(CertificationActivity.class).setup().get();
        EditText name = (EditText) a.findViewById(R.id.edtv_certification_name);
        // The fields are filled after the user's data loads, so the test waits for the name.
        TestServer.waitFor(() -> name.getText().length() > 0);
        assertEquals("*三", name.getText().toString());
        // Fourteen asterisks and the last four digits keep the 18-character length of the ID.
        assertEquals("**************1234", ((EditText) a.findViewById(R.id.edtv_certification_number)).getText().toString());
        assertFalse(a.findViewById(R.id.btn_certification_confirm).isEnabled());
    }

    @Test
    public void aNewUserCertifiesAfterTheRefusals() throws Exception {
        State.User u = TestServer.newUser();
        TestServer.login(u.name, u.password);
        CertificationActivity a = Robolectric.buildActivity(CertificationActivity.class).setup().get();
        // A whitespace-only name is refused like an empty one; this and the next refusal come at
        // once from local checks.
        submit(a, " ", "110101199001011234");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.string_tips_input_username), ShadowToast.getTextOfLatestToast());
        submit(a, "李四", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_id_card), ShadowToast.getTextOfLatestToast());
        // Five digits pass the local checks, but the format refusal comes from the server, so it
        // is awaited.
        submit(a, "李四", "12345");
        TestServer.waitFor(() -> "身份证号格式错误".equals(ShadowToast.getTextOfLatestToast()));

        submit(a, "李四", "110101199202021234");
        // Success finishes the activity; the toast and server state are checked after that.
        TestServer.waitFor(a::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_certification_success), ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            assertTrue(u.certified());
            assertEquals("李四", u.realName);
        }
    }
}
