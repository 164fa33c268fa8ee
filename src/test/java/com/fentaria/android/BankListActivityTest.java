/*
 * Tests topping up from the mine tab, with a bound card or a typed card number, against the shared
 * test server and the payment service. open logs in, taps top up, builds the top up screen from
 * the started intent, and waits for the user's cards. Each test records how many dialogs have been
 * shown before acting, so dialogMessage reads only the result dialog that follows. lastOrder reads
 * the order the server stored.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.activity.BankListActivity;
import com.fentaria.android.activity.HomePageActivity;

import apiserver.ApiServer;
import apiserver.State;

import com.payment.service.PaymentService;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 28: top up from the mine tab with a bound or a typed card, through the payment service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BankListActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    /** Logs in and opens top up from the mine tab; waits for the user's bound cards. */
    private BankListActivity open(State.User user) throws Exception {
        // The user's card count is taken under the state lock before opening; the wait below
        // compares it with the adapter count less the footer row.
        long cards;
        synchronized (server.state) {
            cards = server.state.cards.values().stream().filter(c -> c.userId.equals(user.id)).count();
        }
        HomePageActivity home = TestServer.openMineTab(user.name, State.TEST_PASSWORD);
        home.findViewById(R.id.dctv_user_top_up).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        BankListActivity b = Robolectric.buildActivity(BankListActivity.class, started).setup().get();
        ListView list = (ListView) b.findViewById(R.id.lv_bank_cards_list);
        TestServer.waitFor(() -> list.getAdapter().getCount() - 1 == cards);
        return b;
    }

    private static void recharge(BankListActivity b, String amount) {
        ((EditText) b.findViewById(R.id.edtv_amount)).setText(amount);
        b.findViewById(R.id.btn_recharge).performClick();
    }

    /** The message of a PaymentHelper dialog shown after the first n dialogs (not the progress dialog), or null. */
    private static String dialogMessage(int n) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs before index n are skipped so earlier ones are not read. ProgressDialog is a
        // subclass of AlertDialog, so the instanceof test alone would match it.
        for (Dialog d : shown.subList(n, shown.size())) {
            if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) d).getMessage().toString();
            }
        }
        return null;
    }

    private State.Order lastOrder() {
        synchronized (server.state) {
            State.Order last = null;
            // Keeps the last value in the map's iteration order, or null when there are no orders;
            // the tests take it as the order just placed.
            for (State.Order o : server.state.orders.values()) last = o;
            return last;
        }
    }

    @Test
    public void aTypedCardMakesAnOrderThatTheServiceAnswersUnpaid() throws Exception {
        BankListActivity b = open(server.state.users.get(State.TEST_USER_ID));
        b.findViewById(R.id.view_bank_cards_footer).performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.ll_01).getVisibility());
        ((EditText) b.findViewById(R.id.edtv_bank_num)).setText("6225000055556666");
        // The dialog count is taken before the request so only the result dialog is read.
        int n = ShadowDialog.getShownDialogs().size();
        recharge(b, "100.01");
        TestServer.waitFor(() -> dialogMessage(n) != null);
        assertEquals("未支付，交易状态码:9999", dialogMessage(n));
        State.Order o = lastOrder();
        // BigDecimal equals also compares scale, so the stored amount must keep two decimals;
        // 100.010 would fail.
        assertEquals(new BigDecimal("100.01"), o.amount);
        assertEquals("6225000055556666", o.cardNo);
        assertFalse(o.paid);
    }

    @Test
    public void theFirstBoundCardPaidResetsTheFormAndShowsSuccess() throws Exception {
        BankListActivity b = open(server.state.users.get(State.TEST_USER_ID));
        ListView list = (ListView) b.findViewById(R.id.lv_bank_cards_list);
        int n = ShadowDialog.getShownDialogs().size();
        // The static switch is reset in finally so a failing wait cannot leave later tests
        // answered as paid.
        PaymentService.setAnswerPaidForTest(true);
        try {
            recharge(b, "200.02");
            TestServer.waitFor(() -> dialogMessage(n) != null);
        } finally {
            PaymentService.setAnswerPaidForTest(false);
        }
        assertEquals("恭喜你! 支付成功。", dialogMessage(n));
        assertEquals("AGR0001", lastOrder().agreement);
        // After success the amount is cleared and the first card's row is white, meaning
        // deselected. The next recharge is therefore refused for lack of a card.
        assertEquals("", ((TextView) b.findViewById(R.id.edtv_amount)).getText().toString());
        View first = list.getAdapter().getView(0, null, list).findViewById(R.id.view_bind_bank_card_item);
        assertEquals(b.getResources().getColor(R.color.white), ((ColorDrawable) first.getBackground()).getColor());
        recharge(b, "1");
        assertEquals("必须选择一个银行卡！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyAmountAShortCardAndAnUncertifiedUserAreRefused() throws Exception {
        // A fresh user has no bound cards and no certification, so each local check and then the
        // server's refusal can be reached in turn.
        BankListActivity b = open(TestServer.newUser());
        // A blank amount is refused before the card check.
        recharge(b, " ");
        assertEquals("请填写正确的充值金额!", ShadowToast.getTextOfLatestToast());
        recharge(b, "10");
        assertEquals("必须选择一个银行卡！", ShadowToast.getTextOfLatestToast());
        b.findViewById(R.id.view_bank_cards_footer).performClick();
        ((EditText) b.findViewById(R.id.edtv_bank_num)).setText("6225000055");
        recharge(b, "10");
        assertEquals("必须填入正确银行卡卡号", ShadowToast.getTextOfLatestToast());
        ((EditText) b.findViewById(R.id.edtv_bank_num)).setText("6225000055556666");
        recharge(b, "10");
        // A full-length number passes locally; the server's refusal of an uncertified user comes
        // later, hence the wait.
        TestServer.waitFor(() -> "请先完成实名认证".equals(ShadowToast.getTextOfLatestToast()));
    }
}
