/*
 * Drives the withdrawal form: the chosen bank card, the amount that card can withdraw, an amount
 * field, an SMS verification code and the submit button. Each onResume requests the card list and
 * restarts any pending resend countdown. The card callback posts to messageHandler, which selects
 * a card; showSelectedBank then requests that card's withdrawable total, which comes back the same
 * way. Picking another card goes through BankCardsActivity and returns in onActivityResult. The
 * vcodeSending and withdrawSending flags block repeated requests, and the time of the last code
 * request is saved in preferences so the 90-second countdown can be recomputed.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.BankCard;
import com.fentaria.android.api.ApiModels.BankCardListResponse;
import com.fentaria.android.api.ApiModels.StatusStringResponse;
import com.fentaria.android.api.ApiModels.VerifyCodeResponse;
import com.fentaria.android.api.ApiModels.WithdrawLimitResponse;
import com.fentaria.android.api.ApiModels.WithdrawableResponse;
import com.fentaria.android.api.ImageLoader;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.ImageCallBack;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;

public class WithdrawActivity extends BaseActivity implements OnClickListener {
    /**
     * Request code for opening BankCardsActivity; onActivityResult matches it.
     */
    public static final int REQUEST_SELECT_BANK = 0;
    /**
     * Message codes that the card and total callbacks send to messageHandler.
     */
    public static final int MSG_BANK_CARDS_LOADED = 10;
    public static final int MSG_TOTAL_MONEY_LOADED = 11;
    /**
     * Sent to Api.getCaptcha as the string "2" for its type argument.
     */
    private static final int WITHDRAW_VCODE_TYPE = 2;

    private ImageView bankIconView;
    private TextView bankNameView;
    private TextView bankNumberView;
    private TextView cardTypeView;
    private ImageView bankImageView;
    private TextView withdrawWayView;
    private EditText moneyEdit;
    private TextView totalMoneyView;
    private EditText vcodeEdit;
    private Button vcodeButton;
    private Button withdrawButton;
    /**
     * Seconds left before a new code may be requested. It is set to 90 after a successful request
     * or recomputed from the saved request time, and each countdown tick lowers it by one.
     */
    private int countdownSeconds;
    /**
     * HTML template: the word seconds is replaced with countdownSeconds and the result is shown
     * through Html.fromHtml, so the number appears in a coloured font.
     */
    private String countdownFormat = "重发(<font color=\"#ff9b00\">seconds</font>)";
    /**
     * Each startVcodeCountdown replaces it; onDestroy clears its queue so no tick runs after the
     * screen is gone.
     */
    private Handler countdownHandler;
    private ImageLoader imageLoader;
    /**
     * Replaced as a whole by each successful card list response, and handed to BankCardsActivity
     * as an extra.
     */
    private ArrayList<BankCard> bankCards = new ArrayList<BankCard>();
    /**
     * Kept across reloads, so a refreshed list picks the first card only while nothing has been
     * chosen yet.
     */
    private BankCard selectedBank = null;
    /**
     * Position of the chosen card as reported by BankCardsActivity, and sent back to it as
     * curIndex. It stays 0 when the first card is picked automatically.
     */
    private int selectedIndex = 0;
    /**
     * Empty means no card is chosen. showNoBankCard resets it and validateWithdraw refuses to
     * submit while it is empty.
     */
    private String bankId = "";
    /**
     * Written by totalMoneyCallback and shown on MSG_TOTAL_MONEY_LOADED. validateWithdraw parses
     * the shown text, not this field.
     */
    private String totalMoney = "";
    /**
     * Set from maxMoneyCallback's response, which also shows it in a toast.
     */
    private String maxWithdrawMoney = "";

    /**
     * Created while the activity is built, so it runs on the main thread and view updates posted
     * by the network callbacks happen there. A loaded list with no cards returns the form to the
     * add-card state. Otherwise the first card is selected only when none was chosen before, so a
     * card picked earlier is kept and its view is not refreshed here.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BANK_CARDS_LOADED:
                    if (bankCards.size() == 0) {
                        showNoBankCard();
                    } else if (selectedBank == null) {
                        selectedBank = bankCards.get(0);
                        showSelectedBank();
                    }
                    break;
                case MSG_TOTAL_MONEY_LOADED:
                    totalMoneyView.setText(totalMoney);
                    break;
            }
        }
    };


    /**
     * The action bar is set up before setContentView. imageLoader must exist before
     * showSelectedBank first runs, which is after the card list arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_withdraw);
        imageLoader = new ImageLoader();
        initViews();
    }

    /**
     * Same custom action bar as the other screens, titled from a string resource. Returns false
     * and changes nothing when there is no action bar.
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
            actionBar.getCustomView().findViewById(R.id.common_actionbar_root)
                    .setBackgroundColor(getResources().getColor(R.color.actionbar_red));
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            title.setTextColor(getResources().getColor(R.color.white));
            title.setText(R.string.activity_title_withdraw);
            ImageView backImage = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
            backImage.setImageResource(R.mipmap.ic_back_white);

            actionBar.getCustomView().findViewById(R.id.layout_actionbar_back).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
            result = true;
        }

        return result;
    }

    /**
     * Binds the form's views and routes the bank row and both buttons to onClick. The form starts
     * in the no-card state until the card list loaded in onResume arrives.
     */
    private void initViews() {
        findViewById(R.id.layout_withdraw_bank).setOnClickListener(this);
        bankIconView = (ImageView) findViewById(R.id.iv_withdraw_bank_icon);
        bankNameView = (TextView) findViewById(R.id.tv_withdraw_bank_name);
        bankNumberView = (TextView) findViewById(R.id.tv_withdraw_bank_number);
        cardTypeView = (TextView) findViewById(R.id.tv_withdraw_card_type);
        bankImageView = (ImageView) findViewById(R.id.iv_withdraw_bank_img);
        withdrawWayView = (TextView) findViewById(R.id.tv_withdraw_way);
        moneyEdit = (EditText) findViewById(R.id.edtv_withdraw_money);
        totalMoneyView = (TextView) findViewById(R.id.tv_withdraw_total_money);
        vcodeEdit = (EditText) findViewById(R.id.edtv_withdraw_vcode);
        vcodeButton = (Button) findViewById(R.id.btn_withdraw_vcode);
        vcodeButton.setOnClickListener(this);
        withdrawButton = (Button) findViewById(R.id.btn_withdraw);
        withdrawButton.setOnClickListener(this);

        showNoBankCard();
    }

    /**
     * Asks the server how much can be withdrawn to the given card; the answer arrives through
     * totalMoneyCallback. Without a network it only shows a toast. A JSONException while the
     * request is built is only logged, so no total is shown.
     */
    private void loadTotalMoney(String myBankId) {
        if (NetworkUtil.isNetworkAvailable(WithdrawActivity.this)) {
            // Requires a logged-in user, since the current user's id is read with no check.
            String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
            try {
                Api.getCanWithdraw(userId, myBankId, totalMoneyCallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showToast("网络连接失败，请重新检查网络！");
        }
    }

    /**
     * Requests the user's card list, which reaches messageHandler through bankCardsCallback. It
     * runs on every onResume, so a card added on another screen appears when the user returns.
     */
    private void loadBankCards() {
        if (NetworkUtil.isNetworkAvailable(WithdrawActivity.this)) {
            String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
            try {
                Api.getMyBankCard(userId, bankCardsCallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showToast("网络连接失败，请重新检查网络！");
        }
    }

    /**
     * Clearing bankId makes validateWithdraw block any submission. The bank row becomes an
     * add-card prompt with the card type hidden; the shown total is left as it was.
     */
    private void showNoBankCard() {
        bankId = "";
        bankNameView.setText("添加银行卡");
        bankNumberView.setText("您尚未绑定银行卡，请添加");
        cardTypeView.setVisibility(View.GONE);
        bankIconView.setImageResource(R.mipmap.ic_no_bind_bank);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    /**
     * A null selectedBank falls back to the no-card state. Otherwise it first requests the card's
     * withdrawable total, then fills the icon, bankId and the name, tail number and type texts.
     */
    private void showSelectedBank() {
        BankCard bankCard = selectedBank;
        if (bankCard == null) {
            showNoBankCard();
        } else {
            loadTotalMoney(bankCard.myBankId);
            // With no image URL the icon keeps whatever it already showed, such as the no-card
            // icon.
            if (bankCard.bankImageUrl != null && !bankCard.bankImageUrl.isEmpty()) {
                BitmapDrawable drawable = imageLoader.displayImage(bankCard.bankImageUrl,
                        bankIconView, new ImageCallBack() {

                            @Override
                            public void imageLoad(ImageView imageView, BitmapDrawable bitmapDrawable) {
                                if (bitmapDrawable != null) {
                                    imageView.setImageBitmap(bitmapDrawable.getBitmap());
                                }
                            }
                        });
                // A drawable returned at once is shown directly; otherwise a placeholder shows,
                // and the callback above sets the bitmap when it gets one.
                if (drawable != null) {
                    bankIconView.setImageBitmap(drawable.getBitmap());
                } else {
                    bankIconView.setImageResource(R.mipmap.bank_empty);
                }
            }

            // Set after the total request is sent, but both use the same myBankId.
            bankId = bankCard.myBankId;

            bankIconView.setVisibility(View.VISIBLE);
            bankNumberView.setVisibility(View.VISIBLE);
            cardTypeView.setVisibility(View.VISIBLE);
            bankNameView.setText(bankCard.bankName);
            bankNumberView.setText("尾号" + bankCard.tailNum);
            cardTypeView.setText(bankCard.bankType);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saving -1 as the last request time makes restoreVcodeCountdown compute a large negative
     * remainder next time, so a new screen starts with the code button free. Removing all
     * callbacks stops the countdown runnable from touching views after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        preference.saveLastGetVcodeTime(-1L);
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs on first display and again after returning from the card picker or the add-card screen,
     * so the card list and the countdown are refreshed each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadBankCards();
        restoreVcodeCountdown();
    }

    /**
     * The bank row opens the add-card screen when there are no cards. Otherwise it opens the card
     * picker with the list and current index; the picker's result arrives in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_withdraw_bank:
                if (bankCards.size() == 0) {
                    ActivityLauncher.startAddBankCard(WithdrawActivity.this);
                } else {
                    Intent intent = new Intent(WithdrawActivity.this,
                            BankCardsActivity.class);
                    intent.putExtra("BindBankCards", bankCards);
                    intent.putExtra("curIndex", selectedIndex);
                    startActivityForResult(intent, REQUEST_SELECT_BANK);
                    overridePendingTransition(R.anim.push_left_in,
                            R.anim.push_left_out);
                }
                break;
            case R.id.btn_withdraw_vcode:
                // Requires a logged-in user; the code is requested for the current user's mobile
                // number.
                String userMobile = CfbbApplication.getInstance().getCurrentUser().getUserMobile();
                try {
                    // Guards against a second request until a failure, a refusal or the end of the
                    // countdown clears the flag. The button is disabled right after the request is
                    // sent.
                    if (!vcodeSending) {
                        vcodeSending = true;
                        Api.getCaptcha("", userMobile, WITHDRAW_VCODE_TYPE + "", vcodeCallback);
                        vcodeButton.setClickable(false);
                        vcodeButton.setEnabled(false);
                    }
                } catch (Exception e) {
                }
                break;
            case R.id.btn_withdraw:
                // withdrawSending is checked before validation and set only after wealthDeposit
                // returns without throwing, so a JSONException leaves a retry possible.
                // withdrawCallback clears it on refusal or failure; on success the screen finishes
                // instead.
                if (!withdrawSending && validateWithdraw()) {
                    String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
                    try {
                        Api.wealthDeposit(userId, bankId, moneyEdit.getText().toString(), vcodeEdit.getText().toString(), withdrawCallback);
                        withdrawSending = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks run in order: a card is chosen, a withdrawal way is shown, the amount is not blank
     * and parses as a float, the amount is above zero and not above the shown total, and a code is
     * entered. The first failed check shows a toast and returns false. When no total is shown yet,
     * the range check is skipped, including the check that the amount is above zero.
     */
    private boolean validateWithdraw() {
        if (bankId.isEmpty()) {
            showToastRes(R.string.toast_no_withdraw_bank_card);
            return false;
        }
        if (withdrawWayView.getText().toString().isEmpty()) {
            showToast("请选择提现方式");
            return false;
        } else {
            String moneyText = moneyEdit.getText().toString();
            // trim makes an amount made only of spaces count as blank.
            if (moneyText.isEmpty() || moneyText.trim().isEmpty()) {
                showToast("请输入提现金额");
                return false;
            } else {
                float money;
                try {
                    money = Float.parseFloat(moneyText);
                } catch (NumberFormatException e) {
                    showToast("请输入正确的提现金额");
                    return false;
                }
                String totalMoneyText = totalMoneyView.getText().toString();
                if (totalMoneyText != null && !totalMoneyText.isEmpty()) {
                    // the shown total may contain thousands separators
                    if (totalMoneyText.indexOf(",") > 0) {
                        totalMoneyText = totalMoneyText.replaceAll(",", "");
                    }
                    // Example: a shown total of "1,234.50" becomes 1234.5, so 1234.5 passes the
                    // check below and 1234.6 or 0 fails.
                    float totalMoney = Float.parseFloat(totalMoneyText);
                    if (money <= 0 || Float.compare(money, totalMoney) > 0) {
                        showToast("请输入正确的提现金额");
                        return false;
                    }
                }

                if (vcodeEdit.getText().toString().isEmpty()) {
                    showToast("请输入验证码");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * A result is used only when it carries data; resultCode is not checked. When the card extra
     * is missing, getSerializableExtra gives null and showSelectedBank falls back to the no-card
     * state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            switch (requestCode) {
                case REQUEST_SELECT_BANK:
                    selectedIndex = data.getIntExtra("SELECTINDEX", 0);
                    selectedBank = (BankCard) data.getSerializableExtra("SELECTBANKINFO");
                    showSelectedBank();
                    break;

                default:
                    break;
            }
        }
    }

    // resume the resend countdown if a code was requested less than 90 seconds ago
    private void restoreVcodeCountdown() {
        // Example: a code requested 30 seconds ago gives 90 - 30 = 60, so the countdown resumes
        // from 60; one requested 95 seconds ago gives -5 and nothing happens. The integer division
        // drops any partial second.
        long lastGetTime = preference.getLastGetVcodeTime();
        countdownSeconds = 90 - (int) ((Long
                .valueOf(System.currentTimeMillis()) - lastGetTime) / 1000);
        if (countdownSeconds > 0) {
            vcodeButton.setClickable(false);
            startVcodeCountdown();
        }
    }

    /**
     * Shows the current count at once and cancels any earlier handler's queue so two countdowns
     * never tick together, then ticks once a second on a new Handler. Example: starting at 3, the
     * button reads 3, then 2, then 1, and one second later it unlocks and shows the resend label.
     */
    protected void startVcodeCountdown() {
        String countdownText = countdownFormat.replace("seconds", "" + countdownSeconds);
        vcodeButton.setText(Html.fromHtml(countdownText));
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
        countdownHandler = new Handler();
        Runnable countdown = new Runnable() {
            public void run() {
                countdownSeconds--;
                if (countdownSeconds > 0) {
                    String countdownText = countdownFormat.replace("seconds", "" + countdownSeconds);
                    vcodeButton.setText(Html.fromHtml(countdownText));
                    countdownHandler.postDelayed(this, 1000);
                } else {
                    // Besides the failure and refusal callbacks, this is the only place
                    // vcodeSending is cleared.
                    vcodeSending = false;
                    vcodeButton.setClickable(true);
                    vcodeButton.setEnabled(true);
                    vcodeButton.setText(R.string.resend);
                }
            }
        };
        countdownHandler.removeCallbacks(countdown);
        countdownHandler.postDelayed(countdown, 1000);
    }

    /**
     * True from sending a code request until it fails, is refused or the countdown ends.
     */
    private boolean vcodeSending = false;

    /**
     * True from sending a withdrawal until it is refused or fails.
     */
    private boolean withdrawSending = false;

    /**
     * Takes the first top-level JSON value of the body as a BankCardListResponse using Jackson. On
     * success it stores the list and notifies messageHandler. A refusal only shows the server's
     * msg, and a failure goes to the base handler.
     */
    private JsonResponseHandler<BankCardListResponse> bankCardsCallback = new JsonResponseHandler<BankCardListResponse>() {
        @Override
        protected BankCardListResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            return parseBankCardList(rawJsonData, isFailure);
        }

        protected BankCardListResponse parseBankCardList(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper mapper = new ObjectMapper();
            JsonParser jp = new JsonFactory().createParser(rawJsonData);
            Iterator<BankCardListResponse> it = mapper.readValues(jp, BankCardListResponse.class);
            BankCardListResponse result = it.next();
            return result;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, BankCardListResponse data) {
            handleFailure(statusCode, headers, throwable, responseBody, data);
        }

        public void handleFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, BankCardListResponse data) {
            super.onFailure(statusCode, headers, throwable, responseBody, data);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, BankCardListResponse data) {
            handleSuccess(statusCode, headers, responseString, data);
        }

        public void handleSuccess(int statusCode, Header[] headers, String responseString, BankCardListResponse data) {
            if (data != null && data.isSuccess) {
                // The list is stored before the message is sent, so handleMessage reads the new
                // cards.
                bankCards = data.data;
                messageHandler.sendEmptyMessage(MSG_BANK_CARDS_LOADED);
            } else {
                if (data != null && data.msg != null) {
                    ToastUtils.showToast(data.msg);
                }
            }
        }
    };

    /**
     * Parses the body the same way. On success it keeps canWithdraw as text and posts
     * MSG_TOTAL_MONEY_LOADED so the view is updated through messageHandler; a refusal only shows
     * the server's msg.
     */
    private JsonResponseHandler<WithdrawableResponse> totalMoneyCallback = new JsonResponseHandler<WithdrawableResponse>() {
        @Override
        protected WithdrawableResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            return parseWithdrawable(rawJsonData, isFailure);
        }

        protected WithdrawableResponse parseWithdrawable(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper mapper = new ObjectMapper();
            JsonParser jp = new JsonFactory().createParser(rawJsonData);
            Iterator<WithdrawableResponse> it = mapper.readValues(jp, WithdrawableResponse.class);
            WithdrawableResponse result = it.next();
            return result;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, WithdrawableResponse data) {
            handleFailure(statusCode, headers, throwable, responseBody, data);
        }

        public void handleFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, WithdrawableResponse data) {
            super.onFailure(statusCode, headers, throwable, responseBody, data);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, WithdrawableResponse data) {
            handleSuccess(statusCode, headers, responseString, data);
        }

        public void handleSuccess(int statusCode, Header[] headers, String responseString, WithdrawableResponse data) {
            if (data != null && data.isSuccess) {
                totalMoney = data.data.canWithdraw;
                messageHandler.sendEmptyMessage(MSG_TOTAL_MONEY_LOADED);
            } else {
                if (data != null && data.msg != null) {
                    ToastUtils.showToast(data.msg);
                }
            }
        }
    };

    /**
     * On success it shows a toast, opens InvestRecordActivity and finishes this screen, leaving
     * withdrawSending set. A refusal or failure clears the flag so the user can submit again.
     */
    private JsonResponseHandler<StatusStringResponse> withdrawCallback = new JsonResponseHandler<StatusStringResponse>() {
        @Override
        protected StatusStringResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            return parseStatusString(rawJsonData, isFailure);
        }

        protected StatusStringResponse parseStatusString(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper mapper = new ObjectMapper();
            JsonParser jp = new JsonFactory().createParser(rawJsonData);
            Iterator<StatusStringResponse> it = mapper.readValues(jp, StatusStringResponse.class);
            StatusStringResponse result = it.next();
            return result;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, StatusStringResponse data) {
            handleFailure(statusCode, headers, throwable, responseBody, data);
        }

        public void handleFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, StatusStringResponse data) {
            super.onFailure(statusCode, headers, throwable, responseBody, data);
            withdrawSending = false;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, StatusStringResponse data) {
            handleSuccess(statusCode, headers, responseString, data);
        }

        public void handleSuccess(int statusCode, Header[] headers, String responseString, StatusStringResponse data) {
            if (data != null && data.isSuccess) {
                showToast("提现成功");
                Intent intent = new Intent(WithdrawActivity.this, InvestRecordActivity.class);
                startActivity(intent);
                finish();
            } else {
                withdrawSending = false;
                if (data != null && data.msg != null) {
                    ToastUtils.showToast(data.msg);
                }
            }
        }
    };

    /**
     * On success it saves the current time so restoreVcodeCountdown can resume later, then starts
     * a fresh 90-second countdown; vcodeSending stays true until that countdown ends. A refusal or
     * failure clears the flag and re-enables the button.
     */
    private JsonResponseHandler<VerifyCodeResponse> vcodeCallback = new JsonResponseHandler<VerifyCodeResponse>() {
        @Override
        protected VerifyCodeResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            return parseVerifyCode(rawJsonData, isFailure);
        }

        protected VerifyCodeResponse parseVerifyCode(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper mapper = new ObjectMapper();
            JsonParser jp = new JsonFactory().createParser(rawJsonData);
            Iterator<VerifyCodeResponse> it = mapper.readValues(jp, VerifyCodeResponse.class);
            VerifyCodeResponse result = it.next();
            return result;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, VerifyCodeResponse data) {
            handleFailure(statusCode, headers, throwable, responseBody, data);
        }

        public void handleFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, VerifyCodeResponse data) {
            super.onFailure(statusCode, headers, throwable, responseBody, data);
            vcodeSending = false;
            vcodeButton.setClickable(true);
            vcodeButton.setEnabled(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, VerifyCodeResponse data) {
            handleSuccess(statusCode, headers, responseString, data);
        }

        public void handleSuccess(int statusCode, Header[] headers, String responseString, VerifyCodeResponse data) {
            if (data != null && data.isSuccess) {
                preference.saveLastGetVcodeTime(System.currentTimeMillis());
                countdownSeconds = 90;
                vcodeButton.setClickable(false);
                startVcodeCountdown();
            } else {
                vcodeSending = false;
                vcodeButton.setClickable(true);
                vcodeButton.setEnabled(true);
                if (data != null && data.msg != null) {
                    ToastUtils.showToast(data.msg);
                }
            }
        }
    };

    /**
     * Parses the body the same way as the other callbacks. On success it keeps maxWithdrawAmount
     * and shows it in a toast; a refusal shows the server's msg.
     */
    private JsonResponseHandler<WithdrawLimitResponse> maxMoneyCallback = new JsonResponseHandler<WithdrawLimitResponse>() {
        @Override
        protected WithdrawLimitResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            return parseWithdrawLimit(rawJsonData, isFailure);
        }

        protected WithdrawLimitResponse parseWithdrawLimit(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper mapper = new ObjectMapper();
            JsonParser jp = new JsonFactory().createParser(rawJsonData);
            Iterator<WithdrawLimitResponse> it = mapper.readValues(jp, WithdrawLimitResponse.class);
            WithdrawLimitResponse result = it.next();
            return result;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, WithdrawLimitResponse data) {
            handleFailure(statusCode, headers, throwable, responseBody, data);
        }

        public void handleFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, WithdrawLimitResponse data) {
            super.onFailure(statusCode, headers, throwable, responseBody, data);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, WithdrawLimitResponse data) {
            handleSuccess(statusCode, headers, responseString, data);
        }

        public void handleSuccess(int statusCode, Header[] headers, String responseString, WithdrawLimitResponse data) {
            if (data != null && data.isSuccess) {
                maxWithdrawMoney = data.data.maxWithdrawAmount;
                ToastUtils.showToast("该卡最大可提现金额为：" + maxWithdrawMoney);
            } else {
                if (data != null && data.msg != null) {
                    ToastUtils.showToast(data.msg);
                }
            }
        }
    };
}
