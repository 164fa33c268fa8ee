/*
 * First screen of the app. On the first launch after the version code changes it shows a swipeable
 * guide; otherwise it shows a single start image and opens the home page after three seconds. The
 * version code is compared with the value saved under preVersionCode and then saved again, so the
 * guide appears once for each installed version. Both paths use SplashPagerAdapter, and tapping
 * the last page's image opens HomePageActivity. onClick and onDestroy clear the shared Handler so
 * the delayed start cannot fire after either one.
 */
package com.fentaria.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fentaria.android.R;
import com.fentaria.android.util.AppUtil;
import com.fentaria.android.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity implements View.OnClickListener {

    private Intent homeIntent;
    /**
     * A single Handler is shared by the delayed start and by the cleanup in onClick and onDestroy.
     */
    private Handler handler = new Handler();
    private int[] guideImages = new int[]{R.mipmap.one, R.mipmap.two,
            R.mipmap.three};

    private int[] startImages = new int[]{R.mipmap.bg_start};

    private ViewPager viewPager;
    private SplashPagerAdapter pagerAdapter;
    private ImageView splashImage;
    private String lastVersion = "";
    private String currentVersion = "";
    private boolean isFirstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.init(this);
        setContentView(R.layout.activity_splash);

        initViews();

        // Concatenating with "" turns the int version code into the string form that is stored, so
        // 12 becomes "12".
        currentVersion = AppUtil.getVersionCode(this) + "";
        lastVersion = (String) SharedPrefUtils.getSharedValue(SplashActivity.this, "preVersionCode", "");
        // An empty stored value, as on a fresh install, or a different code leaves isFirstLaunch
        // true.
        if (currentVersion.equals(lastVersion)) {
            isFirstLaunch = false;
        }
        // The new code is saved before the guide is shown, so leaving the guide early still
        // prevents it from appearing again for this version.
        SharedPrefUtils.putSharedValue(this, "preVersionCode", AppUtil.getVersionCode(this) + "");

        if (isFirstLaunch) {
            //如果是第一次启动APP，显示引导使用页面
            pagerAdapter = new SplashPagerAdapter(this, guideImages, null);
        } else {
            // The single start image is also the last page, so tapping it skips the three-second
            // wait.
            pagerAdapter = new SplashPagerAdapter(this, startImages, null);
            //延迟3秒，显示首页
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Left by Back before the timer ran: the home page is not opened behind the user.
                    if (isFinishing()) {
                        return;
                    }
                    homeIntent = new Intent(SplashActivity.this, HomePageActivity.class);
                    startActivity(homeIntent);
                    finish();
                }
            }, 3000);
        }

        viewPager.setAdapter(pagerAdapter);

    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        splashImage = (ImageView) findViewById(R.id.iv_01);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending three-second start so it cannot open the home page after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        // Cancels the pending delayed start first, so the home page is not opened a second time by
        // the timer.
        handler.removeCallbacksAndMessages(null);
        homeIntent = new Intent(this, HomePageActivity.class);
        startActivity(homeIntent);
        finish();
    }

    private class SplashPagerAdapter extends PagerAdapter {
        private Context context;
        private List<View> pages = new ArrayList<View>();
        private int[] images;
        private SplashActivity splashActivity;

        /**
         * Builds every page up front, inflating one view per image, and only the last page gets
         * the click listener, so of three guide images only the third opens the home page. When
         * images is null or empty, fallbackView becomes the single page.
         */
        public SplashPagerAdapter(Context context, int[] images, ImageView fallbackView) {
            this.context = context;
            this.splashActivity = (SplashActivity) context;
            if (images != null && images.length > 0) {
                this.images = images;
                for (int i = 0; i < images.length; i++) {
                    View view = LayoutInflater.from(context).inflate(
                            R.layout.splash_item, null);
                    ImageView splashImageView = (ImageView) view
                            .findViewById(R.id.iv_splash);
                    splashImageView.setEnabled(true);
                    splashImageView.setClickable(true);
                    splashImageView.setImageResource(images[i]);
                    //显示最后一张图片时添加点击效果
                    if (images.length - 1 == i) {
                        splashImageView.setOnClickListener(SplashActivity.this);
                    }
                    pages.add(view);
                }
            } else {
                pages.add(fallbackView);
            }
        }

        /**
         * 获得viewPager 页面的个数
         */
        @Override
        public int getCount() {
            // Matches the pages list: one page per image, or one for the fallback page.
            return images != null ? images.length : 1;
        }

        /**
         * 初始化page item
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages come from the prebuilt list rather than being recreated, and destroyItem
            // removes that same view from the container.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        /**
         * 判断 page item
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * 销毁 page item
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }
    }
}
