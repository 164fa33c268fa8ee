/*
 * Drives a password-reset screen: the user enters a name and a phone number, requests a
 * verification code, then submits that code with a new password typed twice. A code request checks
 * the phone number, makes the code button unclickable and calls Api.getCaptcha. On a successful
 * reply, vcodeCallback stores the request time in preference and starts a 90-second countdown on
 * the button, ticked once a second by a Handler. onResume recomputes the remaining seconds from
 * that stored time, and onDestroy cancels pending ticks and stores -1. The confirm button runs
 * validateInput and, if it passes, calls Api.resetPassword; a successful reply closes the
 * activity.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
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
import com.fentaria.android.util.StringUtils;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

import java.util.Iterator;

/**
 * 找回密码.
 */
public class FindPasswordActivity extends BaseActivity
        implements OnClickListener {

    // inputs
    private EditText nameInput;
    private EditText phoneInput;
    private Button vcodeButton;
    private EditText verificationInput;
    private EditText passwordInput;
    private EditText passwordAgainInput;
    private Button confirmButton;
    /**
     * Seconds left before the code button becomes clickable again; set to 90 by vcodeCallback or
     * recomputed in restoreCountdown, and decremented by each tick of startCountdown.
     */
    private int countdownSeconds;
    /**
     * Replaced by a new Handler on every startCountdown call; that call and onDestroy use the old
     * one to drop any tick still pending, so two countdowns never run at once.
     */
    private Handler handler;
    /**
     * The word "seconds" is replaced by the current count, e.g. 42 renders as 重发(42) with the
     * number coloured, through Html.fromHtml.
     */
    private String resendTextTemplate = "重发(<font color=\"#ff9b00\">seconds</font>)";
    int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_find_psw);
        initViews();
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

            // set title
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            title.setText(R.string.activity_title_find_psw);

            // set back button
            ImageView backButton = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
            backButton.setImageResource(R.mipmap.ic_back);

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

        nameInput = (EditText) findViewById(R.id.edtv_find_psw_name);
        phoneInput = (EditText) findViewById(R.id.edtv_find_psw_phone);
        vcodeButton = (Button) findViewById(R.id.btn_find_psw_vcode);
        verificationInput = (EditText) findViewById(R.id.edtv_find_psw_verification);
        passwordInput = (EditText) findViewById(R.id.edtv_find_psw_1);
        passwordAgainInput = (EditText) findViewById(R.id.edtv_find_psw_again);
        confirmButton = (Button) findViewById(R.id.btn_find_psw_confirm);
        confirmButton.setOnClickListener(this);
        vcodeButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Storing -1 makes restoreCountdown compute a large negative count, so the button starts
        // clickable the next time this screen is created.
        preference.saveLastGetVcodeTime(-1L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes a countdown that was still running when the screen was left, using the stored
        // request time instead of the in-memory counter.
        restoreCountdown();
    }

    /**
     * 重置倒数计数.
     */
    private void restoreCountdown() {
        Long lastGetVcodeTime = preference.getLastGetVcodeTime();
        // Integer division drops the milliseconds: a request stored 30,500 ms ago gives 30,500 /
        // 1000 = 30, so 90 - 30 = 60 seconds remain.
        countdownSeconds = 90 - (int) ((Long.valueOf(System.currentTimeMillis()) - lastGetVcodeTime) / 1000);
        // At zero or below nothing is changed, and the button keeps whatever state it already has.
        if (countdownSeconds > 0) {
            vcodeButton.setClickable(false);
            startCountdown();
        }
    }

    /**
     * 开始计时.
     */
    protected void startCountdown() {

        // Shows the starting count at once, because the first tick is posted only after one
        // second.
        String text = resendTextTemplate.replace("seconds", countdownSeconds + "");
        vcodeButton.setText(Html.fromHtml(text));
        // stop a countdown that is still running
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Decrements before drawing, so a countdown from 90 shows 89 after the first
                // second and frees the button on the tick that reaches 0, 90 seconds after the
                // start.
                countdownSeconds--;
                if (countdownSeconds > 0) {
                    String text = resendTextTemplate.replace("seconds", countdownSeconds + "");
                    vcodeButton.setText(Html.fromHtml(text));
                    // Re-posts this same runnable on the current handler while time remains; once
                    // the count hits 0 it stops posting and the button reads as a resend button.
                    handler.postDelayed(this, 1000);
                } else {
                    vcodeButton.setClickable(true);
                    vcodeButton.setText(R.string.resend);
                }
            }
        };
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);
    }

    /**
     * 按钮点击状态.
     *
     * @param isBusy 是否不可点击
     */
    private void setVcodeButtonBusy(boolean isBusy) {
        // Changes only clickability; the button text is set elsewhere, by startCountdown or the
        // tick that ends it.
        vcodeButton.setClickable(!isBusy);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_find_psw_vcode:

                // A code is requested only for a number that StringUtils.isMobileNumber accepts;
                // otherwise a toast is shown and the button stays clickable.
                if (StringUtils.isMobileNumber(phoneInput.getText().toString())) {
                    setVcodeButtonBusy(true);

                    try {
                        Api.getCaptcha("", phoneInput.getText().toString(), "23", vcodeCallback);
                    } catch (Exception e) {
                        // Only a synchronous exception from the call frees the button here.
                        // Otherwise vcodeCallback starts the countdown or, on a refusal or a
                        // failure, frees it.
                        setVcodeButtonBusy(false);
                        e.printStackTrace();
                    }
                } else {
                    showToastRes(R.string.string_mobile_limit);
                }

                break;

            case R.id.btn_find_psw_confirm:

                // The reset request goes out only after every field passes; a JSONException while
                // building it is printed and nothing else happens.
                if (validateInput()) {
                    try {
                        Api.resetPassword(nameInput.getText().toString(),
                                passwordInput.getText().toString()
                                , verificationInput.getText().toString(),
                                phoneInput.getText().toString()
                                , confirmCallback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
        }
    }

    /**
     * 验证输入框.
     *
     * @return 是否验证通过
     */
    private boolean validateInput() {
        // Checks fields in a fixed order (name, phone present, phone format, code, password,
        // password length, repeat, match) and stops at the first failure with a toast and focus on
        // that field. Returns true only when every check passes.
        boolean isValidationPassed = false;

        String nameString = nameInput.getText().toString();
        if (nameString.isEmpty() || nameString.trim().isEmpty()) {
            showToastRes(R.string.string_tips_input_username);
            nameInput.requestFocus();

            return isValidationPassed;
        }
        String phoneString = phoneInput.getText().toString();
        if (phoneString.isEmpty() || phoneString.trim().isEmpty()) {
            showToast("请输入手机号码");
            phoneInput.requestFocus();

            return isValidationPassed;
        }
        if (!StringUtils.isMobileNumber(phoneInput.getText().toString())) {
            showToastRes(R.string.string_mobile_limit);

            phoneInput.requestFocus();

            return isValidationPassed;
        }
        String vcodeString = verificationInput.getText().toString();
        // Only an exactly empty code is rejected; a code of spaces passes here.
        if (vcodeString.equals("")) {
            showToastRes(R.string.string_tips_input_vcode);
            verificationInput.setText("");

            verificationInput.requestFocus();

            return isValidationPassed;
        }
        String passwordString = passwordInput.getText().toString();
        if (passwordString.isEmpty() || passwordString.trim().isEmpty()) {
            showToastRes(R.string.string_tips_input_passwd);
            passwordInput.setText("");
            passwordInput.requestFocus();

            return isValidationPassed;
        }
        // Length is measured after trimming: " abc12 " trims to "abc12", length 5, so it is
        // rejected and the field is cleared.
        if (passwordString.trim().length() < 6) {
            showToast("密码不得小于6位!");
            passwordInput.setText("");
            passwordInput.requestFocus();
            return false;
        }

        String passwordAgainString = passwordAgainInput.getText().toString();
        if (passwordAgainString.isEmpty() || passwordAgainString.trim().isEmpty()) {
            showToastRes(R.string.string_tips_input_passwd_again);
            passwordAgainInput.setText("");
            passwordAgainInput.requestFocus();

            return isValidationPassed;
        }
        // Compared exactly, without trimming: "abc123 " and "abc123" do not match.
        if (!passwordAgainString.equals(passwordString)) {
            showToastRes(R.string.string_tips_passwd_not_same);

            return isValidationPassed;
        }
        isValidationPassed = true;

        return isValidationPassed;
    }


    /**
     * Handles the reset reply: a success flag closes the screen, otherwise the server's msg is
     * toasted when present; network failures are left to the base class.
     */
    private JsonResponseHandler<ApiModels.PlainStringResponse> confirmCallback
            = new JsonResponseHandler<ApiModels.PlainStringResponse>() {
        public void onSuccess(int statusCode, Header[] headers,
                              String rawJsonResponse, ApiModels.PlainStringResponse response) {
            if (response != null && response.isSuccess) {
                finish();
            } else {
                if (response != null && response.msg != null) {
                    ToastUtils.showToast(response.msg);
                }
            }
        }

        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                              String rawJsonData, ApiModels.PlainStringResponse response) {
            super.onFailure(statusCode, headers, throwable, rawJsonData,
                    response);
        }

        // Parses the raw JSON with Jackson and returns the first value read; isFailure is not
        // consulted, so success and failure bodies are parsed the same way.
        protected ApiModels.PlainStringResponse parseResponse(
                String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser jp = factory.createParser(rawJsonData);
            Iterator<ApiModels.PlainStringResponse> it = mapper.readValues(jp, ApiModels.PlainStringResponse.class);
            ApiModels.PlainStringResponse response = it.next();
            return response;
        }
    };

    /**
     * Handles the code-request reply; every path except success makes the button clickable again,
     * so the user can retry.
     */
    private JsonResponseHandler<ApiModels.VerifyCodeResponse> vcodeCallback
            = new JsonResponseHandler<ApiModels.VerifyCodeResponse>() {
        public void onSuccess(int statusCode, Header[] headers,
                              String rawJsonResponse, ApiModels.VerifyCodeResponse response) {
            if (response != null && response.isSuccess) {
                // The stored time is what lets restoreCountdown rebuild the countdown after the
                // screen is paused and resumed.
                preference.saveLastGetVcodeTime(System.currentTimeMillis());
                // A fresh request always restarts the full 90 seconds, whatever count was left
                // before.
                countdownSeconds = 90;
                vcodeButton.setClickable(false);
                startCountdown();
            } else {
                setVcodeButtonBusy(false);
                if (response != null && response.msg != null) {
                    ToastUtils.showToast(response.msg);
                }
            }
        }

        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                              String rawJsonData, ApiModels.VerifyCodeResponse response) {
            super.onFailure(statusCode, headers, throwable, rawJsonData,
                    response);
            // Runs after the base-class failure handling, so the user can request a code again
            // after a network error.
            setVcodeButtonBusy(false);
        }

        // Same Jackson parsing as confirmCallback, but bound to VerifyCodeResponse; only the first
        // JSON value is used.
        protected ApiModels.VerifyCodeResponse parseResponse(
                String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser jp = factory.createParser(rawJsonData);
            Iterator<ApiModels.VerifyCodeResponse> it = mapper.readValues(jp, ApiModels.VerifyCodeResponse.class);
            ApiModels.VerifyCodeResponse response = it.next();
            return response;
        }
    };
}
