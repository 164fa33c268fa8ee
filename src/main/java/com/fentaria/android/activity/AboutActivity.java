/*
 * Shows a web page whose address comes from the server. onCreate configures the WebView and sends
 * the about-me request. The response callback stores the returned URL in a field and posts a
 * message, and the handler then loads that URL into the view. The field is written before the
 * message is sent, so the handler finds that address when it runs. Without a network connection no
 * request is made and only a toast appears.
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
import com.fentaria.android.api.ApiModels.MeResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

public class AboutActivity extends BaseActivity {
	/**
	 * Message code the handler reacts to; any other what value is ignored.
	 */
	private static final int MSG_LOAD_URL = 10;
	
	private String url;
	
	/**
	 * Built during construction with the no-argument constructor, so it is bound to that thread's
	 * Looper. The callback routes the page load through it instead of touching the WebView
	 * directly.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_URL:
				webView.loadUrl(url);
				break;
			}
		};
	};
	
	private WebView webView;
	
	
	private JsonResponseHandler<MeResponse> callback = new JsonResponseHandler<MeResponse>(){
		// Binds the raw body to a MeResponse with Jackson and returns the first value in it. A
		// body with no JSON value makes next() throw rather than return null.
		@Override
		protected MeResponse parseResponse(String rawBody, boolean parsedOk) throws Throwable {
			LogUtils.logInfo("parseResponse", rawBody);
			ObjectMapper om = new ObjectMapper();
			return om.readValues(new JsonFactory().createParser(rawBody), MeResponse.class).next();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String rawBody, MeResponse response) {
			// A null response, or a failed one without msg, ends here with nothing shown.
			if (response != null && response.isSuccess) {
				url = response.data.meUrl;
				handler.sendEmptyMessage(MSG_LOAD_URL);
				
			} else if (response != null && response.msg != null) {
				ToastUtils.showToast(response.msg);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawBody, MeResponse errorResponse) {
			super.onFailure(statusCode, headers, throwable, rawBody, errorResponse);
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_about);
		webView = (WebView) findViewById(R.id.web_about_cfbb);
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		webView.setVerticalScrollBarEnabled(false);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.clearFocus();
		// Keeps every link inside this WebView. Returning true tells the WebView the client has
		// loaded the URL itself, so it is not handed to another app.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		loadAbout();
	}

	/**
	 * Returns false when the activity has no action bar, and then nothing is customized; onCreate
	 * ignores the result.
	 */
	private boolean setupActionBar() {
		boolean result = false;

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);

			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.common_actionbar_layout);

			// Change the background.
			actionBar.getCustomView().findViewById(R.id.common_actionbar_root)
					.setBackgroundColor(getResources().getColor(R.color.actionbar_red));

			// Change the title.
			TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);

			titleView.setTextColor(getResources().getColor(R.color.white));
			titleView.setText(getString(R.string.activity_title_about_cfbb));
			
			ImageView backImage = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);

			backImage.setImageResource(R.mipmap.ic_back_white);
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void loadAbout(){
	// loadAbout runs only from onCreate, so when the device is offline the page is not requested
	// again later.
	if (NetworkUtil.isNetworkAvailable(this)) {
			try {
				// A JSONException while building the request is only printed, and no toast or page
				// load follows.
				Api.getAboutMe(callback);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ToastUtils.showToast("网络连接失败！");
		}
	}
}
