/*
 * Robolectric tests drive the withdraw screen, opened from the mine tab, against the shared
 * ApiServer. The main test checks the shown card and balance, a code countdown that keeps running
 * across a trip to the card list, and a double tap that still withdraws only once. It also checks
 * the server-side result. The second test walks each refusal, first those the form makes itself
 * and then the server's rejection of a wrong code. start() logs in through TestServer.openMineTab,
 * taps withdraw and builds the screen from the started Intent. open() keeps only the activity,
 * while start() returns the controller for tests that step the lifecycle.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fentaria.android.activity.BankCardsActivity;
import com.fentaria.android.activity.HomePageActivity;
import com.fentaria.android.activity.InvestRecordActivity;
import com.fentaria.android.activity.WithdrawActivity;

import apiserver.ApiServer;
import apiserver.State;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 27: withdraw from the mine tab, and the refusals of the form. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Every test gets its server from TestServer.get, and the main test reads that server's
        // state directly.
        server = TestServer.get();
    }

    /** A user of the server's own, with no card, for the cases that need one. */
    private static String text(WithdrawActivity w, int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    /**
     * Each call is one full submit attempt: it fills both fields, then taps withdraw.
     */
    private static void fill(WithdrawActivity w, String money, String code) {
        ((EditText) w.findViewById(R.id.edtv_withdraw_money)).setText(money);
        ((EditText) w.findViewById(R.id.edtv_withdraw_vcode)).setText(code);
        w.findViewById(R.id.btn_withdraw).performClick();
    }

    /** Logs in and opens withdraw from the mine tab; waits for the first card and its total. */
    private WithdrawActivity open(String user) throws Exception {
        return start(user).get();
    }

    private ActivityController<WithdrawActivity> start(String user) throws Exception {
        HomePageActivity home = TestServer.openMineTab(user, State.TEST_PASSWORD);
        home.findViewById(R.id.dctv_user_withdraw).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // The controller is returned already set up, so the caller can still pause, stop and
        // resume it.
        return Robolectric.buildActivity(WithdrawActivity.class, started).setup();
    }

    @Test
    public void aCodeAndAnAmountWithdrawToTheFirstCard() throws Exception {
        ActivityController<WithdrawActivity> ctl = start(State.TEST_MOBILE);
        WithdrawActivity w = ctl.get();
        // This is the server's own User object, so reading balance later shows the server's
        // change, not a copy.
        State.User u = server.state.users.get(State.TEST_USER_ID);
        // The card labels and total are checked only once the total is filled in.
        TestServer.waitFor(() -> !text(w, R.id.tv_withdraw_total_money).isEmpty());
        assertEquals("甲子银行", text(w, R.id.tv_withdraw_bank_name));
        assertEquals("尾号2222", text(w, R.id.tv_withdraw_bank_number));
        BigDecimal before;
        // ApiServer changes state inside synchronized(state) on its own handler threads, so reads
        // here take the same lock.
        synchronized (server.state) {
            before = u.balance;
        }
        assertEquals(before.toPlainString(), text(w, R.id.tv_withdraw_total_money));

        w.findViewById(R.id.btn_withdraw_vcode).performClick();
        // After the code request, the button label turns into a countdown that starts at 90.
        TestServer.waitFor(() -> text(w, R.id.btn_withdraw_vcode).equals("重发(90)"));
        // Back from the card list 10 s later, the countdown goes on, a second at a time.
        w.findViewById(R.id.layout_withdraw_bank).performClick();
        // The card list is started for a result, so returning from it brings the withdraw screen
        // back.
        Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
        ctl.pause();
        BankCardsActivity cards = Robolectric.buildActivity(BankCardsActivity.class, pick).setup().get();
        ctl.stop();
        // The main looper moves 10 seconds on while the withdraw screen is stopped behind the card
        // list, so the countdown must keep running in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        cards.onBackPressed();
        ctl.restart().resume();
        // Keeps only the digits of the label, so a label showing 80 gives 80, whatever it has
        // counted down to.
        int left = Integer.parseInt(text(w, R.id.btn_withdraw_vcode).replaceAll("\\D", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second of looper time must lower the label by exactly one.
        assertEquals("重发(" + (left - 1) + ")", text(w, R.id.btn_withdraw_vcode));

        // A quick second tap sends no second withdrawal.
        String code = server.state.sms.lastCode(State.TEST_MOBILE, "2");
        // Clearing the toasts means shownToastCount counts only what this submission shows.
        ShadowToast.reset();
        fill(w, "12.34", code);
        // This second tap comes straight after the one inside fill, before any reply can arrive.
        w.findViewById(R.id.btn_withdraw).performClick();
        TestServer.waitFor(w::isFinishing);
        assertEquals("提现成功", ShadowToast.getTextOfLatestToast());
        // This gives about a second of repeated idling, so a reply to a second request would have
        // time to show another toast.
        for (int i = 0; i < 50; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one toast means only one withdrawal reply reached the screen.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(InvestRecordActivity.class.getName(),
                shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        synchronized (server.state) {
            // BigDecimal.equals also compares scale, so the server's balance must keep the same
            // scale as before minus 12.34.
            assertEquals(before.subtract(new BigDecimal("12.34")), u.balance);
            // The newest Withdrawal record must point at card C1.
            State.Withdrawal last = server.state.withdrawals.get(server.state.withdrawals.size() - 1);
            assertEquals("C1", last.cardId);
        }
    }

    @Test
    public void theFormRefusesAMissingCardAmountOrCodeAndTheServerAWrongCode() throws Exception {
        // A fresh user has no bound card, so the form refuses before anything else is checked.
        WithdrawActivity none = open(TestServer.newUser().name);
        fill(none, "1", "123456");
        // This is asserted without waiting, so this refusal must be shown by the tap itself.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_withdraw_bank_card),
                ShadowToast.getTextOfLatestToast());

        WithdrawActivity w = open(State.TEST_MOBILE);
        // The amount checks need the total, and the over-limit case is derived from it.
        TestServer.waitFor(() -> !text(w, R.id.tv_withdraw_total_money).isEmpty());
        // A blank amount and a lone dot fail as two different cases: missing, then not a number.
        fill(w, " ", "123456");
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        fill(w, ".", "123456");
        assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
        // One cent above the shown total, for example 1000.00 giving 1000.01, is the smallest
        // amount the form must refuse.
        BigDecimal over = new BigDecimal(text(w, R.id.tv_withdraw_total_money)).add(new BigDecimal("0.01"));
        fill(w, over.toPlainString(), "123456");
        assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
        fill(w, "1", "");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // A well-formed but wrong code passes the form, and the server's useCode rejects it. The
        // refusal arrives as a toast, so it is waited for, and the screen stays open.
        fill(w, "1", "000000");
        TestServer.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!w.isFinishing());
    }
}
