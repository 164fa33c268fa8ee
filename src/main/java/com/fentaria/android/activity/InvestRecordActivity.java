/*
 * Shows the current user's cash-flow records page by page, fetched by user id through
 * Api.getMoneyRecord. onCreate attaches a hidden loading footer and wraps the still-empty items
 * list in the adapter. Only then does it call checkNetworkAndLoad, so every page, the first
 * included, arrives through the response handler and uiHandler. The handler keeps each successful
 * page in fetchedItems and posts MSG_PAGE_LOADED; uiHandler merges it into items and advances the
 * loadedPage/nextPage pair. The scroll listener requests nextPage once the list rests at its
 * bottom, nextPage is ahead of loadedPage and requestIdle shows no request pending.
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
import com.fentaria.android.adapter.InvestRecordAdapter;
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
 * 投资记录
 */
public class InvestRecordActivity extends BaseActivity {
	/**
	 * Message id used only by uiHandler.
	 */
	public static final int MSG_PAGE_LOADED = 10;

	private InvestRecordAdapter adapter;
	private ListView listView;
	/**
	 * The adapter wraps this list from onCreate on. It is only cleared and appended to, never
	 * reassigned, so notifyDataSetChanged reflects every page.
	 */
	private ArrayList<ApiModels.CashFlow> items = new ArrayList<ApiModels.CashFlow>();
	private ArrayList<ApiModels.CashFlow> fetchedItems = new ArrayList<ApiModels.CashFlow>();
	/**
	 * loadedPage and nextPage start equal, so no scroll load happens until a full first page moves
	 * nextPage ahead.
	 */
	private int loadedPage = 1;
	private int nextPage = 1;
	private int pageSize = 20;
	/**
	 * Blocks a second scroll-triggered request while one is pending; the success and failure
	 * callbacks both clear it.
	 */
	private boolean requestIdle = true;
	private LinearLayout footerLayout;
	private LoadingDialog loadingDialog;
	private View emptyView;
	private JsonResponseHandler<ApiModels.CashFlowListResponse> responseHandler = new JsonResponseHandler<ApiModels.CashFlowListResponse>() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString,
				ApiModels.CashFlowListResponse response) {
			requestIdle = true;
			footerLayout.setVisibility(View.GONE);
			// Only a reply marked successful is merged; otherwise any dialog is closed and the
			// server message, if present, is shown as a toast.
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
				String responseString, ApiModels.CashFlowListResponse response) {
			// Runs the base failure handling first, then restores the idle flag, hides the footer
			// and closes any dialog.
			super.onFailure(statusCode, headers, throwable, responseString, response);
			requestIdle = true;
			footerLayout.setVisibility(View.GONE);

			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		@Override
		protected ApiModels.CashFlowListResponse parseResponse(String rawJsonData,
				boolean isFailure) throws Throwable {
			LogUtils.logInfo("parseResponse", rawJsonData);
			ObjectMapper objectMapper = new ObjectMapper();
			JsonParser jsonParser = new JsonFactory().createParser(rawJsonData);
			MappingIterator<ApiModels.CashFlowListResponse> mappingIterator = objectMapper
					.readValues(jsonParser,
							ApiModels.CashFlowListResponse.class);
			// Maps only the first JSON value in the reply body.
			return mappingIterator.next();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_invest_record);
		emptyView = findViewById(R.id.view_invest_record_default);
		listView = (ListView) findViewById(R.id.lv_invest_record);
		View footerView = inflater.inflate(R.layout.view_invest_list_footer,
				null);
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

		// The adapter is attached before loading starts, so uiHandler normally takes its
		// notifyDataSetChanged branch.
		adapter = new InvestRecordAdapter(this, items);

		listView.setAdapter(adapter);
		listView.setOnScrollListener(new InvestRecordLoadMoreListener());
		checkNetworkAndLoad();
	}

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
			tvTitle.setText(getString(R.string.activity_title_invest_record));
			ImageView img = (ImageView) actionBar.getCustomView().findViewById(
					R.id.actionbar_back);
			img.setImageResource(R.mipmap.ic_back_white);
			actionBar.getCustomView()
					.findViewById(R.id.layout_actionbar_back)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							InvestRecordActivity.this.onBackPressed();
						}
					});
			result = true;
		}
		return result;
	}

	private void loadData() {
		// only the first page shows the blocking dialog
		if (nextPage == 1) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
		}
		// The user id is read from the application's current user on each call, so every page is
		// fetched for whoever is signed in at that moment.
		String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
		try {
			Api.getMoneyRecord(userId, nextPage, responseHandler);
		} catch (JSONException e) {
		}
	}

	private void checkNetworkAndLoad() {
		// Without network only a toast is shown. Because loadedPage still equals nextPage, the
		// scroll listener will not request either, so the list stays empty.
		if (NetworkUtil.isNetworkAvailable(InvestRecordActivity.this)) {
			loadData();
		} else {
			showToastRes(R.string.toast_no_network);
		}
	}

	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAGE_LOADED:
				// Only the first page opens a dialog, so for later pages this check finds it
				// already dismissed.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Only an empty first page ends here, and the footer is removed. An empty later page
				// is appended as nothing and leaves nextPage where it is, so loading stops.
				if (fetchedItems.size() == 0 && nextPage == 1) {
					listView.removeFooterView(footerLayout);
					showToastRes(R.string.toast_no_data);
					break;
				}

				// Page 1 replaces the contents. Under pageSize rows, for example 12, the footer is
				// removed because no further page will be asked for.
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
				// With pageSize 20: a full first page of 20 sets nextPage to 2. A second page of
				// 20 makes 40 items, loadedPage 2 and nextPage 3. A second page of 5 instead makes
				// 25, leaving loadedPage and nextPage at 2 and ending loading.
				if (fetchedItems.size() > 0 && items.size() % pageSize == 0) {
					nextPage = loadedPage + 1;
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new InvestRecordAdapter(InvestRecordActivity.this,
							items);
					listView.setAdapter(adapter);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private final class InvestRecordLoadMoreListener implements
			AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Requires the scroll to settle with the final row visible. getCount includes the
			// footer while it is attached, so that row is then the footer itself.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == (view.getCount() - 1)
					&& loadedPage != nextPage && requestIdle) {
				requestIdle = false;
				// The footer is the only progress sign for later pages, since loadData skips the
				// dialog unless nextPage is 1.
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
