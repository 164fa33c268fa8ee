/*
 * Tests the auto bid form with Robolectric against the shared test server. The test seeds a user's
 * saved setting, checks that the screen fills the form from it, and then tries saving through each
 * validation refusal in turn. Finally it saves a valid change and reads the stored setting back,
 * touching server state only under its lock.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.fentaria.android.activity.AutoBidActivity;

import apiserver.ApiServer;
import apiserver.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 31: auto bid: the saved setting fills the form, the amount boxes exclude each other, save. */
@RunWith(RobolectricTestRunner.class)
public class AutoBidActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    private static CheckBox box(AutoBidActivity a, int id) {
        return (CheckBox) a.findViewById(id);
    }

    private static EditText edit(AutoBidActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /**
     * Asserts a toast raised at once on click, so it fits only the local checks; the successful
     * save answers later and is awaited instead.
     */
    private static void save(AutoBidActivity a, String toast) {
        a.findViewById(R.id.btn_auto_bid_save).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSettingFillsTheFormAndAnotherAmountIsSaved() throws Exception {
        State.User u = TestServer.newUser();
        synchronized (server.state) {
            // Type 1 with an amount is expected to tick the max amount box, and repay modes 4 and
            // 11 the for_one and for_month_1 boxes, as asserted after the load.
            u.autoInvest = new State.AutoInvest();
            u.autoInvest.type = 1;
            u.autoInvest.amount = "5000";
            u.autoInvest.rateBegin = "8";
            u.autoInvest.rateEnd = "12";
            u.autoInvest.repayModes = "4,11";
            u.autoInvest.using = true;
        }
        TestServer.login(u.name, u.password);
        AutoBidActivity a = Robolectric.buildActivity(AutoBidActivity.class).setup().get();
        // The form fills after the setting loads in the background, so the test waits for its
        // first visible effect.
        TestServer.waitFor(() -> box(a, R.id.cb_auto_bid_max_amount).isChecked());
        assertEquals("5000", edit(a, R.id.edtv_auto_max_amount).getText().toString());
        assertEquals("12", edit(a, R.id.edtv_auto_bid_end_rate).getText().toString());
        assertTrue(box(a, R.id.cb_auto_bid_for_one).isChecked() && box(a, R.id.cb_auto_bid_for_month_1).isChecked());
        assertFalse(box(a, R.id.cb_auto_bid_for_month).isChecked());
        assertTrue(box(a, R.id.cb_auto_bid_use).isChecked());

        // Ticking the amount box unticks the max amount box and swaps which edit is enabled, as
        // asserted below.
        box(a, R.id.cb_auto_bid_amount).setChecked(true);
        assertFalse(box(a, R.id.cb_auto_bid_max_amount).isChecked());
        assertFalse(edit(a, R.id.edtv_auto_max_amount).isEnabled());
        assertTrue(edit(a, R.id.edtv_auto_amount).isEnabled());
        // A click toggles the box off, leaving neither amount option ticked for the first refusal.
        // The next click ticks it again with an empty ratio.
        box(a, R.id.cb_auto_bid_amount).performClick();
        save(a, "请选择一项自动投资金额");
        box(a, R.id.cb_auto_bid_amount).performClick();
        save(a, "请输入借款金额的比例");
        edit(a, R.id.edtv_auto_amount).setText("150");
        save(a, "请输入0-100的借款金额的比例");
        edit(a, R.id.edtv_auto_amount).setText("50");
        // 13 is above the end rate of 12 that the form still holds from the seed.
        edit(a, R.id.edtv_auto_bid_start_rate).setText("13");
        save(a, "最大借款利率不能小于最小借款利率");
        edit(a, R.id.edtv_auto_bid_start_rate).setText(".");
        save(a, "请输入正确的借款利率");
        edit(a, R.id.edtv_auto_bid_start_rate).setText("9");

        // Clicked directly because success is reported only after the server answers; the activity
        // finishing marks that point.
        a.findViewById(R.id.btn_auto_bid_save).performClick();
        TestServer.waitFor(a::isFinishing);
        assertEquals("保存自动投标设置成功", ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            // Type 2 records the ratio choice, while repay modes and the enabled flag are
            // unchanged from the seed.
            assertEquals(2, u.autoInvest.type);
            assertEquals("50", u.autoInvest.amount);
            assertEquals("9", u.autoInvest.rateBegin);
            assertEquals("4,11", u.autoInvest.repayModes);
            assertTrue(u.autoInvest.using);
        }
    }
}
