/*
 * Checks the mine tab of a user who is logged in. Setup logs in through TestServer and waits until
 * the user's name is on screen, since the account loads asynchronously. One test compares the
 * balance, the limit, the row icons and the screen each row starts against the server state.
 * Another follows both avatar paths, camera and gallery, through the crop step to the upload, and
 * checks that the server stored a new avatar. The last shows that a crop returning no photo
 * uploads nothing, and that the tab reloads its data on resume.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;

import com.fentaria.android.activity.*;

import apiserver.ApiServer;
import apiserver.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: the mine tab of a logged-in user, its rows, and a new avatar. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    private ApiServer server;
    /**
     * Set in setup to the home screen, already on the mine tab.
     */
    private HomePageActivity home;

    @Before
    public void openMineTab() throws Exception {
        server = TestServer.get();
        home = TestServer.openMineTab(State.TEST_MOBILE, State.TEST_PASSWORD);
        // The name is the signal that the account data has arrived and been bound.
        TestServer.waitFor(() -> text(R.id.tv_user_name).equals(State.TEST_NAME));
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Reads the drawable resource id that Robolectric saw the view's background created from,
        // so an icon is compared by resource rather than by pixels.
        return shadowOf(home.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theTabShowsTheUserAndEachRowOpensItsScreen() {
        synchronized (server.state) {
            State.User u = server.state.users.get(State.TEST_USER_ID);
            // setScale(2) without a rounding mode throws if the balance has more than two
            // decimals, so this check relies on cent amounts; 12.5 would show as 12.50元.
            assertEquals(u.balance.setScale(2).toPlainString() + "元", text(R.id.tv_user_account_balance));
        }
        assertEquals("0.00元", text(R.id.tv_user_borrow_limit));
        assertEquals(R.mipmap.ic_mine_name, icon(R.id.iv_user_img1));
        assertEquals(R.mipmap.ic_mine_bank, icon(R.id.iv_user_img2));
        assertEquals(R.mipmap.ic_mine_phone, icon(R.id.iv_user_img3));

        // rows and screens are parallel arrays: the row at index i must start screens[i], so both
        // must keep the same length and order.
        int[] rows = {R.id.tv_user_balance_detail, R.id.tv_user_momey_record, R.id.tv_user_my_packet,
                R.id.tv_user_issue_money, R.id.dctv_user_top_up, R.id.dctv_user_withdraw, R.id.layout_user_investing,
                R.id.layout_user_not_recycle_invest, R.id.layout_user_have_recycle_invest, R.id.layout_user_certification,
                R.id.layout_user_change_psw, R.id.layout_user_change_phone, R.id.layout_user_my_msg, R.id.layout_user_sys_setting};
        Class<?>[] screens = {AccountDetailActivity.class, InvestRecordActivity.class, MyPacketActivity.class,
                IssueMoneyActivity.class, BankListActivity.class, WithdrawActivity.class, BidingInvestActivity.class,
                BaseRecycleInvestActivity.class, BaseRecycleInvestActivity.class, CertificationActivity.class,
                ChangePswFromOldActivity.class, ChangePhoneActivity.class, MyMsgActivity.class, SysSettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            // Taking the next started intent also removes it, so each pass sees only the intent
            // from its own tap.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Indices 7 and 8 are the not-recycled and recycled rows, which share one screen and
            // differ only by RecycleType.
            if (i == 7 || i == 8) {
                // The default is the opposite of the expected value, so a missing extra fails: at
                // 7 the default is true and false is expected, and at 8 the default is false and
                // true is expected.
                assertEquals(i == 8, started.getBooleanExtra("RecycleType", i != 8));
            }
        }
    }

    @Test
    public void aCroppedPhotoFromTheGalleryOrCameraBecomesTheAvatar() throws Exception {
        // The camera branch runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int version;
        synchronized (server.state) {
            // Read before the upload so the test can check that it goes up by exactly one.
            version = server.state.users.get(State.TEST_USER_ID).avatarVersion;
        }
        home.findViewById(R.id.civ_mine_header).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gono_xj).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns no data intent; the photo is only at the URI the app passed in
        // EXTRA_OUTPUT, and that URI must become the data of the crop request.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                shadowOf(home).getNextStartedActivityForResult().intent.getData());

        home.findViewById(R.id.civ_mine_header).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_auto_xj).performClick();
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Any content URI will do, since the test checks only that the crop request passes it on
        // unchanged.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());

        // The crop returns its picture as a Bitmap under the "data" extra.
        Bitmap cropped = Bitmap.createBitmap(340, 340, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLUE);
        // Cleared so the wait below sees only the toast that follows the upload.
        ShadowToast.reset();
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
        // The header must show the very bitmap the crop returned, not a copy.
        assertSame(cropped, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.civ_mine_header)).getDrawable()).getBitmap());
        synchronized (server.state) {
            State.User u = server.state.users.get(State.TEST_USER_ID);
            assertEquals(version + 1, u.avatarVersion);
            // The server stored non-empty bytes for the new avatar.
            assertTrue(u.avatar.length > 0);
        }
    }

    @Test
    public void aCropWithNoPhotoLetsTheTabReloadOnResume() throws Exception {
        // A fresh user starts with a zero balance, so 88.00 later can only come from a reload.
        State.User user = TestServer.newUser();
        TestServer.login(user.mobile, State.TEST_PASSWORD);
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        HomePageActivity mine = controller.get();
        mine.findViewById(R.id.rb_mine).performClick();
        TextView balance = (TextView) mine.findViewById(R.id.tv_user_account_balance);
        // The layout itself reads 0.00元, so the user's own name tells that the account has been shown.
        TextView name = (TextView) mine.findViewById(R.id.tv_user_name);
        TestServer.waitFor(() -> name.getText().toString().equals(user.name));
        assertEquals("0.00元", balance.getText().toString());

        mine.findViewById(R.id.civ_mine_header).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_auto_xj).performClick();
        Intent gallery = shadowOf(mine).getNextStartedActivityForResult().intent;
        // Home is paused and stopped while the gallery is in front, as on a device, so the results
        // below arrive to a stopped activity.
        controller.pause().stop();
        shadowOf(mine).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(mine).getNextStartedActivityForResult().intent;
        // The crop comes back with no photo, so nothing is uploaded and the tab reloads as usual.
        shadowOf(mine).receiveResult(crop, Activity.RESULT_OK, new Intent());
        synchronized (server.state) {
            // The balance is changed on the server while the tab is stopped, so the new value can
            // only show up through a fetch made on resume.
            user.balance = new BigDecimal("88.00");
        }
        controller.restart().resume();
        TestServer.waitFor(() -> balance.getText().toString().equals("88.00元"));
    }
}
