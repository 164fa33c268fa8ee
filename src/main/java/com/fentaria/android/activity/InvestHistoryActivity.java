/*
 * Shows the paged list of records for one investment, identified by the INVEST_ID intent extra.
 * onCreate builds the list with a hidden loading footer. loadInitialData then either requests page
 * nextPage through Api.getInvestRecord or, without network or without an id, fills items from a
 * cached JSON response. The response handler parses each reply with Jackson, keeps the page in
 * fetchedItems and posts MSG_PAGE_LOADED to uiHandler, which merges it into items and moves the
 * loadedPage/nextPage pair. The scroll listener asks for the next page only when the list rests at
 * its bottom, nextPage is ahead of loadedPage and requestIdle shows no request pending.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.adapter.InvestHistoryAdapter;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.LoadingDialog;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * 投资历史列表
 */
public class InvestHistoryActivity extends BaseActivity {
	/**
	 * Message id used only by uiHandler.
	 */
	public static final int MSG_PAGE_LOADED = 10;

	/**
	 * Taken from the INVEST_ID extra; it is sent to the API and also used as the key for the
	 * cached response.
	 */
	private String investId;
	private InvestHistoryAdapter adapter;
	private ListView listView;
	/**
	 * The adapter wraps this list; uiHandler clears it and appends to it in place, so
	 * notifyDataSetChanged shows each merged page.
	 */
	private ArrayList<ApiModels.InvestItem> items = new ArrayList<ApiModels.InvestItem>();
	/**
	 * Holds only the page from the latest successful response and is replaced wholesale on each
	 * one.
	 */
	private ArrayList<ApiModels.InvestItem> fetchedItems = new ArrayList<ApiModels.InvestItem>();
	/**
	 * The last page merged into items; when it equals nextPage, the scroll listener requests
	 * nothing more.
	 */
	private int loadedPage = 1;
	private int nextPage = 1;
	/**
	 * A page with exactly this many rows counts as full, so a further page may exist.
	 */
	private int pageSize = 20;
	/**
	 * False while a scroll-triggered request is pending; both callbacks set it back so that a
	 * failed request does not block later scrolling.
	 */
	private boolean requestIdle = true;
	private LinearLayout footerLayout;
	private LoadingDialog loadingDialog;

