/*
 * Opens HomePageActivity against the shared ApiServer and checks the home tab's loaded data and
 * its back-key handling. The first test waits for the banner pager and its indicator dots to match
 * the server's ads and for the loading dialog to close. It then taps an area and checks the invest
 * tab that this switches to. The second test presses back twice with no time passing in between.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fentaria.android.activity.HomePageActivity;
import com.fentaria.android.api.ApiModels.Product;
import com.fentaria.android.view.LoadingDialog;

import apiserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the home tab's banners, borrow types and product areas, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    @Test
    public void bannersLoadAndAnAreaOpensTheInvestTabOfItsType() throws Exception {
        final HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        final ViewPager banners = (ViewPager) home.findViewById(R.id.view_pager);
        final LinearLayout dots = (LinearLayout) home.findViewById(R.id.indicator);
        // The pager count and the dot count must both equal the number of ads, with one dot per
        // banner.
        TestServer.waitFor(() -> banners.getAdapter().getCount() == server.state.ads.size()
                && dots.getChildCount() == server.state.ads.size());
        // The test waits until no LoadingDialog is visible, so the area tap does not land while
        // the home requests are still running.
        TestServer.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));

        home.findViewById(R.id.cdb_area).performClick();
        final ListView list = (ListView) home.findViewById(R.id.lv_invest_list);
        // The adapter can hold items that are not Product, which the loop below skips, so this
        // count only shows that loading has begun.
        TestServer.waitFor(() -> list.getAdapter().getCount() > 2);
        assertTrue(((RadioButton) home.findViewById(R.id.rb_invest)).isChecked());
        assertEquals("车贷宝", ((TextView) home.findViewById(R.id.actionbar_title)).getText().toString());
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Product) {
                // Each product row shown must be of type 2 on the server, the type of the tapped
                // area.
                assertEquals(2, server.state.products.get(((Product) row).productId).typeId);
                rows++;
            }
        }
        // Exactly 20 rows of that type are expected after the switch.
        assertEquals(20, rows);
        assertFalse(home.findViewById(R.id.fragement_invest).getVisibility() != View.VISIBLE);
    }

    /** Job 36: the first back only warns; a second one at once finishes the screen. */
    @Test
    public void backTwiceQuits() {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The first press only shows the quit hint, and the activity stays open.
        home.onBackPressed();
        assertEquals(home.getString(R.string.string_press_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // A second press straight after the first finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
