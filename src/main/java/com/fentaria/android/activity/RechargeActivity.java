/*
 * Opens a recharge web page for the signed-in user. onCreate sets up the action bar and a
 * JavaScript-enabled WebView, then asks the API for recharge details if the network is up. The
 * response is parsed with Jackson. On success, the returned recharge URL is loaded with the user
 * id, a millisecond timestamp and an MD5 signature appended as query parameters. Navigation inside
 * the page stays in the same WebView, and pages from one matched host get their header element
 * hidden by injected script once loading finishes.
 */
package com.fentaria.android.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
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
import com.fentaria.android.util.StringUtils;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

public class RechargeActivity extends BaseActivity {

    private WebView webView;
    private Handler handler = new Handler();
    /**
     * Callback for the recharge request. It uses webView, which is already set because
     * setupWebView runs before fetchRechargeInfo in onCreate.
     */
    private JsonResponseHandler<ApiModels.RechargeResponse> rechargeCallback = new JsonResponseHandler<ApiModels.RechargeResponse>() {
        @Override
        protected ApiModels.RechargeResponse parseResponse(final String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(rawJsonData);
            // readValues yields a sequence of objects from the input and only the first is taken,
            // so any JSON after it is ignored. An empty body makes next() throw out of
            // parseResponse.
            ApiModels.RechargeResponse response = objectMapper.readValues(parser, ApiModels.RechargeResponse.class).next();
            return response;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, String content, ApiModels.RechargeResponse rsp) {
            super.onFailure(statusCode, headers, e, content, rsp);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String content, ApiModels.RechargeResponse rsp) {
            // A null response, or a failure without msg, leaves the WebView blank and shows no
            // message.
            if (rsp != null && rsp.isSuccess) {
                // The key is the current time in milliseconds as a decimal string. The sign is the
                // MD5 of that same string followed by a fixed suffix, so key and sign must come
                // from the same time value.
                String time = System.currentTimeMillis() + "";
                String sing = time + "SIGN_SALT_PLACEHOLDER";
                sing = StringUtils.md5(sing);
                // The query starts with '?', so this assumes rechargeUrl carries no query of its
                // own. The user id, key and sign are concatenated as-is, without URL encoding.
                String url = rsp.data.rechargeUrl + "?user_id=" + CfbbApplication.getInstance().getCurrentUser().getUserId() + "&key=" + time + "&sign=" + sing;
                webView.loadUrl(url);
            } else if (rsp != null && rsp.msg != null) {
                ToastUtils.showToast(rsp.msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, like the other screens. This bar layout adds a finish
        // control beside the back arrow.
        setupActionBar();
        setContentView(R.layout.activity_recharge);
        setupWebView();
        fetchRechargeInfo();
    }

    /**
     * Both the finish control and the back area call onBackPressed, so either one closes the
     * screen the same way. Returns false, configuring nothing, when there is no action bar.
     */
    private boolean setupActionBar() {
        boolean result = false;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_layout_finish);
            actionBar.getCustomView().findViewById(R.id.common_actionbar_root).setBackgroundColor(getResources().getColor(R.color.actionbar_red));
            TextView titleText = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            titleText.setTextColor(getResources().getColor(R.color.white));
            titleText.setText(R.string.activity_title_recharge);
            ImageView backArrow = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
            backArrow.setImageResource(R.mipmap.ic_back_white);
            actionBar.getCustomView().findViewById(R.id.actionbar_finish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            actionBar.getCustomView().findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            result = true;
        }
        return result;
    }

    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        // JavaScript must be on for the header-hiding script injected in onPageFinished to run.
        // SINGLE_COLUMN asks the WebView to lay content out in one column the width of the view.
        webView = (WebView) findViewById(R.id.wv_recharge_h5);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        webView.setVerticalScrollBarEnabled(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.clearFocus();
        // RechargeWebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new RechargeWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alert text is only logged. The default handling then decides how the alert
                // itself is shown.
                LogUtils.logError("xx", message);
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    private void fetchRechargeInfo() {
        // Without a network, a toast is shown, no request is sent, and the WebView stays empty.
        if (NetworkUtil.isNetworkAvailable(this)) {
            String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
            try {
                // No page is loaded here. The URL to load comes back through
                // rechargeCallback.onSuccess.
                Api.accountRecharge(userId, rechargeCallback);
            } catch (JSONException e) {

            }
        } else {
            showToast("网络连接失败，请重新检查网络！");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keeps every navigation in this WebView. On pages from one matched host, it hides the header
     * once the page has loaded.
     */
    final class RechargeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Loading the URL in the same view and returning true means a clicked link never
            // leaves this screen.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            Log.d("WebView", "onPageStarted");
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // The match is a plain substring test on the whole URL. It also hits when that host
            // text appears anywhere else, for example inside a query parameter.
            if (url.contains("https://yintong.com.cn")) {
                Log.d("WebView", "onPageFinished url+" + url);
                // Hide the payment page's header element
                if (Build.VERSION.SDK_INT >= 21) {
                    // Both branches run the same script. It hides the first element with class
                    // 'header', else the first with classes 'header ng-scope', and does nothing if
                    // neither exists. Newer API levels run it through evaluateJavascript.
                    RechargeActivity.this.webView.evaluateJavascript("javascript:var varDiv = document.getElementsByClassName('header')[0];if(varDiv != null){ varDiv.style.display='none'; }else{ varDiv = document.getElementsByClassName('header ng-scope')[0];if(varDiv != null){ varDiv.style.display='none'; }else{}};", new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            handleResult((String) value);
                        }

                        private void handleResult(String value) {
                        }
                    });
                } else {
                    // On older API levels, a javascript: URL runs the same script in the current
                    // page without navigating away.
                    RechargeActivity.this.webView.loadUrl("javascript:var varDiv = document.getElementsByClassName('header')[0];if(varDiv != null){ varDiv.style.display='none'; }else{ varDiv = document.getElementsByClassName('header ng-scope')[0];if(varDiv != null){ varDiv.style.display='none'; }else{}};");
                }
            }
            // The header is hidden before the default finish handling runs, and only for matched
            // URLs.
            super.onPageFinished(webView, url);
        }
    }
}