	private JsonResponseHandler<ApiModels.InvestItemListResponse> responseHandler = new JsonResponseHandler<ApiModels.InvestItemListResponse>() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString,
				ApiModels.InvestItemListResponse response) {
			requestIdle = true;
			footerLayout.setVisibility(View.GONE);
			// A reply whose isSuccess is false is not merged; the dialog is closed and the server
			// message, if any, is shown.
			if (response != null && response.isSuccess) {
				fetchedItems.clear();
				fetchedItems = response.data;
				uiHandler.sendEmptyMessage(MSG_PAGE_LOADED);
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
		public void onFailure(int statusCode, Header[] headers, Throwable throwable,
				String responseString, ApiModels.InvestItemListResponse response) {
			super.onFailure(statusCode, headers, throwable, responseString, response);
			requestIdle = true;
			footerLayout.setVisibility(View.GONE);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		@Override
		protected ApiModels.InvestItemListResponse parseResponse(String rawJsonData,
				boolean isFailure) throws Throwable {
			LogUtils.logInfo("parseResponse", rawJsonData);
			ObjectMapper objectMapper = new ObjectMapper();
			JsonParser jsonParser = new JsonFactory().createParser(rawJsonData);
			MappingIterator<ApiModels.InvestItemListResponse> mappingIterator = objectMapper
					.readValues(jsonParser,
							ApiModels.InvestItemListResponse.class);
			// Only the first JSON value in the reply body is mapped.
			return mappingIterator.next();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_invest_history);

		investId = this.getIntent().getStringExtra("INVEST_ID");
		listView = (ListView) findViewById(R.id.lv_invest_record);
		View footerView = inflater.inflate(R.layout.view_invest_list_footer,
				null);
		// The inflated footer is wrapped in a full-width, centered, white LinearLayout that serves
		// as the list footer; it starts hidden and is shown only while a scroll-triggered page
		// loads.
		footerLayout = new LinearLayout(this);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		footerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		footerLayout.setBackgroundColor(getResources().getColor(R.color.white));
		footerLayout.setLayoutParams(lp);
		footerLayout.addView(footerView);
		listView.addFooterView(footerLayout);
		footerLayout.setVisibility(View.GONE);
		// Must run before the adapter is created: the offline branch may replace items with the
		// cached list, and the adapter has to wrap that final list object.
		loadInitialData();
		adapter = new InvestHistoryAdapter(this, items);

		listView.setAdapter(adapter);
		listView.setOnScrollListener(new InvestHistoryLoadMoreListener());
	}

	/**
	 * Replaces the default title and home icon with a custom bar that has a red background, a
	 * white title and a white back icon whose container calls onBackPressed. Returns true only
	 * when an action bar exists.
	 */
	private boolean initActionBar() {
		boolean result = false;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.common_actionbar_layout);
			actionBar.getCustomView()
					.findViewById(R.id.common_actionbar_root)
					.setBackgroundColor(
							getResources().getColor(R.color.actionbar_red));
			TextView tvTitle = (TextView) actionBar.getCustomView()
					.findViewById(R.id.actionbar_title);
			tvTitle.setTextColor(getResources().getColor(R.color.white));
			tvTitle.setText(getString(R.string.activity_title_invest_history));
			ImageView img = (ImageView) actionBar.getCustomView().findViewById(
					R.id.actionbar_back);
			img.setImageResource(R.mipmap.ic_back_white);
			actionBar.getCustomView()
					.findViewById(R.id.layout_actionbar_back)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							InvestHistoryActivity.this.onBackPressed();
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

	private void loadData() {
		// A new dialog is shown for every page, including pages fetched by scrolling; uiHandler or
		// the failure paths dismiss it.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		try {
			Api.getInvestRecord(investId, nextPage, responseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadInitialData() {
		boolean hasNetwork = NetworkUtil
				.isNetworkAvailable(InvestHistoryActivity.this);
		// The remote request needs both network and a non-empty id; otherwise the cached response
		// for this id is used.
		if (hasNetwork && !investId.isEmpty()) {
			loadData();
		} else {
			// fall back to the cached detail when offline
			String jsonStr = preference.getInvestDetail("" + investId);
			// The cache is blank here, so the toast tells apart having no network from having
			// network but an empty id.
			if (jsonStr.isEmpty() || jsonStr.trim().isEmpty()) {
				if (!hasNetwork) {
					showToastRes(R.string.toast_no_network);
				} else {
					showToastRes(R.string.toast_no_data);
				}
			} else {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					JsonParser jsonParser = new JsonFactory()
							.createParser(jsonStr);
					MappingIterator<ApiModels.InvestItemListResponse> mappingIterator = objectMapper
							.readValues(jsonParser,
									ApiModels.InvestItemListResponse.class);
					ApiModels.InvestItemListResponse cachedResponse = mappingIterator
							.next();
					if (cachedResponse != null
							&& cachedResponse.isSuccess == true) {
						// Cached data replaces items outright and leaves the page counters alone,
						// so with loadedPage and nextPage both at 1, scrolling loads nothing.
						items = cachedResponse.data;
					}
				} catch (Exception e) {

				}

			}
		}
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the activity, and page merges run there.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAGE_LOADED:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Only an empty first page lands here. An empty later page is appended as nothing
				// and leaves nextPage where it is, so loading stops.
				if (fetchedItems.size() == 0 && nextPage == 1) {
					showToastRes(R.string.toast_no_data);
					break;
				}

				// Page 1 replaces the contents. With fewer than pageSize rows, for example 15, the
				// footer is removed because no second page will be requested.
				if (nextPage == 1) {
					items.clear();
					items.addAll(fetchedItems);
					if (items.size() < pageSize) {
						listView.removeFooterView(footerLayout);
					}
				} else {
					items.addAll(fetchedItems);
					loadedPage = nextPage;
				}
				// With pageSize 20: page 1 returns 20, so nextPage becomes 2. Page 2 returns 20,
				// items reach 40 and nextPage becomes 3. Page 3 returns 7, items reach 47,
				// loadedPage becomes 3 and nextPage stays 3, which stops the listener.
				if (fetchedItems.size() > 0 && items.size() % pageSize == 0) {
					nextPage = loadedPage + 1;
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new InvestHistoryAdapter(
							InvestHistoryActivity.this, items);
					listView.setAdapter(adapter);
				}
				break;
			default:
				break;
			}
		}
	};

	private final class InvestHistoryLoadMoreListener implements
			AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires only when scrolling stops with the final row visible. getCount includes the
			// footer while it is attached, so that row is then the footer itself.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == (view.getCount() - 1)
					&& loadedPage != nextPage && requestIdle) {
				requestIdle = false;
				footerLayout.setVisibility(View.VISIBLE);
				loadData();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}
}
