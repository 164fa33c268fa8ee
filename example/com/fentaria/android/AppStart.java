/*
 * Drives the app through its first two screens in a Robolectric test with native graphics, so
 * views really render. It gets the server from TestServer, starts SplashActivity with the
 * manifest's launch intent, jumps the guide pager to its last page and clicks the page image that
 * has a listener. It then builds HomePageActivity from the intent the splash started and waits
 * until the banner indicator holds one dot per ad in server.state.ads. save renders each screen to
 * a PNG, and the target/ directory must already exist because FileOutputStream does not create
 * parent directories.
 */
package com.fentaria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.fentaria.android.activity.HomePageActivity;
import com.fentaria.android.activity.SplashActivity;

import apiserver.ApiServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: starts the API server stand-in, lets Robolectric create CfbbApplication and
 * the manifest's launcher activity, passes the splash to HomePageActivity and saves a PNG of each
 * screen it reaches under target/. Run it with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = TestServer.get();
        System.out.println("API server stand-in at " + server.baseUrl());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, postCreate, resume and makes the activity visible, so its
        // views are laid out and sized before save draws them.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        save(splash, "target/screen-1-splash.png");

        ViewPager guide = (ViewPager) splash.findViewById(R.id.viewPager);
        // ViewPager keeps only pages near the current one as children, so moving to the last page
        // first, without animation, makes that page one of the children the loop below walks.
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        TestServer.waitFor(() -> true);
        for (int i = 0; i < guide.getChildCount(); i++) {
            View image = guide.getChildAt(i).findViewById(R.id.iv_splash);
            // Only a page image with a click listener leads on; earlier guide pages have none and
            // are passed over.
            if (image.hasOnClickListeners()) {
                image.performClick();
            }
        }
        // Robolectric's shadow records the intent the click started instead of launching anything,
        // so the home screen is built here from that intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, next).setup().get();
        LinearLayout dots = (LinearLayout) home.findViewById(R.id.indicator);
        // Passes once the indicator has exactly one dot per ad the server holds, which means the
        // banner data has arrived and been bound.
        TestServer.waitFor(() -> dots.getChildCount() == server.state.ads.size());
        Thread.sleep(1000);
        TestServer.waitFor(() -> true);
        save(home, "target/screen-2-home.png");
    }

    private static void save(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already have a size, because createBitmap throws when the width or
        // height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + activity.getClass().getSimpleName() + ")");
    }
}
