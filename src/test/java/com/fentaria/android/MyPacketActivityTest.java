/*
 * Seeds a new user with two unused red packets and one used one, opens MyPacketActivity from the
 * mine tab and works through its two tabs. Confirming the dialog on the first unused row must mark
 * the packet used on the server, credit its amount and drop its row. A packet marked used directly
 * in the server state must make the app show the server's refusal. The right-hand button switches
 * to the used list, where a tap opens no dialog. The packet helper writes the shared map, so
 * callers hold the state's monitor around it.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.activity.MyPacketActivity;

import apiserver.ApiServer;
import apiserver.State;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 19: my red packets, unused and used tabs; an unused one is used after confirming. */
@RunWith(RobolectricTestRunner.class)
public class MyPacketActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
    }

    /**
     * Registers a packet for the user under a fresh "RP" id, with an expiry date far in the
     * future. Callers must hold server.state's monitor, since this writes the shared packets map.
     */
    private State.Packet packet(State.User u, String name, String amount, boolean used) {
        State.Packet p = new State.Packet();
        p.id = "RP" + server.state.newId();
        p.userId = u.id;
        p.name = name;
        p.amount = new BigDecimal(amount);
        p.validUntil = "2099-12-31";
        p.used = used;
        server.state.packets.put(p.id, p);
        return p;
    }

    private static String name(ListView list, int row) {
        // Builds the row view afresh (null convertView) and reads its name text, so the result
        // does not depend on which rows are laid out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_my_packet_name)).getText().toString();
    }

    @Test
    public void tabsListPacketsAndAConfirmedTapUsesOne() throws Exception {
        State.User u = TestServer.newUser();
        State.Packet first, second;
        synchronized (server.state) {
            first = packet(u, "新手红包", "10.00", false);
            second = packet(u, "投资红包", "20.00", false);
            packet(u, "注册红包", "50.00", true);
        }
        MyPacketActivity activity = TestServer.openFrom(TestServer.mineTab(u.name, u.password), R.id.tv_user_my_packet, MyPacketActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.lv_my_packet);
        // Only the two unused packets are listed in the tab that opens first.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("新手红包", name(list, 0));

        list.performItemClick(null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Another row tapped before the answer asks nothing, so the used packet's row is the one that goes.
        synchronized (server.state) {
            shadowOf(Looper.getMainLooper()).idle();
            list.performItemClick(null, 1, 0);
            // No new dialog was created, so the second tap asked nothing while the first answer
            // was pending.
            assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        }
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("使用红包成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("投资红包", name(list, 0));
        synchronized (server.state) {
            assertTrue(first.used);
            // The balance now equals the used packet's 10.00 amount.
            assertEquals(new BigDecimal("10.00"), u.balance);
        }

        // Used elsewhere meanwhile: the server's refusal is shown.
        synchronized (server.state) {
            // Changed only on the server, so the app still lists this packet as unused.
            second.used = true;
        }
        list.performItemClick(null, 0, 0);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's refusal text is shown as the toast unchanged.
        TestServer.waitFor(() -> "红包已使用".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.btn_my_packet_right).performClick();
        // The used list now holds all three: the one just used, the one marked on the server and
        // the one seeded as used.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("新手红包", name(list, 0));
        list.performItemClick(null, 0, 0);
        // Tapping a used packet opens no new dialog, so the latest dialog is still the one from
        // before.
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
    }
}
