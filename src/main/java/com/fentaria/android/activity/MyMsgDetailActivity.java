/*
 * Shows one message as HTML in a WebView. onCreate reads the message id from the MY_MSG_ID extra
 * that MyMsgActivity sets, configures the WebView and requests the detail once. The callback
 * stores msgHtmlStr in content and posts MSG_SHOW_CONTENT, and the handler loads that string into
 * the WebView. A rejected reply only shows its msg as a toast.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.ApiModels.MsgHtmlResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

public class MyMsgDetailActivity extends Activity
{
	private static final int MSG_SHOW_CONTENT = 10;
	private WebView webView;
	/**
	 * Written by the callback before MSG_SHOW_CONTENT is posted and read by the handler, so the
	 * write must come first.
	 */
	private String content;
	private String messageId;

	Handler handler = new Handler()
	{

		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
				case MSG_SHOW_CONTENT:
					// A null base URL loads the HTML as inline data, so relative links and image
					// paths in it have nothing to resolve against.
					webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
					break;
			}
		}
	};

	private JsonResponseHandler<ApiModels.MsgHtmlResponse> callback = new JsonResponseHandler<MsgHtmlResponse>()
	{
		@Override
		protected ApiModels.MsgHtmlResponse parseResponse(final String rawJsonData, final boolean isFailure) throws Throwable
		{
			LogUtils.logInfo("parseResponse", rawJsonData);
			ObjectMapper mapper = new ObjectMapper();
			JsonFactory factory = new JsonFactory();
			JsonParser jp = factory.createParser(rawJsonData);
			ApiModels.MsgHtmlResponse response = mapper.readValues(jp, ApiModels.MsgHtmlResponse.class).next();
			return response;
		}

		@Override
		public void onSuccess(final int statusCode, final Header[] headers, final String rawJsonData, final MsgHtmlResponse result)
		{
			// Both a null parse result and isSuccess false end here; only a non-null reply can
			// show the server's msg.
			if (result == null || (!result.isSuccess))
			{
				if (result != null && result.msg != null)
				{
					ToastUtils.showToast(result.msg);
				}
				return;
			}
			// The HTML is not loaded here but handed to the handler through content.
			content = result.data.msgHtmlStr;
			handler.sendEmptyMessage(MSG_SHOW_CONTENT);
		}

		public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final String rawJsonData, final MsgHtmlResponse errorResponse)
		{
			super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initActionBar();
		// Null when the activity is started without the extra; it goes into the request as is.
		messageId = getIntent().getStringExtra("MY_MSG_ID");
		setContentView(R.layout.activity_my_msg_detail);
		webView = (WebView) findViewById(R.id.web_my_msg_detail);
		WebSettings settings = webView.getSettings();
		// JavaScript and automatic image loading are on for the message HTML, and SINGLE_COLUMN
		// puts the content into one column as wide as the view.
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.clearFocus();

		loadDetail();
	}

	/**
	 * Sets up the same custom red action bar as the list screen, with the detail title; returns
	 * false when there is no action bar.
	 */
	private boolean initActionBar()
	{

		boolean ret = false;
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.common_actionbar_layout);
			actionBar.getCustomView().findViewById(R.id.common_actionbar_root)
					.setBackgroundColor(getResources().getColor(R.color.actionbar_red));

			TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
			title.setTextColor(getResources().getColor(R.color.white));
			title.setText(getString(R.string.activity_title_my_msg_detail));
			ImageView iv = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
			iv.setImageResource(R.mipmap.ic_back_white);
			actionBar.getCustomView().findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
			ret = true;
		}

		return ret;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void loadDetail()
	{
		if (NetworkUtil.isNetworkAvailable(this))
		{
			String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
			try
			{
				Api.getMessageDetail(userId, messageId, callback);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		} else
		{
			// Without a network no request is made, and only a fixed network-failure toast is
			// shown.
			ToastUtils.showToast("网络连接失败！");
		}
	}

}
