/*
 * Drives the invest tab's ListView through paging, pull to refresh, a type chosen in
 * SelectInvestTypeActivity and the rate sort, and checks each against the server's product map.
 * rows collects the adapter's Product items and skips all others, byRate checks that the rates
 * never rise, and touch sends raw motion events for the pull gesture. A page holds 20 rows, so
 * counts are compared with multiples of 20 and with the server's total. The second test pads the
 * products to an exact multiple so that the last page request comes back empty. Changes to
 * server.state are undone in finally blocks.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.activity.HomePageActivity;
import com.fentaria.android.activity.InvestDetailActivity;
import com.fentaria.android.activity.SelectInvestTypeActivity;
import com.fentaria.android.api.ApiModels.Product;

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

/** Job 3: the invest tab's list: paging, pull to refresh, type choice, sort tabs, a row opening its product. */
@RunWith(RobolectricTestRunner.class)
public class InvestDefaultFragmentTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    /**
     * Only Product items are collected, so headers, footers and any other items in the adapter
     * never count as rows.
     */
    private static List<Product> rows(ListView list) {
        List<Product> rows = new ArrayList<Product>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Product) {
                rows.add((Product) list.getAdapter().getItem(i));
            }
        }
        return rows;
    }

    /**
     * True when no rate is higher than the one before it, so equal rates pass: 12, 10, 10 passes
     * and 10, 12 fails. Zero or one row always passes.
     */
    private static boolean byRate(List<Product> rows) {
        for (int i = 1; i < rows.size(); i++) {
            if (Double.parseDouble(rows.get(i - 1).productRate) < Double.parseDouble(rows.get(i).productRate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The event's down time and event time are the same, x is fixed at 50, and the event is
     * recycled once it has been dispatched.
     */
    private static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 50, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void pagesRefreshesFiltersSortsAndOpensAProduct() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(R.id.rb_invest).performClick();
        View tab = home.getSupportFragmentManager().findFragmentById(R.id.fragement_invest).getView();
        final ListView list = (ListView) tab.findViewById(R.id.lv_invest_list);
        // The server's product total is what the list must reach once every page has loaded.
        int all = server.state.products.size();
        TestServer.waitFor(() -> rows(list).size() == 20);

        // Pulling down from the top reloads the list; its answer closes the header with the time.
        final TextView updated = (TextView) list.findViewById(R.id.pull_to_refresh_updated_at);
        // A press near the top, a 390-pixel drag down and a release make up the pull gesture.
        touch(list, MotionEvent.ACTION_DOWN, 10);
        touch(list, MotionEvent.ACTION_MOVE, 400);
        touch(list, MotionEvent.ACTION_UP, 400);
        // A filled updated-at text together with 20 rows shows that the reload finished and the
        // list is back to its first page.
        TestServer.waitFor(() -> updated.getText().length() > 0 && rows(list).size() == 20);

        // Scrolling to the end loads the next page; at the end no loading footer stays.
        list.setSelection(list.getCount() - 1);
        // Jumping to the last item loads pages until every product shows and the footer is gone.
        TestServer.waitFor(() -> rows(list).size() == all && list.getFooterViewsCount() == 0);
        list.setSelection(list.getCount() - 1);
        // A second jump to the end must not leave a footer showing.
        TestServer.waitFor(() -> list.getFooterViewsCount() == 0);

        // The title opens the type choice; 房贷宝 (type 1) reloads the list with that type only.
        // With more types than its three tabs, the first three fill them.
        int types;
        // Doubling the type list gives more types than the three tabs; types keeps the original
        // size for the cleanup.
        synchronized (server.state) {
            types = server.state.types.size();
            server.state.types.addAll(new ArrayList<State.ProductType>(server.state.types));
        }
        home.findViewById(R.id.layout_title).performClick();
        // The choice screen is started for a result, and its Intent is handed back later with
        // receiveResult.
        Intent choose = shadowOf(home).getNextStartedActivityForResult().intent;
        final SelectInvestTypeActivity select = Robolectric.buildActivity(SelectInvestTypeActivity.class, choose).setup().get();
        final TextView type2 = (TextView) select.findViewById(R.id.tv_invest_type_2);
        try {
            // The tabs are hidden and carry the layout's names until the server's types fill them.
            TestServer.waitFor(() -> type2.getVisibility() == View.VISIBLE && "房贷宝".equals(type2.getText().toString()));
        } finally {
            synchronized (server.state) {
                // Removing the indexes from types up to twice types drops the appended copies,
                // which restores the list even if the wait failed.
                server.state.types.subList(types, 2 * types).clear();
            }
        }
        type2.performClick();
        // Robolectric does not carry results between activities built separately, so the select
        // screen's result Intent is passed back to home by hand.
        shadowOf(home).receiveResult(choose, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        final TextView title = (TextView) home.findViewById(R.id.actionbar_title);
        // The title must switch to the chosen type and the list must reload with that type's six
        // products.
        TestServer.waitFor(() -> "房贷宝".equals(title.getText().toString()) && rows(list).size() == 6);

        // The rate tab sorts that type by rate, highest first.
        tab.findViewById(R.id.tv_invest_default_rate).performClick();
        // The wait repeats until the six rows come back sorted, since the sorted answer arrives
        // asynchronously.
        TestServer.waitFor(() -> rows(list).size() == 6 && byRate(rows(list)));
        List<Product> sorted = rows(list);
        for (Product p : sorted) {
            assertEquals(1, server.state.products.get(p.productId).typeId);
        }

        // Position 1 holds the first product, so the item at 0 is not a product row; the Intent
        // must carry the id of the top row after sorting.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(InvestDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(sorted.get(0).productId, detail.getStringExtra("INVEST_ID"));
    }

    /** Scrolls the list to its top and then to its last row, as a user's swipe to the end does. */
    private static void scrollToEnd(ListView list) {
        // Jumping to the top first makes the later jump to the end a real change of position, and
        // each 100 ms idle lets the main looper run the list's scroll handling.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void anEmptyLaterPageEndsThePaging() throws Exception {
        List<String> added = new ArrayList<String>();
        synchronized (server.state) {
            // Adds type-3 products until the total is a multiple of 20, so 47 products get 13 more
            // and reach 60, and the page after the last full one is empty.
            while (server.state.products.size() % 20 != 0) {
                State.Product p = new State.Product();
                p.id = server.state.newId();
                p.typeId = 3;
                p.name = "信贷宝-" + p.id + "期";
                p.amount = new BigDecimal("50000.00");
                p.rate = new BigDecimal("12.00");
                p.limit = 3;
                p.repayType = 4;
                p.published = new Date();
                server.state.products.put(p.id, p);
                added.add(p.id);
            }
        }
        try {
            HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
            home.findViewById(R.id.rb_invest).performClick();
            final ListView list = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.fragement_invest)
                    .getView().findViewById(R.id.lv_invest_list);
            int all = server.state.products.size();
            TestServer.waitFor(() -> rows(list).size() == 20);
            // With 60 products the loop scrolls twice, expecting 40 rows and then 60.
            for (int shown = 20; shown < all; shown += 20) {
                scrollToEnd(list);
                final int next = shown + 20;
                TestServer.waitFor(() -> rows(list).size() == next && list.getFooterViewsCount() == 0);
            }
            // The page after the last full one comes back empty; while the server is held, the
            // footer shows that page loading.
            synchronized (server.state) {
                scrollToEnd(list);
                // A single footer is the loading view for the empty page.
                assertEquals(1, list.getFooterViewsCount());
            }
            // Once the lock is released the empty answer arrives and removes the footer.
            TestServer.waitFor(() -> list.getFooterViewsCount() == 0);
            // At the end no further page is asked for: the footer closes at once.
            synchronized (server.state) {
                scrollToEnd(list);
                // Any request would stay blocked while the lock is held, so a count of zero here
                // can't come from a fast answer.
                assertEquals(0, list.getFooterViewsCount());
            }
            TestServer.waitFor(() -> list.getFooterViewsCount() == 0);
            // The empty page added no rows.
            assertEquals(all, rows(list).size());
        } finally {
            synchronized (server.state) {
                // Only the padded ids are removed, which leaves the seeded products as they were.
                server.state.products.keySet().removeAll(added);
            }
        }
    }
}
