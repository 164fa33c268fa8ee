/*
 * Drives MyMsgActivity against the shared local API server. The first test counts the test user's
 * messages in the server state, logs in and waits for the first page. It then fakes a scroll to
 * the bottom to load the rest, and opens the last message to compare its body with the server's
 * HTML. The second test seeds a fresh user with exactly twenty messages, so the next page comes
 * back empty and the footer must hide itself. Server state is only read or written while holding
 * its monitor, because the server's threads use the same lists.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fentaria.android.activity.MyMsgActivity;
import com.fentaria.android.activity.MyMsgDetailActivity;
import com.fentaria.android.api.ApiModels.Message2;

import apiserver.ApiServer;
import apiserver.State;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 20: my messages, paged by scrolling to the bottom; a tapped message shows its HTML body. */
@RunWith(RobolectricTestRunner.class)
public class MyMsgActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    @Test
    public void secondPageLoadsAtTheBottomAndAMessageShowsItsBody() throws Exception {
        int total = 0;
        synchronized (server.state) {
            // Counting the test user's messages fixes how many rows the list must reach once every
            // page is loaded. The lock keeps the scan from overlapping changes made by other
            // threads that synchronize on the same state.
            for (State.Message m : server.state.messages) if (m.userId.equals(State.TEST_USER_ID)) total++;
        }
        // Copied into a final local so the wait lambda below can capture it.
        final int rows = total;
        TestServer.login(State.TEST_MOBILE, State.TEST_PASSWORD);
        MyMsgActivity activity = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_my_msg);
        // Twenty message rows plus the footer row make 21 adapter entries, so this count means the
        // first full page has arrived.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 20 + 1);

        // Selecting the footer row and idling lays the list out with its end in view. The idle
        // scroll-state callback is then invoked by hand, since Robolectric produces no real scroll
        // gesture; that callback is what asks for the next page.
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // While the next page loads, a tap on its loading footer opens nothing.
        list.performItemClick(list.getAdapter().getView(20, null, list), 20, 0);
        // No intent was started, so the footer row is not treated as a message.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Done when every message the user owns is listed, plus the footer row that stays at index
        // rows.
        TestServer.waitFor(() -> list.getAdapter().getCount() == rows + 1);

        // The footer occupies index rows, so the last real message sits at rows - 1.
        Message2 last = (Message2) list.getAdapter().getItem(rows - 1);
        // The click is by position only, so no row view is needed.
        list.performItemClick(null, rows - 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The detail screen is built from the exact intent the list started, so it gets whatever
        // extras the list put there to find the message.
        MyMsgDetailActivity detail = Robolectric.buildActivity(MyMsgDetailActivity.class, started).setup().get();
        WebView web = (WebView) detail.findViewById(R.id.web_my_msg_detail);
        // The body is loaded asynchronously, so this waits until loadDataWithBaseURL has been
        // called on the WebView.
        TestServer.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = null;
        synchronized (server.state) {
            for (State.Message m : server.state.messages) if (m.id.equals(last.messageId)) html = m.html;
        }
        // The HTML handed to the WebView must match the server's stored body for that message id.
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void exactlyAPageOfMessagesStopsAtItsEmptySecondPage() throws Exception {
        // A new user is used so that the message count is exactly the twenty seeded below, with no
        // messages from other tests.
        State.User u = TestServer.newUser();
        synchronized (server.state) {
            for (int i = 0; i < 20; i++) {
                State.Message m = new State.Message();
                m.id = "M" + server.state.newId();
                m.userId = u.id;
                m.title = "系统消息";
                m.html = "<p>消息</p>";
                m.time = new Date();
                server.state.messages.add(m);
            }
        }
        MyMsgActivity activity = TestServer.openFrom(TestServer.mineTab(u.name, u.password), R.id.layout_user_my_msg, MyMsgActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.lv_my_msg);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 20 + 1);
        // The footer view is taken once and checked later, so this relies on the adapter returning
        // the same footer view object each time.
        View footer = list.getAdapter().getView(20, null, list);
        // The empty second page shows no no-data toast over the rows, and the end asks for it no more.
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The footer hiding is the sign that the empty second page has been answered.
        TestServer.waitFor(() -> footer.getVisibility() == View.GONE);
        // getTextOfLatestToast gives null when no toast was shown, which also satisfies this
        // check.
        assertNotEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_data), ShadowToast.getTextOfLatestToast());
        // A second idle scroll at the end must not bring the footer back, which it would if
        // another page were requested.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(View.GONE, footer.getVisibility());
    }
}
