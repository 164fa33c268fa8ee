/*
 * Covers the screens that the mine tab's rows open: the account detail and the lists of money
 * records and bids. Each test taps a row on the mine tab and uses the activity it starts while
 * TestServer answers in the background. The list tests check that the first page holds twenty
 * rows, that a scroll to the bottom asks for the next page, and that an empty next page ends the
 * list without a no-data toast. They also check which rows start with their panel open and how a
 * tap changes it. The last test turns the network off and expects each screen to say so instead of
 * loading.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.activity.*;

import apiserver.ApiServer;
import apiserver.State;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 to 18: the account detail and the record lists that the mine tab's rows open. */
@RunWith(RobolectricTestRunner.class)
public class MineRecordsTest {

    private ApiServer server;
    /**
     * The home screen, already on the mine tab, from which each row is tapped.
     */
    private ActivityController<HomePageActivity> home;
    /**
     * True once an opened screen has left home paused and stopped, so the next open must restart
     * and resume it before tapping another row.
     */
    private boolean homeStopped;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
        openMineTab(State.TEST_MOBILE, State.TEST_PASSWORD);
    }

    private void openMineTab(String name, String password) throws Exception {
        // Replaces the home controller with a new one for the given login, so the stopped flag
        // starts false again.
        home = TestServer.mineTab(name, password);
        homeStopped = false;
    }

    /** Taps a mine tab row and brings up the screen it starts, with the home screen paused and stopped beneath. */
    private <T extends Activity> T open(int row, Class<T> screen) {
        if (homeStopped) {
            // A row on a stopped home screen must not be tapped, so home is brought back to the
            // front first.
            home.restart().resume();
        }
        homeStopped = true;
        return TestServer.openFrom(home, row, screen);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int rows(ListView list) {
        // The adapter count includes the loading footer, which is not a data row.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The rows' texts at the given view id. */
    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows(list); i++) {
            // A new view is built for each row, so the texts come from the adapter's data and not
            // from what is on screen.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Row 0's panel after its view is bound twice, as a redraw rebinds a row. */
    private static int panelAfterRedraw(ListView list, int id) {
        // The first call creates a view and the second binds row 0 again into that same view, the
        // way a recycled view is rebound, so state left by the earlier binding shows up.
        View row = list.getAdapter().getView(0, null, list);
        return list.getAdapter().getView(0, row, list).findViewById(id).getVisibility();
    }

    @Test
    public void theAccountDetailFillsItsTwentyFields() throws Exception {
        AccountDetailActivity detail = open(R.id.tv_user_balance_detail, AccountDetailActivity.class);
        // Each field shows "--" until the data arrives, so the usable field leaving "--" means the
        // screen is filled.
        TestServer.waitFor(() -> !text(detail, R.id.tv_usable).equals("--"));
        int[] fields = {R.id.tv_account_detail_total, R.id.tv_usable, R.id.tv_freeze, R.id.tv_bit_freeze,
                R.id.tv_catch_freeze, R.id.tv_regret_margin, R.id.tv_top_up_amount, R.id.tv_catch_amount, R.id.tv_loan_amount,
                R.id.tv_will_capital, R.id.tv_will_accrue, R.id.tv_have_accrue, R.id.tv_overdue_amount, R.id.tv_will_latest_date,
                R.id.tv_borrow_amount, R.id.tv_also_amount, R.id.tv_will_also_amount, R.id.tv_accrue_ex, R.id.tv_will_repay_date,
                R.id.tv_overdue_repay};
        for (int id : fields) {
            assertNotEquals("--", text(detail, id));
        }
        synchronized (server.state) {
            // Usable is the user's balance with two decimals, as on the mine tab.
            assertEquals(server.state.users.get(State.TEST_USER_ID).balance.setScale(2).toPlainString(), text(detail, R.id.tv_usable));
        }
        assertEquals(text(detail, R.id.tv_freeze), text(detail, R.id.tv_bit_freeze));
        // The test user has nothing overdue.
        assertEquals("0.00", text(detail, R.id.tv_overdue_amount));
    }

    @Test
    public void theMoneyRecordLoadsItsSecondPageAtTheBottom() throws Exception {
        List<String> expected = new ArrayList<String>();
        synchronized (server.state) {
            for (State.MoneyRecord r : server.state.moneyRecords) {
                // Inserting each record at the front gives newest first, the order the list is
                // expected to show.
                if (r.userId.equals(State.TEST_USER_ID)) expected.add(0, r.explain);
            }
        }
        InvestRecordActivity record = open(R.id.tv_user_momey_record, InvestRecordActivity.class);
        ListView list = (ListView) record.findViewById(R.id.lv_invest_record);
        // The first page holds exactly twenty rows.
        TestServer.waitFor(() -> rows(list) == 20);
        scrollToBottom(list);
        TestServer.waitFor(() -> rows(list) > 20);
        // Only two pages are loaded, so at most forty records are compared: a user with 35 records
        // is compared in full, one with 50 by the first 40.
        assertEquals(expected.subList(0, Math.min(40, expected.size())), column(list, R.id.tv_item_invest_record_type));
    }

    /** Scrolls the list to its last row and lets it settle there, as a user's fling does. */
    private static void scrollToBottom(ListView list) {
        list.setSelection(list.getCount() - 1);
        // Letting the main looper run 100 ms lets the selection settle before the idle state is
        // reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The list's scroll listener is called directly with the idle state, the same call a fling
        // makes when it comes to rest.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void anEmptySecondPageEndsTheNotRecycledList() throws Exception {
        State.User u = TestServer.newUser();
        synchronized (server.state) {
            State.Product full = null;
            for (State.Product p : server.state.products.values()) {
                // Status 1 is the product state that the not-recycled list shows; the last such
                // product is used.
                if (p.status == 1) full = p;
            }
            // Twenty bids fill exactly one page, so the second page the scroll asks for is empty.
            for (int i = 0; i < 20; i++) {
                State.Bid b = new State.Bid();
                b.serial = "TB" + server.state.newId();
                b.userId = u.id;
                b.productId = full.id;
                b.amount = new BigDecimal("100.00");
                b.time = new Date();
                server.state.bids.add(b);
            }
        }
        openMineTab(u.name, u.password);
        BaseRecycleInvestActivity recycle = open(R.id.layout_user_not_recycle_invest, BaseRecycleInvestActivity.class);
        ListView list = (ListView) recycle.findViewById(R.id.lv_base_recycle_invest);
        TestServer.waitFor(() -> rows(list) == 20);
        // The footer is captured while it is still attached, so its visibility can be read after
        // it is removed.
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        // Cleared so the null check below covers only what the scroll triggers.
        ShadowToast.reset();
        scrollToBottom(list);
        // Here the empty page removes the footer from the list altogether.
        TestServer.waitFor(() -> list.getFooterViewsCount() == 0);
        // The twenty rows stay with no "no data" toast, and a later bottom scroll asks for no page.
        assertNull(ShadowToast.getTextOfLatestToast());
        scrollToBottom(list);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(20, rows(list));
    }

    @Test
    public void aMoneyRecordOfExactlyAPageStopsAtItsEmptySecondPage() throws Exception {
        // Twenty recharges give the new user exactly twenty money records, one full page.
        State.User u = TestServer.newUser();
        synchronized (server.state) {
            for (int i = 0; i < 20; i++) {
                server.state.move(u, new BigDecimal("100.00"), "充值");
            }
        }
        openMineTab(u.name, u.password);
        InvestRecordActivity record = open(R.id.tv_user_momey_record, InvestRecordActivity.class);
        ListView list = (ListView) record.findViewById(R.id.lv_invest_record);
        TestServer.waitFor(() -> rows(list) == 20);
        // Unlike the not-recycled list, this list keeps its footer and only hides it, so the test
        // waits on its visibility.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // The empty second page shows no no-data toast over the rows, and the end asks for it no more.
        scrollToBottom(list);
        TestServer.waitFor(() -> footer.getVisibility() == View.GONE);
        // The toasts are not reset here, so an older toast may remain; the only rule is that the
        // latest one is not the no-data text.
        assertNotEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_data), ShadowToast.getTextOfLatestToast());
        // A second scroll to the end must fetch nothing, leaving the footer hidden and the count
        // at twenty.
        scrollToBottom(list);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(20, rows(list));
    }

    @Test
    public void investingAndRecycleListsShowTheBidsOfTheirKind() throws Exception {
        List<List<String>> expected = new ArrayList<List<String>>();
        synchronized (server.state) {
            // Status 0, 1 and 2 give the expected amounts for the investing, not-recycled and
            // recycled lists, in that order, each newest first.
            for (int status = 0; status < 3; status++) {
                List<String> amounts = new ArrayList<String>();
                for (State.Bid b : server.state.bids) {
                    if (b.userId.equals(State.TEST_USER_ID) && server.state.products.get(b.productId).status == status) {
                        amounts.add(0, b.amount.setScale(2).toPlainString());
                    }
                }
                expected.add(amounts);
            }
        }
        BidingInvestActivity biding = open(R.id.layout_user_investing, BidingInvestActivity.class);
        ListView bids = (ListView) biding.findViewById(R.id.lv_biding_invest);
        TestServer.waitFor(() -> rows(bids) > 0);
        assertEquals(expected.get(0), column(bids, R.id.tv_item_biding_money));
        // Row 0 starts selected: a redraw keeps its panel open, and a tap on it closes it.
        assertEquals(View.VISIBLE, panelAfterRedraw(bids, R.id.layout_item_biding_pop));
        bids.performItemClick(bids.getAdapter().getView(0, null, bids), 0, 0);
        assertEquals(View.GONE, panelAfterRedraw(bids, R.id.layout_item_biding_pop));

        // rowIds and titles are parallel, and the expected amounts for index i are at i + 1, after
        // the investing list.
        int[] rowIds = {R.id.layout_user_not_recycle_invest, R.id.layout_user_have_recycle_invest};
        String[] titles = {"未回收", "已回收"};
        for (int i = 0; i < 2; i++) {
            BaseRecycleInvestActivity recycle = open(rowIds[i], BaseRecycleInvestActivity.class);
            ListView list = (ListView) recycle.findViewById(R.id.lv_base_recycle_invest);
            TestServer.waitFor(() -> rows(list) > 0);
            assertEquals(titles[i], text(recycle, R.id.actionbar_title));
            assertEquals(expected.get(i + 1), column(list, R.id.tv_item_recycle_invest_sum));
            // Row 0 of the not-recycled list starts with its panel open; on the recycled list it
            // starts closed.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, panelAfterRedraw(list, R.id.layout_item_recycle_pop));
            // The first tap closes the open panel on the not-recycled list and leaves the recycled
            // one closed.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertEquals(View.GONE, panelAfterRedraw(list, R.id.layout_item_recycle_pop));
            // A tapped row opens its panel on the not-recycled list only.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertEquals(i == 0 ? View.VISIBLE : View.GONE,
                    list.getAdapter().getView(0, null, list).findViewById(R.id.layout_item_recycle_pop).getVisibility());
        }
    }

    @Test
    public void withoutNetworkTheScreensSaySoInsteadOfLoading() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, every screen should refuse to load and say so.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(R.id.tv_user_balance_detail, AccountDetailActivity.class);
        // The account detail uses its own message text, while the list screens use the
        // toast_no_network string.
        assertEquals("网络连接失败！", ShadowToast.getTextOfLatestToast());
        int[] rowIds = {R.id.tv_user_momey_record, R.id.layout_user_investing, R.id.layout_user_have_recycle_invest};
        Class<?>[] screens = {InvestRecordActivity.class, BidingInvestActivity.class, BaseRecycleInvestActivity.class};
        for (int i = 0; i < rowIds.length; i++) {
            // Cleared before each screen, so the toast checked is the one that screen showed.
            ShadowToast.reset();
            // asSubclass gives the Class the Activity bound that open requires.
            open(rowIds[i], screens[i].asSubclass(Activity.class));
            assertEquals(app.getString(R.string.toast_no_network), ShadowToast.getTextOfLatestToast());
        }
    }
}
