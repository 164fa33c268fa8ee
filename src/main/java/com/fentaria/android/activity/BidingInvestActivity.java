/*
 * Shows the current user's investments that are still in bidding as a paged list, loading page 1
 * on start and further pages when the user scrolls to the bottom. Network replies go to
 * responseHandler, which parks the rows in pendingList and posts MSG_DATA_LOADED; uiHandler then
 * merges them into investList, which backs the BidingAdapter. currentPage, nextPage and
 * canLoadMore together decide whether another page may be fetched, and canLoadMore stays false
 * while a request is outstanding.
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
import com.fentaria.android.adapter.BidingAdapter;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.LoadingDialog;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * 投标中的投资列表
 */
public class BidingInvestActivity extends BaseActivity {

    /**
     * 列表
     */
    private ListView listView;

    /**
     * 空视图
     */
    private View emptyView;

    /**
     * 列表适配器
     */
    private BidingAdapter adapter;

    /**
     * List View 的 footer
     */
    private LinearLayout loadMoreFooter;

    /**
     * 数据列表
     */
    private ArrayList<ApiModels.InvestRecord> investList = new
            ArrayList<ApiModels.InvestRecord>();

    /**
     * 待更新数据
     */
    private ArrayList<ApiModels.InvestRecord> pendingList = new
            ArrayList<ApiModels.InvestRecord>();

    /**
     * 显示的当前页
     */
    private int currentPage = 1;

    /**
     * 期望加载的下一页
     */
    private int nextPage = 1;

    /**
     * Page Size
     */
    private int pageSize = 20;

    /**
     * 是否可以加载更多列表
     */
    private boolean canLoadMore = true;

    /**
     * Loading Dialog
     */
    private LoadingDialog loadingDialog;

    /**
     * 消息定义：已加载列表
     */
    public static final int MSG_DATA_LOADED = 10;

    /**
     * 回调定义
     */
    private JsonResponseHandler<ApiModels.InvestRecordListResponse>
            responseHandler =
            new JsonResponseHandler<ApiModels.InvestRecordListResponse>() {
                // After a transport failure, canLoadMore goes back to true and the footer is
                // hidden, while currentPage and nextPage are untouched, so a pending later page is
                // asked for again on the next scroll to the bottom. The page-1 dialog is closed if
                // it is open.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable
                        throwable, String content, ApiModels
                                              .InvestRecordListResponse
                                      response) {
                    super.onFailure(statusCode, headers, throwable, content, response);
                    canLoadMore = true;
                    loadMoreFooter.setVisibility(View.GONE);
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

                // Whether or not the server reports success, loading is re-enabled and the footer
                // hidden. A successful reply is passed on through pendingList and a
                // MSG_DATA_LOADED message instead of being merged here. Otherwise the dialog is
                // closed and any server message is shown as a toast.
                @Override
                public void onSuccess(int statusCode, Header[] headers, String
                        content, ApiModels.InvestRecordListResponse response) {
                    canLoadMore = true;
                    loadMoreFooter.setVisibility(View.GONE);
                    if (response != null && response.isSuccess) {
                        // Rows from the previous reply were already appended to investList with
                        // addAll, so emptying that old list does not affect what is displayed.
                        pendingList.clear();
                        pendingList = response.data;
                        uiHandler.sendEmptyMessage(MSG_DATA_LOADED);
                    } else {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (response != null && response.msg != null) {
                            ToastUtils.showToast(response.msg);
                        }
                    }
                }

                // Jackson reads the body and binds the first value found to
                // InvestRecordListResponse; a body that cannot be parsed throws out of this
                // method.
                @Override
                protected ApiModels.InvestRecordListResponse parseResponse
                        (String
                                 content, boolean isFailure) throws Throwable {
                    LogUtils.logInfo("parseResponse", content);
                    ObjectMapper mapper = new ObjectMapper();
                    MappingIterator<ApiModels.InvestRecordListResponse> mi =
                            mapper.readValues(new
                                            JsonFactory().createParser(content),
                                    ApiModels.InvestRecordListResponse.class);
                    return mi.next();
                }
            };

