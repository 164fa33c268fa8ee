/*
 * Bids on product 106 as the seeded test user and checks one placed bid and the amounts that are
 * turned away. bid opens the screen with the product id extra, types the amount and keeps tapping
 * confirm until a tap no longer gives the balance-missing toast, meaning the balance has arrived.
 * A placed bid is checked against the server's own user balance and product raised totals.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.fentaria.android.activity.GotoBidActivity;

import apiserver.ApiServer;
import apiserver.State;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 8: placing a bid, and the amounts the screen and the server refuse. */
@RunWith(RobolectricTestRunner.class)
public class GotoBidActivityTest {

    /**
     * This toast appears when confirm is tapped before the balance has loaded, and bid retries for
     * as long as it is the latest one.
     */
    private static final String BALANCE_MISSING = "余额获取失败!";

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
        TestServer.login(State.TEST_MOBILE, State.TEST_PASSWORD);
    }

    /** Opens the screen for the product, types the amount and taps confirm once user_balance has answered. */
    private GotoBidActivity bid(String productId, String amount) throws Exception {
        final GotoBidActivity bid = Robolectric.buildActivity(GotoBidActivity.class,
                new Intent().putExtra("INVEST_ID", productId)).setup().get();
        ((EditText) bid.findViewById(R.id.edtv_goto_bid_input_money)).setText(amount);
        // Each try resets the toasts, so a missing-balance toast from an earlier try can't count;
        // once the balance is in, the tap's own result is left for the caller to read.
        TestServer.waitFor(() -> {
            ShadowToast.reset();
            bid.findViewById(R.id.btn_goto_bid_confirm).performClick();
            return !BALANCE_MISSING.equals(ShadowToast.getTextOfLatestToast());
        });
        return bid;
    }

    @Test
    public void aBidWithinTheBalanceIsPlaced() throws Exception {
        State.User user = server.state.users.get(State.TEST_USER_ID);
        State.Product product = server.state.products.get("106");
        BigDecimal balance, raised;
        // The two totals are captured under the state lock before the bid, so the expected values
        // start from amounts the bid has not yet changed.
        synchronized (server.state) {
            balance = user.balance;
            raised = product.raised;
        }
        final GotoBidActivity bid = bid("106", "66.60");
        TestServer.waitFor(bid::isFinishing);
        assertEquals("投标成功！", ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            // BigDecimal equality also compares scale: a balance of 1000.00 must become exactly
            // 933.40 and not 933.4, and raised grows by the same 66.60.
            assertEquals(balance.subtract(new BigDecimal("66.60")), user.balance);
            assertEquals(raised.add(new BigDecimal("66.60")), product.raised);
        }
    }

    @Test
    public void emptyTooLargeAndRefusedAmountsAreNotPlaced() throws Exception {
        State.User user = server.state.users.get(State.TEST_USER_ID);
        int bids = server.state.bids.size();
        // A blank amount and a lone dot are both refused by the screen with different toasts.
        bid("106", " ");
        assertEquals("请输入投标金额!", ShadowToast.getTextOfLatestToast());
        bid("106", ".");
        assertEquals("请输入正确的投标金额!", ShadowToast.getTextOfLatestToast());
        // One more than the whole balance is refused before any request.
        bid("106", user.balance.add(BigDecimal.ONE).toPlainString());
        assertEquals("投标金额超出余额，请重新输入！", ShadowToast.getTextOfLatestToast());
        final GotoBidActivity bid = bid("106", "10");
        // An amount of 10 passes the screen's checks but falls below the server's minimum, so that
        // refusal is awaited.
        TestServer.waitFor(() -> "投标金额不能低于50.00元".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bid.isFinishing());
        // After the server refuses, the confirm button is enabled again for another try.
        assertTrue(bid.findViewById(R.id.btn_goto_bid_confirm).isEnabled());
        // No refused amount adds a bid on the server.
        assertEquals(bids, server.state.bids.size());
    }
}
