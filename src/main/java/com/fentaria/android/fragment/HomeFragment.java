/*
 * Builds the home screen, which has an auto-scrolling banner carousel filled from an ads request,
 * three product-type tiles and a loading dialog. onCreateView wires up the pager, its adapter and
 * the tile clicks, starts the ads request and shows the dialog. onResume starts the borrow-types
 * request, and its success serves only to dismiss that dialog. The network callbacks hand their
 * work to the handler through MSG_BANNERS_READY and MSG_DISMISS_LOADING. On banners ready, the
 * handler refills the imageUrls and pageViews lists that the adapter holds by reference, rebuilds
 * the indicator dots and starts scrolling. Tile taps are not handled here; each one is sent as a
 * broadcast carrying a type id and name.
 */
package com.fentaria.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.analytics.agent.Analytics;
import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.ApiModels.AdListResponse;
import com.fentaria.android.api.ApiModels.ProductTypeListResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.AutoScrollViewPager;
import com.fentaria.android.view.CustomerViewInterface;
import com.fentaria.android.view.LoadingDialog;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class HomeFragment extends Fragment {
    /**
     * The hosting activity, captured in onCreateView; it sends the tile broadcasts, builds the
     * loading dialog and creates the indicator dots.
     */
    private Context context;
    private LinearLayout cdbArea;
    private LinearLayout fdbArea;
    private LinearLayout xdbArea;
    /**
     * Shown at the end of onCreateView. It is dismissed by a banner failure, by a borrow-types
     * failure or unsuccessful response, or by the handler after borrow-types success. A banner
     * success does not dismiss it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Holds only the most recently inflated banner page, because each page is also kept in
     * pageViews.
     */
    private View itemView;
    /**
     * Kept from onCreateView so the handler can inflate banner pages later, once the ads response
     * arrives.
     */
    private LayoutInflater inflater;

    private AutoScrollViewPager viewPager;
    private LinearLayout indicatorLayout;
    /**
     * Null until banners arrive. buildIndicators recreates it with one dot per banner, and
     * onPageSelected iterates over it.
     */
    private ImageView[] indicatorViews;
    private BannerPagerAdapter pagerAdapter;
    /**
     * Replaced as a whole by bannerCallback with response.data, then read by the handler to build
     * the pages.
     */
    private ArrayList<ApiModels.AdItem> banners = new ArrayList<>();
    /**
     * This list and pageViews are the same objects the adapter holds, so they are cleared and
     * refilled in place rather than reassigned. Index i in both lists refers to the same banner.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private List<View> pageViews = new ArrayList<>();
    private int currentPage = 0;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Overwritten by instantiateItem with each page's image view, so it refers to whichever page
     * was instantiated last.
     */
    private ImageView topImageView;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        imageLoader = ImageLoader.getInstance();
        // Banner images are cached in memory and on disk, decoded as RGB_565 (two bytes per pixel)
        // with EXIF orientation applied, and show the empty placeholder while loading.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .showImageOnLoading(R.mipmap.empty)
                .build();
        viewPager = (AutoScrollViewPager) rootView.findViewById(R.id.view_pager);
        indicatorLayout = (LinearLayout) rootView.findViewById(R.id.indicator);
        // The adapter starts with the two empty shared lists, so its count is 0 until the handler
        // fills them.
        pagerAdapter = new BannerPagerAdapter(pageViews, imageUrls);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());

        cdbArea = (LinearLayout) rootView.findViewById(R.id.cdb_area);
        // Each tile sends a broadcast with its own action plus TYPE_ID and TYPE_NAME extras; the
        // ids are 2, 1 and 3 for the cdb, fdb and xdb tiles. A receiver has to register the
        // matching action string.
        cdbArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("HOME_CDB_CLICK");
                intent.putExtra("TYPE_ID", 2);
                intent.putExtra("TYPE_NAME", "车贷宝");
                context.sendBroadcast(intent);
            }
        });

        fdbArea = (LinearLayout) rootView.findViewById(R.id.fdb_area);
        fdbArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("HOME_FDB_CLICK");
                intent.putExtra("TYPE_ID", 1);
                intent.putExtra("TYPE_NAME", "房贷宝");
                context.sendBroadcast(intent);
            }
        });

        xdbArea = (LinearLayout) rootView.findViewById(R.id.xdb_area);
        xdbArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("HOME_XDB_CLICK");
                intent.putExtra("TYPE_ID", 3);
                intent.putExtra("TYPE_NAME", "信贷宝");
                context.sendBroadcast(intent);
            }
        });
        // The dialog is shown after the ads request is issued. A banner failure dismisses it,
        // while a banner success leaves it for the borrow-types response.
        loadBanners();
        loadingDialog = new LoadingDialog(context);
        loadingDialog.show();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.onPageStart(getClass().getSimpleName());
        // Runs on every resume, so each return to this screen repeats the borrow-types request,
        // whose only visible effect is dismissing the dialog.
        loadPageData();
        // Until banners arrive the adapter count is 0, so on a first resume scrolling is left for
        // the handler to start.
        if (pagerAdapter.getCount() > 0 && viewPager != null) {
            viewPager.startAutoScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPageEnd(getClass().getSimpleName());
        // Scrolling stops while the fragment is paused and is restarted by onResume.
        if (pagerAdapter.getCount() > 0 && viewPager != null) {
            viewPager.stopAutoScroll();
        }
    }

    private void loadPageData() {
        try {
            // Any exception thrown while issuing the request is swallowed without any feedback.
            Api.getBorrowTypes(dismissCallback);
        } catch (Exception e) {
        }
    }

    private void loadBanners() {
        try {
            Api.getAds(bannerCallback);
        } catch (Exception e) {
        }
    }

    /**
     * Both message types are posted by the network callbacks and handled on the thread this
     * Handler was created on, where the view and dialog work happens.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_LOADING:
                    // The activity may be gone or finishing by the time the response arrives, and
                    // in that case dismissing the dialog is skipped.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case MSG_BANNERS_READY:
                    // A missing or empty banner list keeps the current pages, and the handler does
                    // not start scrolling.
                    if (banners == null || banners.size() == 0) {
                        return;
                    }
                    // Clearing both lists before refilling keeps imageUrls and pageViews the same
                    // size and order, which instantiateItem relies on. For example, 3 banners give
                    // 3 URLs, 3 inflated pages and 3 dots.
                    imageUrls.clear();
                    pageViews.clear();
                    for (int i = 0; i < banners.size(); i++) {
                        imageUrls.add(banners.get(i).adImageUrl);
                        itemView = inflater.inflate(R.layout.item, null);
                        pageViews.add(itemView);
                        LogUtils.logDebug("ImageURL", banners.get(i).adImageUrl + "------------->>>");
                    }
                    // The dots are rebuilt before notifyDataSetChanged, so indicatorViews has one
                    // entry per page before any page can be selected.
                    buildIndicators(banners.size());
                    pagerAdapter.notifyDataSetChanged();
                    // The pager settings are applied again on every MSG_BANNERS_READY, before
                    // scrolling restarts.
                    viewPager.setInterval(2000);
                    viewPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);
                    viewPager.setStopScrollWhenTouch(true);
                    viewPager.startAutoScroll();
                    break;
            }
        }
    };

    /**
     * On success this handler only stores the list and leaves page building to the handler through
     * a message; it does not dismiss the dialog.
     */
    private JsonResponseHandler<AdListResponse> bannerCallback = new JsonResponseHandler<ApiModels.AdListResponse>() {
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, String content,
                              AdListResponse errorResponse) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            super.onFailure(statusCode, headers, throwable, content, errorResponse);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String content, AdListResponse response) {
            if (response != null && response.isSuccess) {
                // response.data is stored as it is. It may be null, and the handler checks for
                // that before building pages.
                banners = response.data;
                handler.sendEmptyMessage(MSG_BANNERS_READY);
            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (response != null && response.msg != null) {
                    ToastUtils.showToast(response.msg);
                }
            }
        }

        @Override
        protected AdListResponse parseResponse(String responseBody, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", responseBody);
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper();
            JsonParser jp = factory.createParser(responseBody);
            MappingIterator<ApiModels.AdListResponse> it = mapper.readValues(jp, ApiModels.AdListResponse.class);
            return it.next();
        }
    };

    /**
     * Requests the borrow types but never reads the returned data; its outcome only decides when
     * the dialog is dismissed.
     */
    private JsonResponseHandler<ProductTypeListResponse> dismissCallback = new JsonResponseHandler<ApiModels.ProductTypeListResponse>() {
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, String content,
                              ProductTypeListResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, content, errorResponse);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String content, ProductTypeListResponse response) {
            // A null or unsuccessful response dismisses the dialog directly. The server's msg is
            // shown as a toast only when present.
            if (response == null || !response.isSuccess) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (response != null && response.msg != null) {
                    ToastUtils.showToast(response.msg);
                }
                return;
            }
            // Success dismisses the dialog through the handler rather than directly, and the
            // handler skips the dismiss if the activity is finishing.
            handler.sendEmptyMessage(MSG_DISMISS_LOADING);
        }

        @Override
        protected ProductTypeListResponse parseResponse(String responseBody, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", responseBody);
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper();
            JsonParser jp = factory.createParser(responseBody);
            MappingIterator<ProductTypeListResponse> it = mapper.readValues(jp, ProductTypeListResponse.class);
            return it.next();
        }
    };


    /**
     * 首页的大广告牌adapter*
     */
    private class BannerPagerAdapter extends PagerAdapter {

        /**
         * These are references to the fragment's lists, so refills done by the handler become
         * visible here after notifyDataSetChanged.
         */
        private List<View> pageViews;
        ArrayList<String> imageUrls = new ArrayList<>();
        /**
         * Null unless setImageClickListener is called; while it is null, page taps do nothing.
         */
        private CustomerViewInterface.PagerImageViewListener imageClickListener;

        public BannerPagerAdapter(List<View> pageViews, ArrayList<String> imageUrls) {
            this.pageViews = pageViews;
            this.imageUrls = imageUrls;
        }

        public void setImageClickListener(CustomerViewInterface.PagerImageViewListener imageClickListener) {
            this.imageClickListener = imageClickListener;
        }

        @Override
        public int getCount() {
            // The count comes from pageViews, so imageUrls must have at least as many entries for
            // instantiateItem to work.
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the cached page view itself, because pages are reused from pageViews rather
            // than created anew.
            container.removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Reuses the page already inflated for this position, loads the image URL at the same
            // index into it, attaches it to the container and sets a click listener that reports
            // this position.
            View pageView = pageViews.get(position);
            topImageView = (ImageView) pageView.findViewById(R.id.iv_home_top_image);
            imageLoader.displayImage(imageUrls.get(position), topImageView, displayOptions);
            container.addView(pageViews.get(position));
            pageViews.get(position).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageClickListener != null) {
                        imageClickListener.onImageClick(position);
                    }
                }
            });
            return pageViews.get(position);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Highlights the indicator dot of the selected page
        @Override
        public void onPageSelected(int pos) {
            // Every dot is reset to the plain image and the selected one is then given the current
            // image. For example, with 3 dots and pos 1, dot 1 ends up highlighted and dots 0 and
            // 2 stay plain.
            for (int i = 0; i < indicatorViews.length; i++) {
                indicatorViews[i].setBackgroundResource(R.mipmap.feature_point);
                if (pos == i) {
                    indicatorViews[i].setBackgroundResource(R.mipmap.feature_point_cur);
                }
            }
        }
    }

    /**
     * 构建循环页面视图指示器*
     */
    private void buildIndicators(int length) {
        // Old dots are removed first so a later refresh does not append extra ones. A length of 0
        // leaves indicatorViews null.
        indicatorLayout.removeAllViews();
        indicatorViews = null;
        if (length == 0) {
            return;
        }
        indicatorViews = new ImageView[length];
        for (int i = 0; i < length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The left margin is 8 raw pixels, not density-independent units, so the spacing looks
            // smaller on denser screens.
            params.setMargins(8, 0, 0, 0);
            ImageView imageView = new ImageView(context);
            ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(8, 8);
            imageView.setLayoutParams(imageParams);
            indicatorViews[i] = imageView;
            // The first dot starts out highlighted as the current one.
            if (i == 0) {
                imageView.setBackgroundResource(R.mipmap.feature_point_cur);
            } else {
                imageView.setBackgroundResource(R.mipmap.feature_point);
            }
            indicatorLayout.addView(imageView, params);
        }
    }

    /**
     * The message codes that the callbacks post and the handler switches on.
     */
    public static final int MSG_DISMISS_LOADING = 10;
    public static final int MSG_BANNERS_READY = 11;
}
