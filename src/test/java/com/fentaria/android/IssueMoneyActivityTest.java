/*
 * Walks one user through the borrowing form of IssueMoneyActivity, from an empty form to a request
 * stored on the test server. It first picks a repay mode, then presses confirm again and again,
 * one field short each time, so the toasts show the order of the checks and the amount and rate
 * bounds. Last, it reads the server's newest borrow request to see how the two dialog choices and
 * the typed values arrived.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fentaria.android.activity.IssueMoneyActivity;

import apiserver.ApiServer;
import apiserver.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 30: issue money: the way and the server's repay modes are chosen, fields checked, borrowing sent. */
@RunWith(RobolectricTestRunner.class)
public class IssueMoneyActivityTest {

    /**
     * Held so the test can read the stored borrow request after the form is sent.
     */
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    private static void type(IssueMoneyActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks an item of the latest choice dialog and confirms it. */
    private static void choose(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking an item only marks it; the positive button must confirm it, and idling the main
        // looper runs the dialog's handlers so the chosen text is on screen before the next check.
        shadowOf(d).clickOnItem(item);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(IssueMoneyActivity a, String toast) {
        a.findViewById(R.id.btn_issue_money_confirm).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkedFieldsAreBorrowed() throws Exception {
        State.User u = TestServer.newUser();
        TestServer.login(u.name, u.password);
        IssueMoneyActivity a = Robolectric.buildActivity(IssueMoneyActivity.class).setup().get();
        // The click is repeated until a dialog exists, because the repay dialog may not open on
        // the first tap right after the activity is created.
        TestServer.waitFor(() -> {
            a.findViewById(R.id.tv_issue_money_backway).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        choose(1);
        assertEquals("按月付息到期还本", ((TextView) a.findViewById(R.id.tv_issue_money_backway)).getText().toString());

        confirm(a, "请输入借款标题");
        type(a, R.id.tv_issue_money_title, "周转借款");
        type(a, R.id.tv_issue_money_amount, "1500");
        // Both 1500 and 10000000000 get this toast and 5000 is let through, so the allowed amount
        // lies between them.
        confirm(a, "请输入正确的借款金额");
        type(a, R.id.tv_issue_money_amount, "10000000000");
        confirm(a, "请输入正确的借款金额");
        type(a, R.id.tv_issue_money_amount, "5000");
        confirm(a, "请选择借款方式");
        a.findViewById(R.id.tv_issue_money_way).performClick();
        choose(1);
        type(a, R.id.tv_issue_money_deadline, "6");
        type(a, R.id.tv_issue_money_apr, "25");
        // A rate of 25 is refused and 12.5 is accepted.
        confirm(a, "请输入正确的年利率");
        type(a, R.id.tv_issue_money_apr, "12.5");
        type(a, R.id.tv_issue_money_days, "7");
        type(a, R.id.tv_issue_money_address, "北京");
        confirm(a, "请输入借款描述");
        type(a, R.id.tv_issue_money_use, "经营周转");

        // Not done through confirm, because the success toast only comes after the server replies
        // and the activity finishes.
        a.findViewById(R.id.btn_issue_money_confirm).performClick();
        TestServer.waitFor(a::isFinishing);
        assertEquals("发布借款成功", ShadowToast.getTextOfLatestToast());
        // The server's own thread writes this state, so reads lock on it.
        synchronized (server.state) {
            // The request just sent is the last one added.
            State.BorrowRequest b = server.state.borrowRequests.get(server.state.borrowRequests.size() - 1);
            assertEquals(u.id, b.userId);
            assertEquals("5000.00", b.amount.toPlainString());
            // Item 1 of the way dialog arrives as type 3 and item 1 of the repay dialog as
            // repayMode 5.
            assertEquals(3, b.type);
            assertEquals(5, b.repayMode);
            // The rate is stored as the text that was typed.
            assertEquals("12.5", b.rate);
        }
    }
}
