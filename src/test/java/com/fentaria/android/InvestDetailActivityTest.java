/*
 * Opens InvestDetailActivity for seeded products and follows the screens that its rows and bid
 * button start, checking each against the server's product, bid and repay-mode data. open builds
 * the detail with the INVEST_ID extra and waits for the amount, which marks the detail request as
 * done. follow asserts the class of the next started activity and builds it from that Intent, and
 * confirm reads and accepts the latest alert. Login state carries across the calls within one
 * test, so the bid button's route depends on when TestServer.login is called.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.activity.CertificationActivity;
import com.fentaria.android.activity.ContractAgreementActivity;
import com.fentaria.android.activity.GotoBidActivity;
import com.fentaria.android.activity.InvestDetailActivity;
import com.fentaria.android.activity.InvestHistoryActivity;
import com.fentaria.android.activity.LoginActivity;
import com.fentaria.android.activity.ProjectDetailActivity;
import com.fentaria.android.activity.ShowWebImageActivity;
import com.fentaria.android.view.RoundProgressBar;

import apiserver.ApiServer;
import apiserver.State;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-7: a product's detail and the screens its rows open (project detail, contracts, invest history). */
@RunWith(RobolectricTestRunner.class)
public class InvestDetailActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    /** Opens the product as a list row does and waits until its amount shows. */
    private InvestDetailActivity open(String id) throws Exception {
        Intent intent = new Intent().putExtra("INVEST_ID", id);
        final InvestDetailActivity detail = Robolectric.buildActivity(InvestDetailActivity.class, intent).setup().get();
        final String amount = server.state.products.get(id).amount.toPlainString();
        // The amount is compared as a plain string, so a value such as 50000.00 must show with
        // both decimals.
        TestServer.waitFor(() -> amount.equals(text(detail, R.id.tv_invest_detail_money)));
        return detail;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity consumes the Intent it returns, so two calls read two different
     * starts.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String confirm(Activity on) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, while the dialog is still the one being shown.
        String message = shadowOf(ask).getMessage().toString();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work the click queued on the main thread run before follow looks for a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void detailShowsTheProductAndBidAsksForLoginOrCertificationFirst() throws Exception {
        State.Product p = server.state.products.get("104");
        InvestDetailActivity detail = open("104");
        assertEquals(p.rate.toPlainString() + "%", text(detail, R.id.tv_invest_detail_rate));
        assertEquals(p.remaining().toPlainString(), text(detail, R.id.tv_invest_detail_remain_money));
        assertEquals(p.progress(), ((RoundProgressBar) detail.findViewById(R.id.rpb_invest_detail)).curProgress);
        // The background resource ids show which icon variant is displayed, since the drawables
        // carry no name.
        assertEquals(R.mipmap.ic_idcard_no, shadowOf(detail.findViewById(R.id.iv_invest_detail_img2).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_phone, shadowOf(detail.findViewById(R.id.iv_invest_detail_img4).getBackground()).getCreatedFromResId());

        detail.findViewById(R.id.tv_invest_detail_bid).performClick();
        // Logged out, the bid button asks the user to log in, and accepting opens LoginActivity.
        assertEquals("您还未登录，现在登录？", confirm(detail));
        follow(detail, LoginActivity.class);

        TestServer.login(State.TEST_MOBILE, State.TEST_PASSWORD);
        detail.findViewById(R.id.tv_invest_detail_bid).performClick();
        // Once logged in, the test user is asked for certification for product 104, and accepting
        // opens CertificationActivity.
        assertEquals("您还没有进行实名认证，是否进行实名认证？", confirm(detail));
        follow(detail, CertificationActivity.class);

        // For product 105 the same user goes straight to the bid screen, and the product id is
        // passed on.
        InvestDetailActivity other = open("105");
        other.findViewById(R.id.tv_invest_detail_bid).performClick();
        assertEquals("105", follow(other, GotoBidActivity.class).getIntent().getStringExtra("INVEST_ID"));
    }

    @Test
    public void loanDetailRowShowsTheProjectDetail() throws Exception {
        TestServer.login(State.TEST_MOBILE, State.TEST_PASSWORD);
        State.Product p = server.state.products.get("112");
        InvestDetailActivity detail = open("112");
        detail.findViewById(R.id.layout_loan_detail).performClick();
        ProjectDetailActivity project = follow(detail, ProjectDetailActivity.class);
        assertEquals(p.name, text(project, R.id.tv_prj_detail_title));
        assertEquals(p.amount.toPlainString(), text(project, R.id.tv_prj_detail_money));
        // The deadline is the limit followed directly by the unit, with no space in between.
        assertEquals(p.limit + p.unit, text(project, R.id.tv_prj_detail_deadline));
        // The repay way shown is the server's repay-mode text for the product's repayType.
        assertEquals(server.state.repayModes.get(p.repayType), text(project, R.id.tv_prj_detail_way));
        assertEquals(p.minBid.toPlainString(), text(project, R.id.tv_prj_detail_min_bid));
        assertEquals(p.company, text(project, R.id.tv_prj_detail_company));
    }

    @Test
    public void contractRowListsImagesAndALoadedOneOpensFullScreen() throws Exception {
        InvestDetailActivity detail = open("103");
        detail.findViewById(R.id.layout_invest_detail_contract).performClick();
        ContractAgreementActivity contracts = follow(detail, ContractAgreementActivity.class);
        final ListView list = (ListView) contracts.findViewById(R.id.lv_contract_agreement);
        // Tapping before the image has a click listener would start nothing and make follow fail,
        // so the test waits for three contracts, a laid-out first row and that listener.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.iv_item_contract_img).hasOnClickListeners());
        assertEquals("借款合同", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_contract_name)).getText().toString());

        list.getChildAt(0).findViewById(R.id.iv_item_contract_img).performClick();
        final ShowWebImageActivity image = follow(contracts, ShowWebImageActivity.class);
        final ImageView view = (ImageView) image.findViewById(R.id.show_webimage_imageview);
        // A BitmapDrawable means the image has been set, and the test expects it to be 300 pixels
        // wide.
        TestServer.waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(300, view.getDrawable().getIntrinsicWidth());

        // A down and an up at the same point 50 ms apart make a tap; the one-second idle lets any
        // delayed handling run before the finish is checked.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(image.isFinishing());

        // Offline, the row lists the contracts cached from the last load.
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the app sees itself as offline, so the contract list has to come
        // from what it kept from the load above.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        detail.findViewById(R.id.layout_invest_detail_contract).performClick();
        ListView cached = (ListView) follow(detail, ContractAgreementActivity.class).findViewById(R.id.lv_contract_agreement);
        // The offline list still holds the three contracts.
        assertEquals(3, cached.getAdapter().getCount());
    }

    @Test
    public void historyRowPagesTheProductsBids() throws Exception {
        InvestDetailActivity detail = open("101");
        detail.findViewById(R.id.layout_invest_detail_invest_history).performClick();
        InvestHistoryActivity history = follow(detail, InvestHistoryActivity.class);
        final ListView list = (ListView) history.findViewById(R.id.lv_invest_record);
        // The bids for product 101 are counted from the server, and the total is copied into a
        // final for the lambda below.
        int bids = 0;
        for (State.Bid b : server.state.bids) {
            bids += b.productId.equals("101") ? 1 : 0;
        }
        final int all = bids;
        // The adapter count includes footers, so they are subtracted to count bid rows; the first
        // page holds 20.
        TestServer.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 20);

        // A user drags the list up until its end shows; the next page follows.
        TestServer.waitFor(() -> {
            // Each try presses at y 300, moves up in 20-pixel steps to 40 with 500 ms between
            // events, and releases; drags repeat until every bid shows, so several pages may load.
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
            for (int y = 280; y >= 40; y -= 20) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t += 500, MotionEvent.ACTION_MOVE, 50, y, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 40, 0));
            return list.getAdapter().getCount() - list.getFooterViewsCount() == all;
        });
    }

    @Test
    public void historyOfExactlyAPageStopsAtItsEmptySecondPage() throws Exception {
        State.User u = TestServer.newUser();
        // Product 136 is topped up to exactly 20 bids from the new user, so 14 seeded bids would
        // get 6 more; the first page is then full and the second empty.
        synchronized (server.state) {
            int n = 0;
            for (State.Bid b : server.state.bids) {
                n += b.productId.equals("136") ? 1 : 0;
            }
            for (; n < 20; n++) {
                State.Bid b = new State.Bid();
                b.userId = u.id;
                b.productId = "136";
                b.amount = new BigDecimal("100.00");
                b.time = new Date();
                server.state.bids.add(b);
            }
        }
        InvestDetailActivity detail = open("136");
        detail.findViewById(R.id.layout_invest_detail_invest_history).performClick();
        final ListView list = (ListView) follow(detail, InvestHistoryActivity.class).findViewById(R.id.lv_invest_record);
        TestServer.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 20);
        // Dialogs shown so far are counted, and the test expects exactly one more from the single
        // request for the empty page.
        int loads = ShadowDialog.getShownDialogs().size();
        // Scrolled to the end twice: the empty second page is asked for once, with no no-data toast over the rows.
        for (int i = 0; i < 2; i++) {
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The idle scroll state is sent straight to the list's OnScrollListener, as the end of
            // a user's scroll would, so the page check runs.
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // The wait ends when the latest dialog has closed, after any request has come back.
            TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            // An empty later page must not show the no-data toast while rows are on screen.
            assertNotEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_data), ShadowToast.getTextOfLatestToast());
        }
        // Across both scrolls only one more dialog appeared, so the empty page was requested only
        // once.
        assertEquals(loads + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
    }
}
