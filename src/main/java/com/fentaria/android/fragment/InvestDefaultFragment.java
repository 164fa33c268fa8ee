/*
 * Shows a paged, sortable list of investment products, with pull-to-refresh and load-more at the
 * footer. onCreateView wires the list and three sort tabs, then loadInitialData either requests a
 * page or, when offline, fills the list from a cached JSON string. loadData sends requests through
 * Api.getInvestmentList to responseHandler, which parses the JSON with Jackson and posts
 * MSG_UPDATE_LIST to handler; handler merges the page into investList and advances the paging
 * counters. The flags isFirstPage, isRefreshing, isLoadingMore and canLoadMore are shared by the
 * list callbacks, responseHandler and handler, and each ending path clears the flags it finds set.
 */
package com.fentaria.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.agent.Analytics;
import com.fentaria.android.R;
import com.fentaria.android.adapter.InvestDefaultAdapter;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.Product;
import com.fentaria.android.api.ApiModels.ProductListResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.activity.ActivityLauncher;
import com.fentaria.android.data.DataPreference;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.CustomListView;
import com.fentaria.android.view.LoadingDialog;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

public class InvestDefaultFragment extends Fragment implements View.OnClickListener {

	/**
	 * Argument key under which newInstance stores the type.
	 */
	public static final String TYPE_KEY = "TYPE";
	/**
	 * Message codes handled by handler; the two completion codes only stop the list's footer or
	 * refresh indicator.
	 */
	public static final int MSG_UPDATE_LIST = 10;
	private static final int MSG_REFRESH_COMPLETE = 20;
	private static final int MSG_FOOT_COMPLETE = 21;

	/**
	 * Sort codes passed as sortType to Api.getInvestmentList.
	 */
	private static final int SORT_DEFAULT = 0;
	private static final int SORT_RATE = 1;
	private static final int SORT_DATE = 2;

	private Context context;
	private View footerView;
	private CustomListView listView;
	private InvestDefaultAdapter adapter;
	private View listContainer;
	protected DataPreference preference;
	private TextView defaultTab;
	private TextView rateTab;
	private TextView dateTab;

	private ImageView defaultArrow;
	private ImageView rateArrow;
	private ImageView dateArrow;
	private int investType;
	/**
	 * curPage is the last page merged into the list and nextPage is the page the next request asks
	 * for; when the two are equal, footer loading requests nothing more.
	 */
	private int curPage = 1;
	private int nextPage = 1;
	private int sortType;
	/**
	 * investList backs the adapter; newInvestList holds the latest response page until handler
	 * merges it.
	 */
	private ArrayList<Product> investList = new ArrayList<Product>();
	private ArrayList<Product> newInvestList = new ArrayList<Product>();
	/**
	 * Used only to judge whether the list ends on a full page.
	 */
	private int pageSize = 20;
	/**
	 * Cleared when a footer load starts so a second one cannot start, and set again by every
	 * response.
	 */
	private boolean canLoadMore = true;
	private boolean isBusy = false;

	private LoadingDialog loadingDialog;
	private int investId = -1;

	/**
	 * Set by switchType so that the next successful page gets a new adapter instead of a notify.
	 */
	private boolean isFirstPage;

	private boolean isRefreshing;
	private boolean isLoadingMore;

	public InvestDefaultFragment() {
		super();
		this.isFirstPage = false;
		this.isRefreshing = false;
		this.isLoadingMore = false;
		this.sortType = SORT_DEFAULT;
		// Stays -1 until switchType sets a type.
		this.investType = -1;
	}

	public static InvestDefaultFragment newInstance(int type) {
		InvestDefaultFragment fragment = new InvestDefaultFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(TYPE_KEY, type);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.onPageStart(this.getClass().getSimpleName());
	}

