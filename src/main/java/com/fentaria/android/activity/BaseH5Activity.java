/*
 * Shows a web page in a WebView under a red action bar whose title is the page title. The
 * launching Intent supplies H5Title and H5Url. Both are read before the action bar is built,
 * because the bar shows the title. Links clicked in the page open in the same WebView.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;

public class BaseH5Activity extends BaseActivity {

    private WebView webView;
    private String title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getIntent().getStringExtra("H5Title");
        url = getIntent().getStringExtra("H5Url");

        initActionBar();

        setContentView(R.layout.activity_base_h5);
        initWebView();
    }

    /**
     * Builds the custom action bar with the passed title and a back button; with no action bar it
     * changes nothing and returns false.
     */
    private boolean initActionBar() {

        boolean hasAB = false;
        ActionBar ab = getActionBar();
        if (ab != null) {

            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);

            //add specific item
            ab.setCustomView(R.layout.common_actionbar_layout);
            View parent = ab.getCustomView();
            parent.findViewById(R.id.common_actionbar_root).setBackgroundColor(getResources().getColor(R.color.actionbar_red));
            TextView tv = ((TextView) ab.getCustomView().findViewById(R.id.actionbar_title));
            tv.setTextColor(getResources().getColor(R.color.white));
            tv.setText(title);

            ImageView back = ((ImageView) ab.getCustomView().findViewById(R.id.actionbar_back));
            back.setImageResource(R.mipmap.ic_back_white);

            parent.findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            hasAB = true;
        }
        return hasAB;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.wv_base_h5);

        WebSettings ws = webView.getSettings();
        // JavaScript is on and images load automatically; the SINGLE_COLUMN layout places the page
        // content into one column of screen width.
        ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.clearFocus();
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }
}