    /**
     * UI更新handler
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA_LOADED:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // An empty reply ends the list: the footer is removed, nextPage falls back to
                    // currentPage so scrolling stops requesting, and the no-data toast shows only
                    // when no rows are shown.
                    if (pendingList.size() == 0) {
                        listView.removeFooterView(loadMoreFooter);
                        if (investList.isEmpty()) {
                            showToastRes(R.string.toast_no_data);
                        }
                        nextPage = currentPage;
                        return;
                    }
                    // nextPage == 1 marks the initial load, which replaces the rows and removes
                    // the footer if the page was short. Any other page is appended and becomes
                    // currentPage.
                    if (nextPage == 1) {
                        investList.clear();
                        investList.addAll(pendingList);
                        if (investList.size() < pageSize) {
                            listView.removeFooterView(loadMoreFooter);
                        }
                    } else {
                        investList.addAll(pendingList);
                        currentPage = nextPage;
                    }
                    // A new page is only expected after full pages. With pageSize 20, page 1
                    // brings 20 rows, so nextPage becomes 2. Page 2 brings 20 more, giving a total
                    // of 40, currentPage 2 and nextPage 3. If page 3 comes back empty, the branch
                    // above removes the footer and sets nextPage back to 2, equal to currentPage,
                    // which stops further requests.
                    if (investList.size() % pageSize == 0) {
                        nextPage = currentPage + 1;
                    }
                    // investList is the same object given to the adapter in onCreate, so notifying
                    // is enough; a new adapter is only built if none exists.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new BidingAdapter(BidingInvestActivity.this,
                                investList, listView);
                        listView.setAdapter(adapter);
                    }

                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_biding_invest);

        listView = (ListView) findViewById(R.id.lv_biding_invest);
        emptyView = findViewById(R.id.view_biding_invest_default);

        // Wrapping the inflated footer in a LinearLayout with AbsListView params gives one row
        // whose visibility the scroll listener and callbacks switch. It is attached before
        // setAdapter, as older Android releases require, and is hidden until a page is loading.
        View footerContentView = inflater.inflate(R.layout
                .view_invest_list_footer, null);
        loadMoreFooter = new LinearLayout(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams
                (AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams
                        .WRAP_CONTENT);
        loadMoreFooter.setGravity(Gravity.CENTER_HORIZONTAL);
        loadMoreFooter.setBackgroundColor(getResources().getColor(R
                .color.white));
        loadMoreFooter.setLayoutParams(params);
        loadMoreFooter.addView(footerContentView);
        listView.addFooterView(loadMoreFooter);
        loadMoreFooter.setVisibility(View.GONE);

        adapter = new BidingAdapter(BidingInvestActivity.this,
                investList, listView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ListScrollListener());

        // Without a network only a toast is shown. Nothing later triggers page 1 again, because
        // scroll loading needs nextPage to differ from currentPage.
        checkNetworkAndLoad();
    }

    /**
     * 设置自定义ActionBar
     */
    private boolean setupActionBar() {
        String title = getString(R.string.activity_title_biding);
        final ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return false;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.common_actionbar_layout);
        (actionBar.getCustomView().findViewById(R.id
                .common_actionbar_root)).setBackgroundColor(getResources()
                .getColor(R.color.actionbar_red));
        TextView titleText = (TextView) actionBar.getCustomView()
                .findViewById(R.id.actionbar_title);
        titleText.setTextColor(getResources().getColor(R.color.white));
        titleText.setText(title);
        ((ImageView) actionBar.getCustomView().findViewById(R.id
                .actionbar_back)).setImageResource(R.mipmap.ic_back_white);
        (actionBar.getCustomView().findViewById(R.id.layout_actionbar_back))
                .setOnClickListener(new View
                        .OnClickListener() {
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

    private final class ListScrollListener implements AbsListView
            .OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int
                visibleItemCount, int totalItemCount) {

        }

        /**
         * When scrolling settles with the final position on screen, a request goes out only if a
         * further page is expected and none is in flight. Setting canLoadMore to false first keeps
         * repeated idle events from issuing duplicate requests.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // 当不滚动时
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // 判断是否滚动到底部
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        // 加载更多功能的代码
                        if (currentPage != nextPage && canLoadMore) {
                            canLoadMore = false;
                            loadMoreFooter.setVisibility(View.VISIBLE);
                            requestInvestList();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 发起服务器请求
     */
    private void requestInvestList() {
        // show progress dialog if request is the first one
        if (nextPage == 1) {
            // Only the initial page shows the blocking dialog; for later pages the footer serves
            // as the progress indicator. The dialog is closed by whichever callback or handler
            // path ends the load.
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
        }

        String userId = CfbbApplication.getInstance().getCurrentUser()
                .getUserId();
        try {
            // Asks for page nextPage for this user, with the reply going to responseHandler; a
            // JSONException is only printed.
            Api.getBidding(userId, nextPage, responseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查网络情况并决定是否发起请求
     */
    private void checkNetworkAndLoad() {
        boolean hasNetWork = NetworkUtil.isNetworkAvailable(this);
        if (hasNetWork) {
            requestInvestList();
        } else {
            showToastRes(R.string.toast_no_network);
        }
    }
}
