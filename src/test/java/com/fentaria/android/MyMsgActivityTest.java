package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fentaria.android.activity.MyMsgActivity;
import com.fentaria.android.activity.MyMsgDetailActivity;
import com.fentaria.android.api.ApiModels.Message2;

import apiserver.ApiServer;
import apiserver.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
            for (State.Message m : server.state.messages) if (m.userId.equals(State.TEST_USER_ID)) total++;
        }
        final int rows = total;
        TestServer.login(State.TEST_MOBILE, State.TEST_PASSWORD);
        MyMsgActivity activity = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_my_msg);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 20 + 1);

        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestServer.waitFor(() -> list.getAdapter().getCount() == rows + 1);

        Message2 last = (Message2) list.getAdapter().getItem(rows - 1);
        list.performItemClick(null, rows - 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        MyMsgDetailActivity detail = Robolectric.buildActivity(MyMsgDetailActivity.class, started).setup().get();
        WebView web = (WebView) detail.findViewById(R.id.web_my_msg_detail);
        TestServer.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = null;
        synchronized (server.state) {
            for (State.Message m : server.state.messages) if (m.id.equals(last.messageId)) html = m.html;
        }
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
