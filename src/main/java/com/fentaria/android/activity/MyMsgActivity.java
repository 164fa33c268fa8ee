/*
 * Shows the current user's messages in a list that grows page by page as the user scrolls to its
 * bottom, and opens a detail screen when a row is tapped. onCreate builds the views and, if the
 * network is up, requests page nextPage. The callback stores the parsed reply in msgResponse and
 * posts MSG_LOAD_DATA, and handleMessage merges that page into msgList and refreshes the adapter.
 * currentPage, nextPage and loading are shared by the callback, the handler and the scroll
 * listener. nextPage moves past currentPage only after a full page, and loading holds back a new
 * request until the previous one has answered.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.adapter.MyMessageAdapter;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.ApiModels.Message2;
import com.fentaria.android.api.ApiModels.MessageListResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.LoadingDialog;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

public class MyMsgActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Posted by the callback after an accepted reply so that handleMessage merges the page held in
	 * msgResponse.
	 */
	public static final int MSG_LOAD_DATA = 10;

	private ListView listView;
	/**
	 * Rows shown in the list; page 1 replaces its contents and each later page is appended.
	 */
	private ArrayList<Message2> msgList = new ArrayList<Message2>();
	private MyMessageAdapter adapter;
	private LoadingDialog loadingDialog;

	private int currentPage = 1;
	private int nextPage = 1;
	/**
	 * Used only on this side to judge whether the list ends on a full page; it is not sent with
	 * the request.
	 */
	private int pageSize = 20;
	/**
	 * True while no page request is pending; the scroll listener sets it false just before asking
	 * for a page, and both callbacks set it back to true.
	 */
	private boolean loading = true;
	private LinearLayout footerView;
	private ApiModels.MessageListResponse msgResponse;

	private View emptyView;

	private JsonResponseHandler<ApiModels.MessageListResponse> callback = new JsonResponseHandler<MessageListResponse>()
	{
		// Logs the raw body, then binds only the first JSON value in it, taken by
		// readValues(...).next(), to MessageListResponse.
		@Override
		protected MessageListResponse parseResponse(final String rawJsonData, final boolean isFailure) throws Throwable
		{
			LogUtils.logInfo("parseResponse", rawJsonData);
			ObjectMapper mapper = new ObjectMapper();
			JsonFactory factory = new JsonFactory();
			JsonParser jp = factory.createParser(rawJsonData);
			ApiModels.MessageListResponse response = mapper.readValues(jp, ApiModels.MessageListResponse.class).next();
			return response;

		}

		@Override
		public void onSuccess(final int statusCode, final Header[] headers, final String rawJsonData, final MessageListResponse result)
		{
			// Reset before the success check so that an accepted reply and a rejected one both
			// reopen the scroll gate and hide the footer.
			loading = true;
			footerView.setVisibility(View.GONE);
			if (result == null || (!result.isSuccess))
			{
				if (loadingDialog != null && loadingDialog.isShowing())
				{
					loadingDialog.dismiss();
				}
				if (result != null && result.msg != null)
				{
					ToastUtils.showToast(result.msg);
				}
				return;
			}

			// The reply is handed over through this field, and the list is changed only inside
			// handleMessage, on the main thread where this Handler was created.
			msgResponse = result;
			handler.sendEmptyMessage(MSG_LOAD_DATA);
		}

		public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final String rawJsonData, final MessageListResponse errorResponse)
		{
			super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
			// nextPage is left as it was, so the next scroll to the bottom asks for the same page
			// again.
			loading = true;
			footerView.setVisibility(View.GONE);
			if (loadingDialog != null && loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
			}
		}

	};
	Handler handler = new Handler()
	{

		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
				case MSG_LOAD_DATA:
					if (loadingDialog != null && loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
					}
					// An empty first page only shows a toast and leaves the list as it was. An empty
					// later page is appended as nothing and leaves nextPage where it is.
					if (msgResponse.data.size() == 0 && nextPage == 1)
					{
						showToastRes(R.string.toast_no_data);
						break;
					}
					if (nextPage == 1)
					{
						msgList.clear();
						msgList.addAll(msgResponse.data);
						// A first page shorter than pageSize means there is nothing more to fetch,
						// so the footer is detached; for example 7 rows give 7 < 20.
						if (msgList.size() < pageSize)
						{
							listView.removeFooterView(footerView);
						}
					} else
					{
						msgList.addAll(msgResponse.data);
						// Only later pages advance currentPage; while page 1 is shown it stays 1.
						currentPage = nextPage;
					}
					// a full page means there may be more to load
					if (msgResponse.data.size() > 0 && msgList.size() % pageSize == 0)
					{
						// For example, page 1 with 20 rows gives 20 % 20 == 0 and nextPage 2; page
						// 2 with 5 rows gives 25 in the list, so nextPage stays 2, equal to
						// currentPage, and scrolling stops asking.
						nextPage = currentPage + 1;
					}
					// initViews already sets an adapter, so a normal reply takes the notify
					// branch.
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					} else
					{
						adapter = new MyMessageAdapter(MyMsgActivity.this, msgList);
						listView.setAdapter(adapter);
					}
					break;
			}
		}

	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_my_msg);
		initViews();
		// Only the first page is requested here; each later page is requested by the scroll
		// listener.
		checkNetworkAndLoad();
	}

	/**
	 * Swaps in the shared custom action bar with a red background, a white title and a back arrow
	 * that calls onBackPressed; returns false and changes nothing when the window has no action
	 * bar.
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
			title.setText(getString(R.string.activity_title_my_msg));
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

	private void loadMessages()
	{
		// Only page 1 shows the blocking dialog; a later page shows the list footer instead, which
		// the scroll listener makes visible.
		if (nextPage == 1)
		{
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
		}
		String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
		try
		{
			// The reply arrives later in callback; a JSONException from building the request is
			// only printed.
			Api.getMessages(userId, nextPage, callback);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void initViews()
	{
		listView = (ListView) findViewById(R.id.lv_my_msg);
		emptyView = findViewById(R.id.view_my_msg_default);

		// The inflated footer is wrapped in a full-width, white, horizontally centered
		// LinearLayout, and that wrapper is what gets added, shown, hidden and removed.
		View footer = inflater.inflate(R.layout.view_invest_list_footer, null);
		footerView = new LinearLayout(this);
		AbsListView.LayoutParams footerLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		footerView.setGravity(Gravity.CENTER_HORIZONTAL);
		footerView.setBackgroundColor(getResources().getColor(R.color.white));
		footerView.setLayoutParams(footerLayoutParams);
		footerView.addView(footer);
		// Attached before setAdapter, the order older ListView versions require for footers.
		listView.addFooterView(footerView);
		footerView.setVisibility(View.GONE);

		adapter = new MyMessageAdapter(this, msgList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new MsgItemClickListener());
		listView.setOnScrollListener(new MsgScrollListener());
	}

	private void checkNetworkAndLoad()
	{
		// When offline only a toast is shown, and nothing retries later.
		if (NetworkUtil.isNetworkAvailable(this))
		{
			loadMessages();
		} else
		{
			showToastRes(R.string.toast_no_network);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

		}
	}

	private final class MsgScrollListener implements AbsListView.OnScrollListener
	{

		/**
		 * Asks for the next page only once scrolling has stopped with the last item in view;
		 * getCount includes the footer while it is attached.
		 */
		@Override
		public void onScrollStateChanged(AbsListView v, int scrollState)
		{
			switch (scrollState)
			{
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 判断滚动到底部
					if (v.getLastVisiblePosition() == v.getCount() - 1)
					{
						// Equal page numbers mean the last page was short or empty, so there is
						// nothing to fetch.
						if (currentPage == nextPage)
						{
							break;
						}
						// Repeated idle events at the bottom send one request, because loading
						// stays false until that request answers.
						if (loading)
						{
							loading = false;
							footerView.setVisibility(View.VISIBLE);
							loadMessages();
						}
					}
					break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
		}

	}

	private class MsgItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The footer sits after the rows, so a row position indexes msgList directly and a tap
			// on the footer opens nothing.
			if (position >= msgList.size())
			{
				return;
			}
			// The id is passed under MY_MSG_ID, the extra that MyMsgDetailActivity reads in
			// onCreate.
			String msgId = msgList.get(position).messageId;

			Intent intent = new Intent(MyMsgActivity.this, MyMsgDetailActivity.class);
			intent.putExtra("MY_MSG_ID", msgId);
			startActivity(intent);
		}
	}

}
