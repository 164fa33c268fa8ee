/*
 * Tests, with Robolectric against the shared test server, picking a withdraw card from the bank
 * card list, deleting cards from it, and adding a card through the bank picker. Activities are
 * handed off by hand. openCards takes the intent that withdraw started for a result, builds the
 * card list with it, and pauses and stops withdraw. finishCards delivers the list's result back
 * and restarts withdraw, following the lifecycle order of a device. Cards the tests add to server
 * state are put and removed under its lock, so other tests see the seeded set.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.activity.AddBankCardActivity;
import com.fentaria.android.activity.BankCardsActivity;
import com.fentaria.android.activity.SelectCanAddBankActivity;
import com.fentaria.android.activity.WithdrawActivity;

import apiserver.ApiServer;
import apiserver.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 25 and 26: the bank card list picked from withdraw, and adding a card. */
@RunWith(RobolectricTestRunner.class)
public class BankCardsActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
        // Most tests act as the fixed test user; the first test logs in again as a fresh user.
        TestServer.login(State.TEST_MOBILE, State.TEST_PASSWORD);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no recycled view, so it shows the adapter's
        // current data whatever is on screen. Delete buttons and texts are read and clicked on
        // such rows.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        // The built row is passed as the clicked view, with row id 0.
        list.performItemClick(row(list, position), position, 0);
    }

    private static View actionBar(Activity a, int id) {
        return a.getActionBar().getCustomView().findViewById(id);
    }

    /** Taps a row's delete button and confirms the dialog. */
    private static void deleteRow(ListView list, int position) {
        row(list, position).findViewById(R.id.tv_item_bank_card_delete).performClick();
        // The dialog appears only after queued main-thread work runs, so the looper is drained
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认删除该银行卡吗？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Taps withdraw's card row and opens the card list from that intent, with withdraw stopped beneath,
     * and waits until the list shows the cards that it reloads on resume, as a user sees them before a tap.
     */
    private BankCardsActivity openCards(ActivityController<WithdrawActivity> withdraw) throws Exception {
        withdraw.get().findViewById(R.id.layout_withdraw_bank).performClick();
        Intent pick = shadowOf(withdraw.get()).getNextStartedActivityForResult().intent;
        // Withdraw is paused before the list is created and stopped after it is set up, the order
        // of a real hand-off.
        withdraw.pause();
        BankCardsActivity cards;
        ListView list;
        Object fromIntent;
        // The first row is captured while the state lock is held, so a server thread that also
        // locks the state cannot answer the reload first. The wait below compares that object by
        // identity to detect the reloaded data.
        synchronized (server.state) {
            cards = Robolectric.buildActivity(BankCardsActivity.class, pick).setup().get();
            list = (ListView) cards.findViewById(R.id.lv_bank_cards_list);
            fromIntent = list.getAdapter().getItem(0);
        }
        withdraw.stop();
        TestServer.waitFor(() -> list.getAdapter().getItem(0) != fromIntent);
        return cards;
    }

    /** Taps 完成 and hands the result back to withdraw, which resumes. */
    private static void finishCards(ActivityController<WithdrawActivity> withdraw, BankCardsActivity cards) {
        actionBar(cards, R.id.actionbar_finish).performClick();
        // The result is delivered against the list's own starting intent, which is the request
        // withdraw made.
        shadowOf(withdraw.get()).receiveResult(cards.getIntent(), shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        // Restarting and resuming withdraw lets it apply the returned card.
        withdraw.restart().resume();
    }

    @Test
    public void aDeleteKeepsTheChoiceOnTheChosenCard() throws Exception {
        State.User user = TestServer.newUser();
        synchronized (server.state) {
            // Creates three cards on banks 0, 1 and 2. Numbers embed the id digits, so id C42 with
            // i 2 gives 62004200000002.
            for (int i = 0; i < 3; i++) {
                State.Card card = new State.Card();
                card.id = "C" + server.state.newId();
                card.userId = user.id;
                card.bankCode = server.state.banks.get(i).code;
                card.number = "6200" + card.id.substring(1) + "0000000" + i;
                server.state.cards.put(card.id, card);
            }
        }
        TestServer.login(user.mobile, user.password);
        ActivityController<WithdrawActivity> withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup();
        TextView bankName = (TextView) withdraw.get().findViewById(R.id.tv_withdraw_bank_name);
        // Withdraw shows the first card by default once its data arrives.
        TestServer.waitFor(() -> bankName.getText().toString().equals(server.state.banks.get(0).name));

        BankCardsActivity cards = openCards(withdraw);
        ListView list = (ListView) cards.findViewById(R.id.lv_bank_cards_list);
        // Choose the third card (bank 2), then delete the second (bank 1), so the chosen card
        // moves to position 1.
        tapRow(list, 2);
        deleteRow(list, 1);
        // The adapter count includes the footer row, hence the minus 1; two cards remain.
        TestServer.waitFor(() -> list.getAdapter().getCount() - 1 == 2);
        finishCards(withdraw, cards);
        // The choice followed the card, not its old position.
        assertEquals(server.state.banks.get(2).name, bankName.getText().toString());

        BankCardsActivity again = openCards(withdraw);
        ListView list2 = (ListView) again.findViewById(R.id.lv_bank_cards_list);
        // Row 1 is now the chosen bank 2 card. Deleting it leaves one card, and withdraw falls
        // back to the remaining bank 0 card.
        deleteRow(list2, 1);
        TestServer.waitFor(() -> list2.getAdapter().getCount() - 1 == 1);
        finishCards(withdraw, again);
        assertEquals(server.state.banks.get(0).name, bankName.getText().toString());
    }

    @Test
    public void cardsListedFromWithdrawOneDeletedAndAnotherPicked() throws Exception {
        State.Card extra = new State.Card();
        // n starts at 1 for the extra card and adds each card the test user already has, all
        // counted under the lock.
        int n = 1;
        synchronized (server.state) {
            extra.id = "C" + server.state.newId();
            extra.userId = State.TEST_USER_ID;
            extra.bankCode = server.state.banks.get(2).code;
            extra.number = "6200" + extra.id.substring(1) + "00007777";
            for (State.Card c : server.state.cards.values()) n += c.userId.equals(State.TEST_USER_ID) ? 1 : 0;
            server.state.cards.put(extra.id, extra);
        }
        try {
            ActivityController<WithdrawActivity> withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup();
            TextView bankName = (TextView) withdraw.get().findViewById(R.id.tv_withdraw_bank_name);
            // Waits for withdraw to show its default card's bank name.
            TestServer.waitFor(() -> bankName.getText().toString().equals("甲子银行"));
            BankCardsActivity cards = openCards(withdraw);
            ListView list = (ListView) cards.findViewById(R.id.lv_bank_cards_list);
            assertEquals(n, list.getAdapter().getCount() - 1);
            // The first row offers no delete button.
            assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.tv_item_bank_card_delete).getVisibility());
            // The extra card is listed last and shows only its last four digits.
            assertEquals("尾号7777", text(row(list, n - 1), R.id.tv_item_bank_card_number));

            deleteRow(list, n - 1);
            // Deletion answers later, marked by the success toast.
            TestServer.waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(server.state.cards.containsKey(extra.id));
            assertEquals(n - 1, list.getAdapter().getCount() - 1);

            // The name is read before tapping so it can be matched on withdraw after the
            // hand-back.
            String second = text(row(list, 1), R.id.tv_item_bank_card_name);
            tapRow(list, 1);
            finishCards(withdraw, cards);
            assertTrue(cards.isFinishing());
            assertEquals(second, bankName.getText().toString());

            // The footer row opens the add card screen.
            cards.findViewById(R.id.view_bank_cards_footer).performClick();
            assertEquals(AddBankCardActivity.class.getName(),
                    shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Removes the extra card whether or not the test reached or passed its own delete.
            server.state.cards.remove(extra.id);
        }
    }

    @Test
    public void aBankPickedAndANumberTypedAddACard() throws Exception {
        // Add card is opened directly with no bank chosen yet, so a valid number is refused first.
        AddBankCardActivity add = Robolectric.buildActivity(AddBankCardActivity.class).setup().get();
        EditText number = (EditText) add.findViewById(R.id.edtv_find_bank_psw_cardnumber);
        number.setText("6217000012345678");
        add.findViewById(R.id.btn_add_bank_confirm).performClick();
        assertEquals("请选择银行！", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.tv_find_bank_psw_bank).performClick();
        // The bank field starts the picker for a result; the picker is built from that intent and
        // its result is delivered back by hand.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        SelectCanAddBankActivity select = Robolectric.buildActivity(SelectCanAddBankActivity.class, pick).setup().get();
        ListView banks = (ListView) select.findViewById(R.id.lv_can_add_bank_list);
        // The picker lists every bank in server state once loaded.
        TestServer.waitFor(() -> banks.getAdapter().getCount() == server.state.banks.size());
        actionBar(select, R.id.actionbar_finish).performClick();
        assertEquals("请选择一家银行", ShadowToast.getTextOfLatestToast());
        tapRow(banks, 3);
        actionBar(select, R.id.actionbar_finish).performClick();
        shadowOf(add).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("丁卯银行", ((TextView) add.findViewById(R.id.tv_find_bank_psw_bank)).getText().toString());

        // Empty and eight-digit numbers are refused by local checks with immediate toasts.
        number.setText("");
        add.findViewById(R.id.btn_add_bank_confirm).performClick();
        assertEquals("请输入银行卡号！", ShadowToast.getTextOfLatestToast());
        number.setText("12345678");
        add.findViewById(R.id.btn_add_bank_confirm).performClick();
        assertEquals("银行卡号错误！", ShadowToast.getTextOfLatestToast());
        // A number already bound in server state passes the local checks and is refused by the
        // server, so its toast is awaited.
        number.setText("6222000011112222");
        add.findViewById(R.id.btn_add_bank_confirm).performClick();
        TestServer.waitFor(() -> "该银行卡已绑定".equals(ShadowToast.getTextOfLatestToast()));

        // Builds a 16-digit number: 6217 plus nanoTime mod 10^12, padded to 12 digits. For
        // example, 123456789012 gives 6217123456789012. The value changes per run, so it is not
        // already bound on the shared server.
        String typed = String.format("6217%012d", System.nanoTime() % 1000000000000L);
        number.setText(typed);
        add.findViewById(R.id.btn_add_bank_confirm).performClick();
        TestServer.waitFor(add::isFinishing);
        assertEquals("添加银行成功！", ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            // The card is found by its number, checked for owner and bank index 3, and removed so
            // later tests see the seeded cards.
            State.Card added = server.state.cards.values().stream().filter(c -> c.number.equals(typed)).findFirst().get();
            assertEquals(State.TEST_USER_ID, added.userId);
            assertEquals(server.state.banks.get(3).code, added.bankCode);
            server.state.cards.remove(added.id);
        }
    }
}
