/*
 * Shows a web page whose address comes from the launching intent's H5URL extra, under the same red
 * custom action bar as the other screens but with a fixed title. onCreate sets the layout, reads
 * the URL, builds the action bar, then configures the WebView and loads the page. Links followed
 * from the page load in the same WebView, and the back key walks that WebView's history before it
 * leaves the screen.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;

public class URLActivity extends BaseActivity {
	private Context appContext;
	private WebView webView;
	private String url;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_url);

		// Read before initWebView, which passes it unchanged to loadUrl; it is null when the
		// intent carries no H5URL extra.
		url = getIntent().getStringExtra("H5URL");

		initActionBar();
		initWebView();
	}
	
	/**
	 * Sets up the custom layout, red background, white fixed title and a back area that calls
	 * onBackPressed. It also keeps the action bar in a field. Returns false and does nothing when
	 * there is no action bar.
	 */
	private boolean initActionBar() {
		boolean result = false;
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.common_actionbar_layout);

			actionBar.getCustomView().findViewById(R.id.common_actionbar_root)
					.setBackgroundColor(getResources().getColor(R.color.actionbar_red));

			TextView title = (TextView) actionBar.getCustomView()
					.findViewById(R.id.actionbar_title);
			title.setTextColor(getResources().getColor(R.color.white));
			title.setText("新闻资讯详情");


			ImageView backImage = (ImageView) actionBar.getCustomView()
					.findViewById(R.id.actionbar_back);
			backImage.setImageResource(R.mipmap.ic_back_white);
			actionBar.getCustomView().findViewById(R.id.layout_actionbar_back)
					.setOnClickListener(new OnClickListener() {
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

	/**
	 * Turns on JavaScript and automatic image loading and lays the page out in a single column. It
	 * also hides the vertical scroll bar, then starts loading url and installs the client that
	 * handles links clicked in the page.
	 */
	private void initWebView() {
		webView = (WebView) findViewById(R.id.web_cfbb_news_details);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setLoadsImagesAutomatically(true);
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.clearFocus();
		webView.setVerticalScrollBarEnabled(false);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// keep navigation inside this WebView
				view.loadUrl(url);
				// Returning true tells the WebView that this method has handled the link itself.
				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's own history; with no history left it closes the
		// screen as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
