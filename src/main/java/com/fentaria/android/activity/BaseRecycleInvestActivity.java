/*
 * Shows a paged list of the current user's investments of one of two kinds, picked by the boolean
 * RecycleType intent extra, which sets both the screen title and the request type sent to the
 * server. onCreate builds the list with a hidden load-more footer and asks for page 1, and the
 * scroll listener requests further pages when the list settles at its end. Replies reach
 * responseHandler, which stores the rows in pendingList and posts MSG_DATA_LOADED so that
 * uiHandler merges them into investList, the list the adapter shows. currentPage, nextPage and
 * canLoadMore together decide whether another request may start.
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
import com.fentaria.android.adapter.RecycleInvestAdapter;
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
 * 投资列表：可以复投、不可复投投资项目列表
 */
public class BaseRecycleInvestActivity extends BaseActivity {

    /**
     * List View 的 footer
     */
    private LinearLayout loadMoreFooter;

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
    private RecycleInvestAdapter adapter;

    /**
     * 数据列表
     */
    private ArrayList<ApiModels.InvestDetail> investList = new
            ArrayList<ApiModels.InvestDetail>();

    /**
     * 待更新数据
     */
    private ArrayList<ApiModels.InvestDetail> pendingList = new
            ArrayList<ApiModels.InvestDetail>();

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
     * 投资复投，不复投
     */
    private boolean recycleType = false;

    /**
     * 请求类型
     * 1：不复投
     * 2：复投
     */
    private int requestType = 1;

    /**
     * Values of requestType sent with each request; setupActionBar picks TYPE_HAVE_RECYCLE when
     * recycleType is true and TYPE_NO_RECYCLE otherwise.
     */
    public static final int TYPE_NO_RECYCLE = 1;
    public static final int TYPE_HAVE_RECYCLE = 2;

    /**
     * 消息定义：已加载列表
     */
    public static final int MSG_DATA_LOADED = 10;

    /**
     * 回调定义
     */
    private JsonResponseHandler<ApiModels.InvestDetailListResponse>
            responseHandler =
            new JsonResponseHandler<ApiModels.InvestDetailListResponse>() {
                // Loading is re-enabled and the footer hidden, while currentPage and nextPage are
                // left as they were, so for a later page the next scroll to the bottom asks for
                // the same page again; the page-1 dialog is closed if it is open.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable
                        throwable, String content, ApiModels.InvestDetailListResponse response) {
                    super.onFailure(statusCode, headers, throwable, content, response);
                    canLoadMore = true;
                    loadMoreFooter.setVisibility(View.GONE);
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

                // canLoadMore is reset and the footer hidden whatever the outcome. A successful
                // reply is passed to uiHandler through pendingList, so investList and the adapter
                // are only changed inside handleMessage; a failed reply closes the dialog and
                // shows the server's message, if any.
                @Override
                public void onSuccess(int statusCode, Header[] headers, String
                        content, ApiModels.InvestDetailListResponse response) {
                    canLoadMore = true;
                    loadMoreFooter.setVisibility(View.GONE);
                    if (response != null && response.isSuccess) {
                        // The previous pendingList's rows were already copied into investList by
                        // addAll, so clearing that old list leaves the displayed rows intact.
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

                // Jackson binds the first JSON value of the reply body to
                // InvestDetailListResponse; a body that cannot be parsed makes this method throw.
                @Override
                protected ApiModels.InvestDetailListResponse parseResponse
                        (String
                                 content, boolean isFailure) throws Throwable {
                    LogUtils.logInfo("parseResponse", content);
                    ObjectMapper mapper = new ObjectMapper();
                    MappingIterator<ApiModels.InvestDetailListResponse> mi =
                            mapper.readValues(new
                                            JsonFactory().createParser(content),
                                    ApiModels.InvestDetailListResponse.class);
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
                    // nextPage == 1 marks the initial load, which replaces the rows and drops the
                    // footer when fewer than pageSize rows arrive, since no more pages are
                    // expected. Any later page is appended and becomes currentPage.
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
                    // nextPage only moves past currentPage when the total is a whole number of
                    // pages. Example with pageSize 20: page 1 returns 20 rows, 20 % 20 == 0, so
                    // nextPage becomes 2 and scrolling to the bottom asks for page 2. If page 2
                    // returns 15 rows, the total is 35, so nextPage stays 2, equal to currentPage,
                    // and no further request is made.
                    if (investList.size() % pageSize == 0) {
                        nextPage = currentPage + 1;
                    }
                    // investList is changed in place, never reassigned, because it is the list
                    // object handed to the adapter's constructor in onCreate. Notifying is
                    // therefore enough, and a new adapter is built only if none exists.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new RecycleInvestAdapter(BaseRecycleInvestActivity
                                .this, investList, recycleType, listView);
                        listView.setAdapter(adapter);
                    }

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recycleType must be read before setupActionBar, because that method derives the title
        // and requestType from it.
        recycleType = getIntent().getBooleanExtra("RecycleType", false);
        setupActionBar();
        setContentView(R.layout.activity_base_recycle_invest);

        listView = (ListView) findViewById(R.id.lv_base_recycle_invest);
        emptyView = findViewById(R.id.view_recycle_invest_default);

        // Wrapping the inflated footer in a LinearLayout with list layout params gives one row
        // whose visibility can be toggled. It is added before setAdapter, as older Android
        // releases require, and stays hidden until a load-more request starts.
        View footerContentView = inflater.inflate
                (R.layout.view_invest_list_footer, null);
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

        adapter = new RecycleInvestAdapter(BaseRecycleInvestActivity.this,
                investList, recycleType, listView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ListScrollListener());

        // Page 1 is requested only when the network is available. Otherwise a toast is shown and
        // nothing retries, because scroll loading needs nextPage to differ from currentPage.
        checkNetworkAndLoad();
    }

    /**
     * 设置自定义ActionBar
     */
    private boolean setupActionBar() {
        // requestType is assigned before the ActionBar null check, so it is correct even when
        // there is no ActionBar and the method returns false.
        String title = getString(R.string.activity_title_no_recycle);
        requestType = TYPE_NO_RECYCLE;
        if (recycleType) {
            title = getString(R.string.activity_title_have_recycle);
            requestType = TYPE_HAVE_RECYCLE;
        }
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

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A page is requested only when scrolling stops with the last position visible,
            // another page is expected (currentPage != nextPage) and no request is pending.
            // canLoadMore is cleared first so that repeated idle events cannot start a second
            // request before a callback resets it.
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
            // The blocking dialog appears only for page 1; later pages use the footer as their
            // progress indicator. The dialog is closed in the failure callback, in onSuccess on a
            // failed reply, or in handleMessage.
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
        }

        String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
        try {
            // Requests page nextPage of list kind requestType for this user, with the reply
            // delivered to responseHandler; a JSONException is only printed.
            Api.getFinancial(userId, requestType, nextPage, responseHandler);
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
        } else if (!hasNetWork) {
            showToastRes(R.string.toast_no_network);
            return;
        }
    }
}
