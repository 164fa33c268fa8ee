/*
 * Shows a news page in a WebView whose address comes from a server response rather than being
 * fixed in the app. onCreateView sets up the WebView, installs NewsWebViewClient and calls
 * loadNews, which checks connectivity and then requests message info with newsCallback. The
 * callback parses the body with Jackson and, on a successful response, loads the URL it carries
 * into webView. Link taps inside the page are passed on to URLActivity, and onResume and onPause
 * report page start and end to Analytics under the same key.
 */
package com.fentaria.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.analytics.agent.Analytics;
import com.fentaria.android.R;
import com.fentaria.android.activity.URLActivity;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.ApiModels.MsgResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

public class CfbbNewsFragment extends Fragment
{
    /**
     * Assigned in onCreateView before loadNews issues the request, so newsCallback can load into
     * it.
     */
    private WebView webView;
    /**
     * The hosting activity, captured in onCreateView; it is used for the connectivity check and as
     * the Intent source when links are handed off.
     */
    private Context context;

    public static CfbbNewsFragment newInstance() {
        return new CfbbNewsFragment();
    }

    public CfbbNewsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_cfbb_news, container, false);
        webView = (WebView) rootView.findViewById(R.id.web_cfbb_news);
        WebSettings ws = webView.getSettings();
        // JavaScript is enabled, and the page is laid out at its wide viewport and then zoomed out
        // to fit the screen width (wide viewport plus overview mode).
        ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        webView.clearFocus();
        // The client must be installed before any page loads, so that navigations started from
        // inside the page reach shouldOverrideUrlLoading.
        webView.setWebViewClient(new NewsWebViewClient());
        loadNews();
        return rootView;
    }

    private class NewsWebViewClient extends WebViewClient {

        // Every non-null link is opened in URLActivity instead of this WebView
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.contains(url)) {
                Intent intent = new Intent(context, URLActivity.class);
                // The link travels under the extra key H5URL, so the receiving activity has to
                // read that same key.
                intent.putExtra("H5URL", url);
                Log.i("tag", "--------H5URL---------->" + url);
                startActivity(intent);
                // Returning true tells the WebView the navigation is handled, so it does not load
                // the link itself.
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageFinished(view, url);
        }
    }


    private void loadNews() {
        // Without a connection no request is made and only a toast appears, so the WebView stays
        // blank.
        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
                Api.getMessageInfo(newsCallback);
            } catch (JSONException e) {
                // The JSONException declared by getMessageInfo is only printed, so the user sees
                // neither a toast nor a retry.
                e.printStackTrace();
            }
        } else {
            ToastUtils.showToast("网络连接失败！");
        }
    }

    /**
     * Each response passes through parseResponse first and then reaches onSuccess or onFailure.
     * onFailure only delegates to the superclass, so nothing is shown here on a failed request.
     */
    private JsonResponseHandler<MsgResponse> newsCallback = new JsonResponseHandler<ApiModels.MsgResponse>() {
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, String content,
                              MsgResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, content, errorResponse);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String content, MsgResponse response) {
            // A null or unsuccessful response leaves the page empty. The server's msg is shown as
            // a toast only when it is present.
            if (response == null || !response.isSuccess) {
                if (response != null && response.msg != null) {
                    ToastUtils.showToast(response.msg);
                }
                return;
            }
            // The msgUrl field of the response data is what gets loaded as the page URL.
            webView.loadUrl(response.data.msgUrl);
        }

        @Override
        protected MsgResponse parseResponse(String responseBody, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", responseBody);
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper();
            JsonParser jp = factory.createParser(responseBody);
            MappingIterator<MsgResponse> it = mapper.readValues(jp, MsgResponse.class);
            // Only the first JSON value in the body is read and any later values are ignored.
            // Parse errors propagate out, because the method declares Throwable.
            return it.next();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Start and end are both keyed by the simple class name, so they pair up as one page
        // visit.
        Analytics.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPageEnd(getClass().getSimpleName());
    }
}
