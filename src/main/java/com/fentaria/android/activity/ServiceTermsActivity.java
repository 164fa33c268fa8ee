/*
 * Fetches the address of the service terms page from the server and shows that page in a WebView.
 * onCreate sets up the action bar and the WebView, then loadServiceTerms sends the request if the
 * network is available. The JSON handler stores data.termsUrl in the url field and posts
 * MSG_LOAD_URL, and the Handler loads that address. Links tapped inside the page open in the same
 * WebView.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

public class ServiceTermsActivity extends BaseActivity {

    private WebView webView;
    /**
     * The response callback assigns this field before it sends MSG_LOAD_URL, so the Handler reads
     * the address that came with that reply.
     */
    private String url;
    private static final int MSG_LOAD_URL = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
        setContentView(R.layout.activity_service_terms);

        webView = (WebView)this.findViewById(R.id.web_service_terms);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); //设置使用够执行JS脚本
        settings.setLoadsImagesAutomatically(true);
        // SINGLE_COLUMN lays the page content out to fit the screen width.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.clearFocus();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // The request is sent only after the WebView exists, because the Handler's MSG_LOAD_URL
        // step calls webView.loadUrl.
        loadServiceTerms();
    }

    private JsonResponseHandler<ApiModels.TermsResponse> responseHandler = new JsonResponseHandler<ApiModels.TermsResponse>() {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, ApiModels.TermsResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, responseString, errorResponse);
        }

        @Override
        protected ApiModels.TermsResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            // Parses only the first JSON value in the body as a TermsResponse.
            return new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), ApiModels.TermsResponse.class).next();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String jsonString, ApiModels.TermsResponse result) {

            if (result != null && result.isSuccess) {
                // Of the reply's data, only the termsUrl field is kept.
                url = result.data.termsUrl;
                handler.sendEmptyMessage(MSG_LOAD_URL);
            } else {
                // On a failed or null result no page loads, and a message shows only when the
                // server supplied one.
                if (result != null && result.msg != null) ToastUtils.showToast(result.msg);
            }
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_URL:
                    webView.loadUrl(url);
                    break;
            }
        }
    };

    private boolean initActionBar() {
        android.app.ActionBar actionBar = this.getActionBar();
        if (actionBar == null) return false;

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getActionBar().setDisplayShowHomeEnabled(false);
        this.getActionBar().setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);
        // Uses the common layout that has only a back control, unlike the bank and type pickers,
        // whose layout also has a finish button.
        actionBar.setCustomView(R.layout.common_actionbar_layout);

        ((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title)).setText(R.string.activity_title_service_terms);

        ImageView imageView = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
        imageView.setImageResource(R.mipmap.ic_back);

        actionBar.getCustomView().findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private void loadServiceTerms(){
        // Without a network a toast is shown and the WebView stays blank.
        if(NetworkUtil.isNetworkAvailable(this)) {
            try {
                Api.getServiceTerms(responseHandler);
            } catch (JSONException e) {
                // A JSONException while building the request is only printed, so the page stays
                // blank.
                e.printStackTrace();
            }

        }else {
            ToastUtils.showToast("网络连接失败！");
        }
    }
}
