/*
 * Launches SplashActivity through the package's launch intent, as the launcher does, several times
 * in one test. The first launch shows a three-page guide, and the app must remember that the guide
 * was shown. So the order of launches matters: later launches show the single start image with a
 * three-second timer to the home page. Main-looper time is advanced by hand to test the timer's
 * bounds. A tap on the start image must cancel the timer, and so must a back press.
 */
package com.fentaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fentaria.android.activity.HomePageActivity;
import com.fentaria.android.activity.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher activity shows the guide once per version, then the start image. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private SplashActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Confirms the manifest's launcher entry is SplashActivity before building it.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void guideOnFirstLaunchThenStartImageAfterThreeSeconds() {
        SplashActivity first = launch();
        ViewPager pager = (ViewPager) first.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps to the last page without animation; idling lets the pager create the page views.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View last = null;
        // The pager keeps several pages as children in no set order, so the last guide page is
        // found as the one image with a click listener.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View image = pager.getChildAt(i).findViewById(R.id.iv_splash);
            if (image.hasOnClickListeners()) {
                last = image;
            }
        }
        last.performClick();
        assertEquals(HomePageActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        SplashActivity next = launch();
        ViewPager startPager = (ViewPager) next.findViewById(R.id.viewPager);
        assertEquals(1, startPager.getAdapter().getCount());
        // After 2.9 seconds nothing has started, and by 3.1 seconds the home page has, which pins
        // the timer near three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(next).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(HomePageActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());

        // A tap on the start image opens the home page at once, and the timer opens it no second time.
        SplashActivity tapped = launch();
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        ((ViewPager) tapped.findViewById(R.id.viewPager)).getChildAt(0).findViewById(R.id.iv_splash).performClick();
        assertEquals(HomePageActivity.class.getName(),
                shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        // Running past the original three-second mark shows that the tap cancelled the timer.
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(tapped).getNextStartedActivity());

        // Back before the three seconds leaves the app; the timer opens no home page after it.
        SplashActivity left = launch();
        // Back is pressed right after launch, before any looper time passes.
        left.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(left).getNextStartedActivity());
    }
}