	@Override
	public void onPause() {
        super.onPause();
        Analytics.onPageEnd(this.getClass().getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// context must be set first because DataPreference, loadData and loadInitialData all use
		// it; footerView is inflated once and is added and removed by the list's footer callbacks.
		this.context = getActivity();
		preference = new DataPreference(context);
		this.footerView = View.inflate(context, R.layout.footer, null);
		View rootView = inflater.inflate(R.layout.fragment_invest_default,
				container, false);
		this.listContainer = rootView
				.findViewById(R.id.view_invest_list_default);
		this.listView = (CustomListView) rootView
				.findViewById(R.id.lv_invest_list);
		this.adapter = new InvestDefaultAdapter(context, investList);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(new InvestItemClickListener());
		this.setupListListeners();
		
		//切换 排序方式
		this.defaultTab = (TextView) rootView
				.findViewById(R.id.tv_invest_default);
		this.rateTab = (TextView) rootView
				.findViewById(R.id.tv_invest_default_rate);
		this.dateTab = (TextView) rootView
				.findViewById(R.id.tv_invest_default_date);
		this.defaultArrow = (ImageView) rootView
				.findViewById(R.id.iv_invest_default);
		this.rateArrow = (ImageView) rootView
				.findViewById(R.id.iv_invest_default_rate);
		this.dateArrow = (ImageView) rootView
				.findViewById(R.id.iv_invest_default_date);
		this.defaultTab.setOnClickListener(this);
		this.rateTab.setOnClickListener(this);
		this.dateTab.setOnClickListener(this);
		// Runs after the views are wired because the offline path writes to adapter and listView.
		this.loadInitialData();
		return rootView;
	}
	
	/**
	 * Resets paging to page 1 so that the next success replaces the list rather than appending to
	 * it; the sort tabs and pull-to-refresh both call this with the current investType.
	 */
	public void switchType(int type) {
		this.isFirstPage = true;
		this.investType = type;
		this.curPage = 1;
		this.nextPage = 1;
		this.loadData();
	}
	
	private JsonResponseHandler<ProductListResponse> responseHandler = new JsonResponseHandler<ProductListResponse>(){
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error,
				String failureResponse, ProductListResponse res) {
			// Clears each in-flight flag and posts the matching completion message so the list
			// stops its spinner; canLoadMore is set back to true so the footer can retry.
			super.onFailure(statusCode, headers, error, failureResponse, res);
			if(isFirstPage){
				isFirstPage = false;
			}
			if (isLoadingMore) {
				isLoadingMore = false;
				handler.sendEmptyMessage(MSG_FOOT_COMPLETE);
			}
			if (isRefreshing) {
				isRefreshing = false;
				handler.sendEmptyMessage(MSG_REFRESH_COMPLETE);
			}
			canLoadMore = true;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
				ProductListResponse res) {
			// Set back to true on both outcomes. A null response or isSuccess false gets the same
			// cleanup as a failure, plus a toast of the server's msg when there is one.
			canLoadMore = true;
			if (res == null || !res.isSuccess) {
				if (isFirstPage) {
					isFirstPage = false;
				}
				
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				
				if (isLoadingMore) {
					isLoadingMore = false;
					handler.sendEmptyMessage(MSG_FOOT_COMPLETE);
				}
				if (isRefreshing) {
					isRefreshing = false;
					handler.sendEmptyMessage(MSG_REFRESH_COMPLETE);
				}
				if(res != null && res.msg != null){
					ToastUtils.showToast(res.msg);
				}
				return;
			}
			// The page is passed to handler through the field, not in the message.
			newInvestList.clear();
			newInvestList = res.data;
			handler.sendEmptyMessage(MSG_UPDATE_LIST);
		}
		@Override
		protected ProductListResponse parseResponse(String rawJsonData, boolean isFailure)
				throws Throwable {
			// Logs the raw text, then reads the first JSON value in it as a ProductListResponse.
			LogUtils.logInfo("parseResponse",rawJsonData);
			ObjectMapper objectMapper = new ObjectMapper();
	        JsonFactory jsonFactory = new JsonFactory();
	        JsonParser parser = jsonFactory.createParser(rawJsonData);
	        MappingIterator<ProductListResponse> iterator = objectMapper.readValues(parser, ProductListResponse.class);
	        return iterator.next();
		}
	};
	
