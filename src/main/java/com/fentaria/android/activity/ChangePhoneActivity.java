/*
 * Lets the user move the account to a new mobile number: the old number is prefilled, each number
 * requests its own verification code, and confirm sends both numbers and both codes to the server.
 * A code that is accepted starts a 90-second countdown on its button, and the send time is saved
 * in preferences so onResume can pick up the remaining seconds. The sending flags block repeat
 * requests until a request fails, is refused, or its countdown runs out. onDestroy clears the
 * saved times and pending ticks, and a successful change stores the new number and closes the
 * screen.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.AppUtil;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.StringUtils;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;

public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener{

    private EditText oldPhoneEdit;
    private EditText oldVcodeEdit;
    private EditText newPhoneEdit;
    private EditText newVcodeEdit;
    private Button oldPhoneVcodeButton;
    private Button newPhoneVcodeButton;
    private Button confirmButton;
    private String newPhone = "";
    /**
     * Seconds left before that button may request again; set to 90 after an accepted send or
     * recomputed from the saved send time on resume.
     */
    private int oldCountdown;
    private int newCountdown;
    /**
     * The word seconds is a placeholder that is replaced with the remaining count and rendered
     * through Html.fromHtml so the number is coloured; a count of 45 puts 45 inside the font tag.
     */
    private String resendTemplate = "重发(<font color=\"#ff9b00\">" + "seconds" + "</font>)";
    /**
     * Set when a code request goes out and cleared only on failure, on refusal, or when the
     * countdown reaches zero; while it is set, onClick sends nothing for that number.
     */
    private boolean oldVcodeSending = false;
    private boolean newVcodeSending = false;
    /**
     * Stop startOldCountdown and startNewCountdown from starting a second tick chain, which would
     * decrement that countdown twice per second.
     */
    private boolean oldCountdownRunning = false;
    private boolean newCountdownRunning = false;
    /**
     * Kept so onDestroy can drop pending ticks; a fresh Handler is assigned each time a countdown
     * starts.
     */
    private Handler oldCountdownHandler;
    private Handler newCountdownHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_change_phone);
        // Must follow setContentView, because it looks its views up in the inflated layout.
        initViews();
    }

    /**
     * Swaps the standard title for the shared custom bar, colours it red with a white title, and
     * routes the back arrow through onBackPressed; returns false when the activity has no action
     * bar.
     */
    private boolean setupActionBar(){
        boolean res = false;
        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);

            //标题样式
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.common_actionbar_layout);
            actionBar.getCustomView().findViewById(R.id.common_actionbar_root).setBackgroundColor(getResources().getColor(R.color.actionbar_red));
            TextView actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            actionBarTitle.setTextColor(getResources().getColor(R.color.white));
            actionBarTitle.setText(getString(R.string.activity_title_change_phone));
            ImageView backImage=(ImageView)actionBar.getCustomView().findViewById(R.id.actionbar_back);
            backImage.setImageResource(R.mipmap.ic_back_white);
            actionBar.getCustomView().findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            res = true;
        }
        return res;
    }

    private void initViews(){
        oldPhoneEdit = (EditText)findViewById(R.id.edtv_change_old_phone_psw);
        oldPhoneEdit.setText(CfbbApplication.getInstance().getCurrentUser().getUserMobile());
        oldVcodeEdit = (EditText)findViewById(R.id.edtv_change_old_psw);
        oldPhoneVcodeButton = (Button)findViewById(R.id.btn_change_old_phone_vcode);
        oldPhoneVcodeButton.setOnClickListener(this);
        newPhoneEdit = (EditText)findViewById(R.id.edtv_change_phone_psw);
        newVcodeEdit = (EditText)findViewById(R.id.edtv_change_phone_vcode);
        newPhoneVcodeButton = (Button)findViewById(R.id.btn_change_phone_vcode);
        newPhoneVcodeButton.setOnClickListener(this);
        confirmButton = (Button)findViewById(R.id.btn_change_phone_confirm);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.btn_change_phone_not_use).setOnClickListener(this);

        AppUtil.initEditText(oldVcodeEdit,this);
        // The old number is already prefilled, so focus goes straight to its code field.
        oldVcodeEdit.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving -1 as the send time makes a later restore compute a remaining count far below
        // zero, so the next visit begins without a countdown.
        preference.saveLastGetVcodeTime(-1);
        preference.saveLastGetNewVcodeTime(-1);
        if (oldCountdownHandler != null) {
            // Passing null removes every pending tick, so no runnable touches the buttons after
            // the activity is gone.
            oldCountdownHandler.removeCallbacksAndMessages(null);
        }
        if (newCountdownHandler != null) {
            newCountdownHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, rebuilding any countdown that is still within its 90
        // seconds.
        restoreOldCountdown();
        restoreNewCountdown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_change_old_phone_vcode:
                // Checks run in the order empty, mobile format, then the sending flag; a press
                // during a pending request or a running countdown sends nothing.
                String phone = oldPhoneEdit.getText().toString();
                if(checkPhoneNotEmpty(true)){
                    if(!StringUtils.isMobileNumber(phone)){
                        showToastRes(R.string.string_mobile_limit);
                        oldPhoneEdit.requestFocus();
                        return;
                    }

                    try {
                        if(!oldVcodeSending){
                            oldVcodeSending = true;
                            Api.getCaptcha("", oldPhoneEdit.getText().toString(), "21", oldVcodeCallback);
                        }
                    }catch(Exception e){}
                }
                break;
            case R.id.btn_change_phone_vcode:
                // Same checks as the old-number button, applied to the new-number field and its
                // own sending flag.
                if(checkPhoneNotEmpty(false)){
                    if(!StringUtils.isMobileNumber(newPhoneEdit.getText().toString())){
                        showToastRes(R.string.string_mobile_limit);
                        newPhoneEdit.requestFocus();
                        return;
                    }

                    try {
                        if(!newVcodeSending){
                            newVcodeSending = true;
                            Api.getCaptcha("", newPhoneEdit.getText().toString(), "24", newVcodeCallback);
                        }
                    }catch(Exception e){}
                }
                break;
            case R.id.btn_change_phone_confirm:
                if(validateInputs()){
                    // Captured before the request so the success callback saves exactly the number
                    // that was submitted.
                    newPhone = newPhoneEdit.getText().toString();
                    try {
                        Api.modifyPhone(CfbbApplication.getInstance().getCurrentUser().getUserId(), oldPhoneEdit.getText().toString(), oldVcodeEdit.getText().toString(), newPhoneEdit.getText().toString(), newVcodeEdit.getText().toString(), changePhoneCallback);
                    }catch(Exception e){}
                }
                break;
            case R.id.btn_change_phone_not_use:
                // Both saved send times are cleared before leaving for the alternative flow, so
                // coming back shows no countdown.
                preference.saveLastGetVcodeTime(-1);
                preference.saveLastGetNewVcodeTime(-1);
                ActivityLauncher.startChangePhoneFromCard(this);
                break;
        }
    }

    /**
     * Checks the new number, the old code, the old number and then the new code, stopping at the
     * first one that is empty or whitespace-only with a toast; only emptiness is tested here.
     */
    private boolean validateInputs(){
        boolean res = false;

        if(checkPhoneNotEmpty(false)){
            String vcode = oldVcodeEdit.getText().toString();
            if(vcode.isEmpty() || vcode.trim().isEmpty()){
                showToast("请输入旧手机的验证码");
                return false;
            }

            if(checkPhoneNotEmpty(true)){
                vcode = newVcodeEdit.getText().toString();
                if(vcode.isEmpty() || vcode.trim().isEmpty()){
                    showToast("请输入新手机的验证码");
                    return false;
                }

                res = true;
            }
        }
        return res;
    }

    /**
     * Shows the shared empty-number toast and returns false when the chosen field is empty or
     * holds only whitespace.
     */
    private boolean checkPhoneNotEmpty(boolean isOldPhone){
        String phone;
        if(isOldPhone){
            phone = oldPhoneEdit.getText().toString();
        }else{
            phone = newPhoneEdit.getText().toString();
        }
        if(phone.isEmpty() || phone.trim().isEmpty()){
            showToastRes(R.string.string_mobile_is_empty);
            return false;
        }
        return true;
    }

    //重新进入页面恢复
    private void restoreNewCountdown(){
        Long lastSendTime = preference.getLastGetNewVcodeTime();
        // Remaining seconds are 90 minus the whole seconds since the saved send; a code sent 30.5
        // s ago gives 90 - 30 = 60, and the countdown resumes from 60. A result of zero or less
        // leaves the button untouched.
        newCountdown = 90 - (int)((Long.valueOf(System.currentTimeMillis()) - lastSendTime) / 1000);
        if(newCountdown <= 0){
            return;
        }
        newPhoneVcodeButton.setClickable(false);
        newPhoneVcodeButton.setEnabled(false);
        startNewCountdown();
    }

    /**
     * Shows the current count at once, then posts one tick every 1000 ms; each tick decrements and
     * redraws, and the tick that reaches zero clears the sending and running flags, re-enables the
     * button and shows the resend label. Starting from 3, the button reads 3, 2, 1 and then resend
     * after about three seconds.
     */
    protected void startNewCountdown(){
        if(newCountdownRunning){
            return;
        }
        newCountdownRunning = true;
        String countdownText = resendTemplate.replace("seconds", "" + newCountdown);
        newPhoneVcodeButton.setText(Html.fromHtml(countdownText));
        // Because the running flag allows only one chain at a time, this field always refers to
        // the handler carrying the live chain.
        newCountdownHandler = new Handler();
        Runnable countdownTask = new Runnable() {
            public void run() {
                newCountdown--;
                if(newCountdown > 0){
                    String countdownText = resendTemplate.replace("seconds", "" + newCountdown);
                    newPhoneVcodeButton.setText(Html.fromHtml(countdownText));
                    newCountdownHandler.postDelayed(this, 1000);
                }else{
                    newVcodeSending = false;
                    newCountdownRunning = false;
                    newPhoneVcodeButton.setEnabled(true);
                    newPhoneVcodeButton.setClickable(true);
                    newPhoneVcodeButton.setText(R.string.resend);
                }
            }
        };
        newCountdownHandler.removeCallbacks(countdownTask);
        newCountdownHandler.postDelayed(countdownTask, 1000);
    }

    //重新进入页面恢复
    private void restoreOldCountdown(){
        Long lastSendTime = preference.getLastGetVcodeTime();
        // Same arithmetic as restoreNewCountdown, using the time saved for the old number.
        oldCountdown = 90 - (int)((Long.valueOf(System.currentTimeMillis()) - lastSendTime) / 1000);
        if(oldCountdown <= 0){
            return;
        }
        oldPhoneVcodeButton.setClickable(false);
        startOldCountdown();
    }

    /**
     * Same tick chain as startNewCountdown, driven by oldCountdown and the old-number button.
     */
    protected void startOldCountdown(){
        if(oldCountdownRunning){
            return;
        }
        oldCountdownRunning = true;
        String countdownText = resendTemplate.replace("seconds", "" + oldCountdown);
        oldPhoneVcodeButton.setText(Html.fromHtml(countdownText));
        oldCountdownHandler = new Handler();
        Runnable countdownTask = new Runnable() {
            public void run() {
                oldCountdown--;
                if(oldCountdown > 0){
                    String countdownText = resendTemplate.replace("seconds", "" + oldCountdown);
                    oldPhoneVcodeButton.setText(Html.fromHtml(countdownText));
                    oldCountdownHandler.postDelayed(this, 1000);
                }else{
                    oldVcodeSending = false;
                    oldCountdownRunning = false;
                    oldPhoneVcodeButton.setClickable(true);
                    oldPhoneVcodeButton.setEnabled(true);
                    oldPhoneVcodeButton.setText(R.string.resend);
                }
            }
        };
        oldCountdownHandler.removeCallbacks(countdownTask);
        oldCountdownHandler.postDelayed(countdownTask, 1000);
    }

    //Api异步调用修改手机
    private JsonResponseHandler<ApiModels.NoticeStringResponse> changePhoneCallback = new JsonResponseHandler<ApiModels.NoticeStringResponse>(){
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, ApiModels.NoticeStringResponse responseObject) {
            super.onFailure(statusCode, headers, throwable, responseString, responseObject);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, ApiModels.NoticeStringResponse responseObject) {
            if(responseObject != null && responseObject.isSuccess){
                ToastUtils.showToast("修改手机成功！");
                if(!newPhone.isEmpty() && !newPhone.trim().isEmpty()){
                    preference.saveUserMobile(newPhone);
                }
                finish();
            }else{
                if(responseObject != null && responseObject.msg != null){
                    ToastUtils.showToast(responseObject.msg);
                }
            }
        }

        @Override
        protected ApiModels.NoticeStringResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            MappingIterator<ApiModels.NoticeStringResponse> iterator = new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), ApiModels.NoticeStringResponse.class);
            return iterator.next();
        }
    };

    //Api异步调用获取旧手机验证码
    private JsonResponseHandler<ApiModels.VerifyCodeResponse> oldVcodeCallback = new JsonResponseHandler<ApiModels.VerifyCodeResponse>(){
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, ApiModels.VerifyCodeResponse responseObject) {
            super.onFailure(statusCode, headers, throwable, responseString, responseObject);
            // Clearing the flag lets the next press send a fresh request.
            oldVcodeSending = false;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, ApiModels.VerifyCodeResponse responseObject) {
            if(responseObject != null && responseObject.isSuccess){
                // The send time is saved before the countdown starts, so onResume can rebuild the
                // countdown if the user leaves and returns.
                preference.saveLastGetVcodeTime(System.currentTimeMillis());
                oldCountdown = 90;
                oldPhoneVcodeButton.setClickable(false);
                oldPhoneVcodeButton.setEnabled(false);
                startOldCountdown();
            }else{
                // A refused request unlocks the button at once, since no countdown was started.
                oldVcodeSending = false;
                if(responseObject != null && responseObject.msg != null){
                    ToastUtils.showToast(responseObject.msg);
                }
            }
        }

        @Override
        protected ApiModels.VerifyCodeResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            MappingIterator<ApiModels.VerifyCodeResponse> iterator = new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), ApiModels.VerifyCodeResponse.class);
            return iterator.next();
        }
    };

    //Api异步调用获取新手机验证码
    private JsonResponseHandler<ApiModels.VerifyCodeResponse> newVcodeCallback = new JsonResponseHandler<ApiModels.VerifyCodeResponse>(){
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, ApiModels.VerifyCodeResponse responseObject) {
            super.onFailure(statusCode, headers, throwable, responseString, responseObject);
            // Clearing the flag lets the next press retry the new-number request.
            newVcodeSending = false;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, ApiModels.VerifyCodeResponse responseObject) {
            if(responseObject != null && responseObject.isSuccess){
                // Mirrors the old-number success path, using the new number's saved time and
                // countdown.
                preference.saveLastGetNewVcodeTime(System.currentTimeMillis());
                newCountdown = 90;
                newPhoneVcodeButton.setClickable(false);
                startNewCountdown();
            }else{
                newVcodeSending = false;
                if(responseObject != null && responseObject.msg != null){
                    ToastUtils.showToast(responseObject.msg);
                }
            }
        }

        @Override
        protected ApiModels.VerifyCodeResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            // Same single-value parse as the change-phone callback.
            LogUtils.logInfo("parseResponse", rawJsonData);
            MappingIterator<ApiModels.VerifyCodeResponse> iterator = new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), ApiModels.VerifyCodeResponse.class);
            return iterator.next();
        }
    };
}
