/*
 * Recharge screen: the user enters an amount and either picks a bound card from a list loaded from
 * the server or, through the list footer, types a card number by hand. Submitting calls the
 * recharge API and keeps the raw reply in lastResponse. Its data string is then handed to
 * PaymentSubmitter, and the payment result comes back to handler as message 1 with a string
 * payload. handler is the single place that refreshes the list, starts the payment and resets the
 * form after a successful payment. manualInputFlag and selectedPosition decide which of the two
 * submit paths is used.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentaria.android.R;
import com.fentaria.android.adapter.BankCardListAdapter;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.BoundBank;
import com.fentaria.android.api.ApiModels.BoundBankListResponse;
import com.fentaria.android.api.ApiModels.PaymentOrder;
import com.fentaria.android.api.ApiModels.PaymentOrderResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.signing.PaymentHelper;
import com.fentaria.android.signing.PaymentSubmitter;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.StringUtils;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.CustomerViewInterface;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BankListActivity extends BaseActivity implements View.OnClickListener {

    private View footerView;
    private Button rechargeButton;
    private EditText amountInput;
    private EditText bankNumInput;
    private LinearLayout inputLayout;
    private ProgressDialog progressDialog;
    private ListView listView;
    private BankCardListAdapter adapter;
    private String userId;
    private int selectedIndex = 0;
    /**
     * -1 means no listed card is chosen. It is set by the footer and after a successful payment,
     * and checked before a recharge with a listed card.
     */
    private int selectedPosition = 0;    //当前选中的银行卡
    private BoundBank selectedCard = null;    //当前选中的银行卡

    private ArrayList<BoundBank> cards = new ArrayList<>();    //我的银行卡列表
    private ArrayList<BoundBank> loadedCards = new ArrayList<>();
    /**
     * True while the typed card number is used instead of a listed card. The footer sets it;
     * tapping a card or a successful payment clears it.
     */
    private boolean manualInputFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();

        setContentView(R.layout.activity_bank_list);
        initViews();
    }

    /**
     * Installs the custom red action bar with the title and a back button and hides its finish
     * button; returns false when there is no action bar.
     */
    private boolean initActionBar() {

        boolean hasAB = false;
        ActionBar ab = getActionBar();
        if (ab != null) {

            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);

            //add specific item
            ab.setCustomView(R.layout.actionbar_layout_finish);
            View parent = ab.getCustomView();
            parent.findViewById(R.id.common_actionbar_root).setBackgroundColor(getResources().getColor(R.color.actionbar_red));
            TextView tv = ((TextView) ab.getCustomView().findViewById(R.id.actionbar_title));
            tv.setTextColor(getResources().getColor(R.color.white));
            tv.setText(R.string.activity_title_recharge_moeny);

            ImageView back = ((ImageView) ab.getCustomView().findViewById(R.id.actionbar_back));
            back.setImageResource(R.mipmap.ic_back_white);

            TextView finish_tv = (TextView) ab.getCustomView().findViewById(R.id.actionbar_finish);
            finish_tv.setVisibility(View.GONE);

            parent.findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            hasAB = true;
        }
        return hasAB;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initViews() {

        amountInput = (EditText) findViewById(R.id.edtv_amount);
        bankNumInput = (EditText) findViewById(R.id.edtv_bank_num);

        // One dialog is reused for every recharge. It is shown when a request is sent and
        // dismissed on failure, on a payment result or on resume.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("请稍后...");
        inputLayout = (LinearLayout) findViewById(R.id.ll_01);
        rechargeButton = (Button)findViewById(R.id.btn_recharge);

        footerView = getLayoutInflater().inflate(R.layout.view_bank_cards_list_footer, null);
        footerView.findViewById(R.id.view_bank_cards_footer).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lv_bank_cards_list);
        listView.addFooterView(footerView);

        adapter = new BankCardListAdapter(this, cards, listView);
        adapter.setSelectedPosition(selectedPosition);
        adapter.setOnSelectBankCardListener(new BankListCardSelectListener());

        listView.setAdapter(adapter);
        rechargeButton.setOnClickListener(this);
    }

    //加载银行卡列表
    private void loadCards() {

        // userId is stored here and later sent with each recharge, so a recharge depends on
        // loadCards having run, which onResume ensures.
        if (NetworkUtil.isNetworkAvailable(this)) {

            userId = CfbbApplication.getInstance().getCurrentUser().getUserId();

            try {
                Api.getBankList(userId, cardListCallback);
            } catch (JSONException e) {
            }
        } else {
            showToast("网络连接失败，请重新检查网络！");
        }
    }

    @Override
    protected void onResume() {
        // Each resume reloads the card list and closes any progress dialog still showing.
        super.onResume();
        loadCards();
        if(progressDialog!= null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.view_bank_cards_footer: //添加银行卡
                // The footer switches to manual entry: the number field appears and the list loses
                // its marked row. The listed-card path is not used again until a card is tapped.
                inputLayout.setVisibility(View.VISIBLE);
                manualInputFlag = true;
                selectedPosition = -1;
                adapter.setSelectedPosition(selectedPosition);
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_recharge: //提交
                String money = amountInput.getText().toString().trim();

                // Only a blank amount is rejected here; its format is not checked.
                if(StringUtils.isBlank(money)){
                    showToast("请填写正确的充值金额!");
                    return;
                }

                if(manualInputFlag) {
                    // A typed number shorter than 14 characters is refused with a toast. Otherwise
                    // the request passes flag 1, empty bank fields and the typed number.
                    if(bankNumInput.getText().toString().length() >= 14 && !TextUtils.isEmpty(bankNumInput.getText().toString())){
                        try {
                            progressDialog.show();
                            Api.userRecharge(userId, "", "1", "", money, bankNumInput.getText().toString(), rechargeCallback);
                        } catch (JSONException e) {
                        }
                    } else{
                        Toast.makeText(BankListActivity.this, "必须填入正确银行卡卡号", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A recharge with a listed card needs a marked row. After the footer or a
                    // successful payment, selectedPosition is -1 and the user must tap a card
                    // again.
                    if(selectedPosition == -1 || cards.size() == 0) {
                        showToast("必须选择一个银行卡！");
                        return;
                    }
                    selectedCard = cards.get(selectedPosition);
                    try {
                        progressDialog.show();
                        // A listed card passes its bankNo and bankCode with flag 0 and an empty
                        // card number, the reverse of the manual path.
                        Api.userRecharge(userId, selectedCard.bankNo, "0", selectedCard.bankCode, money, "", rechargeCallback);
                    } catch (Exception e){
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * Message codes above the value 1 used for the payment result, so the two kinds of message
     * stay apart in handleMessage.
     */
    private static final int MSG_UPDATE_LIST = 10;
    private static final int MSG_SUBMIT_RECHARGE = 11;
    private static final int MSG_RESERVED = 12;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // The value 1 is the code passed to PaymentSubmitter.submit together with handler.
                // The message carries a string that PaymentHelper.parseResult turns into JSON with
                // ret_code, ret_msg and result_pay.
                case 1: {
                    progressDialog.dismiss();
                    JSONObject responseData = PaymentHelper.parseResult((String) msg.obj);

                    String responseCode = responseData.optString("ret_code");
                    String responseMsg = responseData.optString("ret_msg");

                    // Only code 0000 with result_pay SUCCESS clears the form, the marked row and
                    // manual mode; any other result_pay under 0000 shows the message and the code.
                    if ("0000".equals(responseCode)) {    //成功

                        String result = responseData.optString("result_pay");

                        if ("SUCCESS".equalsIgnoreCase(result)) {
                            selectedPosition = -1;
                            adapter.setSelectedPosition(selectedPosition);
                            adapter.notifyDataSetChanged();
                            inputLayout.setVisibility(View.GONE);
                            amountInput.setText("");
                            bankNumInput.setText("");
                            manualInputFlag = false;
                            PaymentHelper.showDialog(BankListActivity.this, "提示", "恭喜你! 支付成功。", android.R.drawable.ic_dialog_alert);
                        } else {
                            PaymentHelper.showDialog(BankListActivity.this, "提示", responseMsg + "，交易状态码:" + responseCode, android.R.drawable.ic_dialog_alert);
                        }

                    } else if ("2008".equals(responseCode)) { //订单处理中
                        // For code 2008 a dialog appears only when result_pay is PROCESSING; any
                        // other result_pay under this code shows nothing.
                        String result = responseData.optString("result_pay");
                        if ("PROCESSING".equalsIgnoreCase(result)) {
                            PaymentHelper.showDialog(BankListActivity.this, "提示", responseData.optString("ret_msg") + "交易状态码：" + responseCode, android.R.drawable.ic_dialog_alert);
                        }

                    } else {
                        // Any other code shows ret_msg followed by the code.
                        PaymentHelper.showDialog(BankListActivity.this, "提示", responseMsg + "，交易状态码:" + responseCode, android.R.drawable.ic_dialog_alert);
                    }

                }
                    break;

                case MSG_UPDATE_LIST:
                    // Refills the same list object the adapter was given rather than replacing it,
                    // so notifyDataSetChanged shows the reloaded cards.
                    cards.clear();
                    cards.addAll(loadedCards);
                    adapter.notifyDataSetChanged();
                    break;

                case MSG_SUBMIT_RECHARGE:
                    String result = null;
                    boolean isSuccess;
                    PaymentSubmitter paymentSubmitter = new PaymentSubmitter();

                    try {
                        // Parses again the raw reply stored by rechargeCallback.parseResponse and
                        // takes its data field as a string. A reply that is not a JSON object
                        // stops here with a toast.
                        JSONObject respObj = new JSONObject(lastResponse);
                        result = respObj.optString("data");
                    } catch (JSONException e) {
                        ToastUtils.showToast("服务器返回参数错误！");
                        break;
                    }

                    // When submit returns false, the dialog is closed and a toast is shown; when
                    // it returns true, the dialog stays until the result message arrives.
                    isSuccess = paymentSubmitter.submit(result, handler, 1, BankListActivity.this, false);

                    if (!isSuccess) {
                        progressDialog.dismiss();
                        ToastUtils.showToast("提交失败！");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private JsonResponseHandler<BoundBankListResponse> cardListCallback = new JsonResponseHandler<BoundBankListResponse>()
    {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, BoundBankListResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, responseString, errorResponse);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, BoundBankListResponse response) {
            if(response != null && response.isSuccess){

                // Keeps the server list until handler copies it into cards. A failed response with
                // a message is shown as a toast, and the list is left as it was.
                loadedCards = response.data;

                handler.sendEmptyMessage(MSG_UPDATE_LIST);

            }else if(response != null && response.msg != null){
                ToastUtils.showToast(response.msg);
            }
        }

        @Override
        protected BoundBankListResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable
        {
            LogUtils.logInfo("parseResponse", rawJsonData);
            try
            {
                // Parses the first BoundBankListResponse from the raw JSON and rethrows any parse
                // error.
                ObjectMapper om = new ObjectMapper();
                JsonFactory jf = new JsonFactory();
                Iterator<BoundBankListResponse> modelsIterator =
                        om.readValues(jf.createParser(rawJsonData), BoundBankListResponse.class);

                BoundBankListResponse response = modelsIterator.next();
                return response;
            }
            catch (Throwable e)
            {
                throw e;
            }
        }
    };

    /**
     * Raw text of the latest recharge reply. It is written before parsing so that
     * MSG_SUBMIT_RECHARGE can read its data field straight from the JSON.
     */
    private String lastResponse = "";

    private JsonResponseHandler<PaymentOrderResponse> rechargeCallback = new JsonResponseHandler<PaymentOrderResponse>()
    {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, PaymentOrderResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, responseString, errorResponse);
            // A failed request closes the progress dialog; nothing else is reported here.
            progressDialog.dismiss();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, PaymentOrderResponse response) {
            // A successful reply starts the payment through handler. A rejected or unparsed reply
            // shows the server message if there is one and closes the dialog.
            if(response != null && response.isSuccess){
                rechargeInfo = response.data;
                handler.sendEmptyMessage(MSG_SUBMIT_RECHARGE);

            }else{
                if(response != null && response.msg != null)
                    ToastUtils.showToast(response.msg);
                if(progressDialog != null)
                    progressDialog.dismiss();
            }
        }

        @Override
        protected PaymentOrderResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable
        {
            LogUtils.logInfo("parseResponse", rawJsonData);
            // Stored before parsing, so lastResponse holds the reply even when parsing throws.
            lastResponse = rawJsonData;
            try
            {
                ObjectMapper om = new ObjectMapper();
                JsonFactory jf = new JsonFactory();
                Iterator<PaymentOrderResponse> modelsIterator =
                        om.readValues(jf.createParser(rawJsonData), PaymentOrderResponse.class);

                PaymentOrderResponse response = modelsIterator.next();
                return response;
            }
            catch (Throwable e)
            {
                throw e;
            }
        }
    };

    private PaymentOrder rechargeInfo;

    public class BankListCardSelectListener implements CustomerViewInterface.OnSelectBankCardListener {

        @Override
        public void OnSelectBankCard(int position) {
            // Tapping a listed card selects it and leaves manual mode, hiding the number field; a
            // position past the end of the list is ignored.
            if(cards.size() > position){
                selectedCard = cards.get(position);
                selectedPosition = position;
                inputLayout.setVisibility(View.GONE);
                manualInputFlag = false;
            }
        }
    }
}
