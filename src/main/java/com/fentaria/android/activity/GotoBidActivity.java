/*
 * Places a bid on an investment whose id arrives as the "INVEST_ID" intent extra. onCreate builds
 * the action bar and views, then loads the current user's balance through Api.getUserBalance;
 * balanceCallback stores it in balance, and validateAmount rejects every bid until it is set. On
 * confirm, onClick checks the network, the login and the id, validates the amount against the
 * balance, disables the button and calls Api.gotoBid. bidCallback re-enables the button and, on
 * success, posts MSG_BID_SUCCESS to messageHandler, which shows a toast and finishes the activity.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

import java.util.Iterator;

/**
 * 投标.
 */
public class GotoBidActivity extends BaseActivity
        implements OnClickListener {

    /**
     * Message code handled by messageHandler; bidCallback posts it after a successful bid.
     */
    private static final int MSG_BID_SUCCESS = 10;
    private Button confirmButton;
    private EditText amountInput;
    private String investId;
    /**
     * Balance text exactly as the server returned it; it stays null until balanceCallback succeeds
     * and is compared as a float in validateAmount.
     */
    private String balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_goto_bid);

        // Read once at creation; onClick checks it before each bid.
        investId = getIntent().getStringExtra("INVEST_ID");

        initViews();
        // The balance is requested only here; if the request fails or is refused, balance stays
        // null and every bid attempt stops at the balance check.
        loadBalance();
    }

    /**
     * 初始化actionbar.
     */
    private boolean initActionBar() {
        // Returns true only when the window has an action bar; onCreate ignores the result.
        boolean isActionbarShow = false;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.common_actionbar_layout);
            // 设置背景
            actionBar.getCustomView().findViewById(
                    R.id.common_actionbar_root).setBackgroundColor(
                    getResources().getColor(R.color.actionbar_red));

            // set title
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            title.setTextColor(getResources().getColor(R.color.white));
            title.setText(getString(R.string.activity_title_goto_bid));

            // set back button
            ImageView backButton = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
            backButton.setImageResource(R.mipmap.ic_back_white);

            actionBar.getCustomView().findViewById(R.id.layout_actionbar_back)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });

            isActionbarShow = true;
        }

        return isActionbarShow;
    }

    /**
     * 控件初始化.
     */
    private void initViews() {

        amountInput = (EditText) findViewById(R.id.edtv_goto_bid_input_money);
        confirmButton = (Button) findViewById(R.id.btn_goto_bid_confirm);
        confirmButton.setOnClickListener(this);
    }

    /**
     * 加载余额信息
     */
    private void loadBalance() {
        // 检查网络
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showToast("网络连接失败！");

            return;
        }
        // A blank user id counts as not logged in, and no request is sent.
        String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
        if (userId.isEmpty() || userId.trim().isEmpty()) {
            showToast("请先登录！");

            return;
        }
        try {
            // A JSONException while building the request is only printed, and balance stays unset.
            Api.getUserBalance(userId, balanceCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_goto_bid_confirm:
                // 检查网络
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    showToast("网络连接失败！");

                    return;
                }
                // Network and login are checked again on each tap, because either may have changed
                // since the balance was loaded.
                String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
                if (userId.isEmpty() || userId.trim().isEmpty()) {
                    showToast("请先登录！");

                    return;
                } else {
                    if (investId.isEmpty()) {
                        showToast("无效的产品ID!");

                        return;
                    }
                    if (validateAmount()) {
                        // Disabled so a second tap cannot send a duplicate bid while one is in
                        // flight; bidCallback or the catch below enables it again.
                        confirmButton.setEnabled(false);
                        try {
                            Api.gotoBid(userId, investId, amountInput.getText().toString(), bidCallback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            confirmButton.setEnabled(true);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 验证金额.
     */
    private boolean validateAmount() {
        // Rejects a blank amount, a missing balance, a value that does not parse as a float (on
        // either side) and an amount above the balance. For example, "100.5" against "100"
        // compares greater and is rejected, "100" against "100.00" compares equal and passes, and
        // "abc" hits the NumberFormatException toast.
        boolean isValidationPassed = false;

        String moneyString = amountInput.getText().toString();
        if (moneyString.isEmpty() || moneyString.trim().isEmpty()) {
            ToastUtils.showToast("请输入投标金额!");

            return isValidationPassed;
        }
        if (balance == null || balance.isEmpty()) {
            ToastUtils.showToast("余额获取失败!");

            return isValidationPassed;
        }
        // 比较金额
        int compareResult;
        try {
            compareResult = Float.compare(Float.parseFloat(moneyString), Float.parseFloat(balance));
        } catch (NumberFormatException e) {
            ToastUtils.showToast("请输入正确的投标金额!");

            return isValidationPassed;
        }
        // Only an amount strictly greater than the balance is rejected; an amount equal to it
        // passes.
        if (compareResult > 0) {
            ToastUtils.showToast("投标金额超出余额，请重新输入！");

            return isValidationPassed;
        }

        isValidationPassed = true;

        return isValidationPassed;
    }


    /**
     * Handles the balance reply: success stores data.userBalance into balance, otherwise the
     * server's msg is toasted when present.
     */
    private JsonResponseHandler<ApiModels.BalanceResponse> balanceCallback
            = new JsonResponseHandler<ApiModels.BalanceResponse>() {
        public void onSuccess(int statusCode, Header[] headers,
                              String rawJsonResponse, ApiModels.BalanceResponse response) {
            if (response != null && response.isSuccess) {
                balance = response.data.userBalance;
            } else {
                if (response != null && response.msg != null) {
                    ToastUtils.showToast(response.msg);
                }
            }
        }

        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                              String rawJsonData, ApiModels.BalanceResponse response) {
            super.onFailure(statusCode, headers, throwable, rawJsonData,
                    response);
        }

        // Parses the raw JSON with Jackson and returns the first value read, regardless of
        // isFailure.
        protected ApiModels.BalanceResponse parseResponse(
                String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser jp = factory.createParser(rawJsonData);
            Iterator<ApiModels.BalanceResponse> it = mapper.readValues(jp, ApiModels.BalanceResponse.class);
            ApiModels.BalanceResponse response = it.next();
            return response;
        }
    };

    private JsonResponseHandler<ApiModels.OperationResponse> bidCallback
            = new JsonResponseHandler<ApiModels.OperationResponse>() {
        public void onSuccess(int statusCode, Header[] headers,
                              String rawJsonResponse, ApiModels.OperationResponse response) {
            // Re-enabled before the flag is checked, so the user can try again after a refused bid
            // as well as after an accepted one.
            confirmButton.setEnabled(true);
            if (response != null && response.isSuccess) {
                // Success is handed to messageHandler instead of being acted on here; the toast
                // and finish run when that message is processed.
                messageHandler.sendEmptyMessage(MSG_BID_SUCCESS);
            } else {
                if (response != null && response.msg != null) {
                    ToastUtils.showToast(response.msg);
                }
            }
        }

        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                              String rawJsonData, ApiModels.OperationResponse response) {
            super.onFailure(statusCode, headers, throwable, rawJsonData,
                    response);
            // Runs after the base-class failure handling, so a network error does not leave the
            // button disabled.
            confirmButton.setEnabled(true);
        }

        protected ApiModels.OperationResponse parseResponse(
                String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser jp = factory.createParser(rawJsonData);
            Iterator<ApiModels.OperationResponse> it = mapper.readValues(jp, ApiModels.OperationResponse.class);
            ApiModels.OperationResponse response = it.next();
            return response;
        }
    };

    /**
     * Created while the activity is being constructed, so this Handler is bound to that thread's
     * looper. It acts only on MSG_BID_SUCCESS, by toasting and closing the screen.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BID_SUCCESS:
                    showToast("投标成功！");
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