	private void loadData() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
        	// Offline, every in-flight state is ended; canLoadMore is reset only on the load-more
        	// path.
        	if (isFirstPage) {
        		isFirstPage = false;
			}
        	if (isLoadingMore) {
        		isLoadingMore = false;
        		canLoadMore = true;
        		handler.sendEmptyMessage(MSG_FOOT_COMPLETE);
			}
        	if (isRefreshing) {
        		isRefreshing = false;
        		handler.sendEmptyMessage(MSG_REFRESH_COMPLETE);
			}
            ToastUtils.showToastRes(R.string.toast_no_network);
        } else {
        	// A loading dialog is shown for page-1 requests, except during a pull refresh with no
        	// load-more running. A tab click (nextPage 1, isRefreshing false) shows it; a pull
        	// refresh (isRefreshing true, isLoadingMore false) does not, because the list shows
        	// its own refresh header.
        	if(nextPage == 1 && (!isRefreshing || isLoadingMore)){
        		loadingDialog = new LoadingDialog(context);
        		loadingDialog.show();
        	}
        	try {
        		Api.getInvestmentList(investType, sortType, nextPage, responseHandler);
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        }
	}
	
	private void loadInitialData(){
		// isFirstPage is false at this point, so an online success notifies the existing adapter.
		boolean hasNetwork = NetworkUtil.isNetworkAvailable(context);
		if(hasNetwork){
			loadData();
		} else {
			// Offline: fall back to the cached list for this type
			String data = preference.getInvestListStr(investType+"");
			if(data.isEmpty() || data.trim().isEmpty()){
				// This branch runs only when hasNetwork is false, so the no-network toast is the
				// one shown.
				if (!hasNetwork) {
					ToastUtils.showToastRes(R.string.toast_no_network);
				} else {
					ToastUtils.showToastRes(R.string.toast_no_data);
				}
			} else {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					JsonFactory jsonFactory = new JsonFactory();
					JsonParser parser = jsonFactory.createParser(data);
					MappingIterator<ProductListResponse> iterator = objectMapper.readValues(parser, ProductListResponse.class);
					ProductListResponse res = iterator.next();
					// Only a cached response with isSuccess true fills the list; any parse
					// exception is swallowed and the list stays as it was.
					if (res != null && res.isSuccess) {
						investList.clear();
						investList.addAll(res.data);
						if(adapter != null){
							adapter.notifyDataSetChanged();
						} else {
							adapter = new InvestDefaultAdapter(context, investList);
							listView.setAdapter(adapter);
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * A Handler built without a Looper runs on the thread that constructs the fragment.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_FOOT_COMPLETE:
					listView.onFootLoadingComplete();
					break;
				case MSG_REFRESH_COMPLETE:
					listView.onRefreshComplete();
					break;
				case MSG_UPDATE_LIST:
					if(loadingDialog != null){
		        		loadingDialog.dismiss();
		        	}
					if(isRefreshing){
						isRefreshing = false;
						listView.onRefreshComplete();
					}
					if(isLoadingMore){
						isLoadingMore = false;
						listView.onFootLoadingComplete();
					}
					// An empty first page clears the list, shows the no-data toast and returns
					// before nextPage is touched.
					if(newInvestList.size() == 0 && curPage == 1){
						investList.clear();
						investList.addAll(newInvestList);
						adapter.notifyDataSetChanged();
						ToastUtils.showToastRes(R.string.toast_no_data);
						return;
					}
					
					// A page-1 result replaces the list; a later page is appended and curPage
					// moves up to it.
					if(nextPage == 1){
						investList.clear();
						investList.addAll(newInvestList);
					} else {
						investList.addAll(newInvestList);
						curPage = nextPage;
					}
					
					// A full page suggests more data may follow; an empty later page means none does
					if(investList.size() % pageSize == 0 && newInvestList.size() > 0){
						nextPage = curPage + 1;
					}
					
					// A new adapter is built for the first page after switchType; other updates
					// reuse the adapter and notify it.
					if(isFirstPage){
						isFirstPage = false;
						adapter = new InvestDefaultAdapter(context, investList);
						listView.setAdapter(adapter);
					} else {
						if(adapter != null){
							listView.requestLayout();
							adapter.notifyDataSetChanged();
						} else {
							adapter = new InvestDefaultAdapter(context, investList);
							listView.setAdapter(adapter);
						}
					}
					break;
			}
		}

	};
	
	/**
	 * Each tab shows its own arrow, hides the other two, sets sortType and reloads from page 1
	 * with the current type.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_invest_default:
				this.defaultArrow.setVisibility(View.VISIBLE);
				this.dateArrow.setVisibility(View.INVISIBLE);
				this.rateArrow.setVisibility(View.INVISIBLE);
				this.sortType = SORT_DEFAULT;
				this.switchType(investType);
				break;
			case R.id.tv_invest_default_rate:
				this.defaultArrow.setVisibility(View.INVISIBLE);
				this.dateArrow.setVisibility(View.INVISIBLE);
				this.rateArrow.setVisibility(View.VISIBLE);
				this.sortType = SORT_RATE;
				this.switchType(investType);
				break;
			case R.id.tv_invest_default_date:
				this.defaultArrow.setVisibility(View.INVISIBLE);
				this.dateArrow.setVisibility(View.VISIBLE);
				this.rateArrow.setVisibility(View.INVISIBLE);
				this.sortType = SORT_DATE;
				this.switchType(investType);
				break;
		}
	}
	
	private void setupListListeners(){
		this.listView.setOnRemoveFootListener(new CustomListView.OnRemoveFootListener() {
			
			@Override
			public void removeFoot() {
				// CustomListView asks for the footer to be added or removed; both callbacks use
				// the single footerView.
				listView.removeFooterView(footerView);
			}
		});

		this.listView.setOnAddFootListener(new CustomListView.OnAddFootListener() {

			@Override
			public void addFoot() {
				listView.addFooterView(footerView);
			}
		});

		this.listView.setOnFootLoadingListener(new CustomListView.OnFootLoadingListener() {

			@Override
			public void onFootLoading() {
				// Loads only when a further page is pending and no footer load is running. When no
				// page is pending, the footer is ended at once. When a page is pending but a load
				// is running, nothing happens and that request's response ends the footer.
				if (curPage != nextPage && canLoadMore) {
					LogUtils.logError("xxx","curPageIdx="+curPage+";nextPageIdx="+nextPage);
					canLoadMore = false;
					isLoadingMore = true;
					loadData();
				} else if (curPage == nextPage) {
					listView.onFootLoadingComplete();
				}
			}
		});
		
		this.listView.setOnRefreshListner(new CustomListView.OnRefreshListner() {

			@Override
			public void onRefresh() {
				// Set before switchType so that loadData skips the dialog and the response ends
				// the refresh header.
				isRefreshing = true;
				switchType(investType);
			}
		});
	}
	
	public class InvestItemClickListener implements android.widget.AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the list header
			if (position - 1 >= 0 && investList != null
					&& investList.size() > 0) {
				// context came from getActivity, so the cast to Activity holds.
				ActivityLauncher.startInvestDetail((Activity)context, investList.get(position - 1).productId);
			}
		}
		
	}
}
