/*
 * Registers a new account from a name, password, phone number, SMS code and optional referrer. The
 * code button requests a code for the entered phone. On success, the send time is saved in
 * preferences and a 90-second countdown on the button blocks resending. onResume rebuilds that
 * countdown from the saved time, so it survives leaving and returning to the screen. The confirm
 * button runs validateInputs and then sends the registration; a successful response stores the
 * returned user data on the application's current user and closes the screen.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    protected int requestCode = -1;
    /**
     * A new handler is created each time a countdown starts. onDestroy clears its pending
     * callbacks so the ticking runnable stops touching the button once the screen is gone.
     */
    private Handler handler;
    /**
     * Seconds left before another code may be requested. The button becomes clickable again once
     * this reaches zero.
     */
    private int countdown;
    private String pendingText;
    /**
     * Label shown while counting down. The literal word 'seconds' inside the coloured font tag is
     * replaced by the remaining count, so 45 shows as 重发(45) with the number coloured.
     */
    private String resendTemplate = "重发(<font color=\"#ff9b00\">seconds</font>)";
    private Button vcodeButton;
    private Button confirmButton;
    private EditText nameInput, passwordInput, verifyPasswordInput;
    private EditText phoneInput, verificationInput, referrerInput;
    private CheckBox notesCheckBox;
    int retryCount = 0;

    /**
     * 处理注册结果
     */
    private JsonResponseHandler<ApiModels.AuthUserResponse> registerCallback = new JsonResponseHandler<ApiModels.AuthUserResponse>() {
        @Override
        protected ApiModels.AuthUserResponse parseResponse(final String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(rawJsonData);
            // Only the first JSON value is read. An empty body makes next() throw out of
            // parseResponse.
            ApiModels.AuthUserResponse response = objectMapper.readValues(parser, ApiModels.AuthUserResponse.class).next();
            return response;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, String content, ApiModels.AuthUserResponse rsp) {
            super.onFailure(statusCode, headers, e, content, rsp);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String content, ApiModels.AuthUserResponse rsp) {
            // Only a successful response updates the shared current user and finishes the screen.
            // A failure with a message shows it; otherwise the form stays as it was, with no
            // feedback.
            if (rsp != null && rsp.isSuccess) {
                CfbbApplication.getInstance().getCurrentUser().setDataFromHttpResData(rsp.data);
                finish();
            } else if (rsp != null && rsp.msg != null) {
                ToastUtils.showToast(rsp.msg);
            }
        }
    };

    private JsonResponseHandler<ApiModels.VerifyCodeResponse> vcodeCallback = new JsonResponseHandler<ApiModels.VerifyCodeResponse>() {
        @Override
        protected ApiModels.VerifyCodeResponse parseResponse(final String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(rawJsonData);
            ApiModels.VerifyCodeResponse response = objectMapper.readValues(parser, ApiModels.VerifyCodeResponse.class).next();
            return response;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, String content, ApiModels.VerifyCodeResponse rsp) {
            super.onFailure(statusCode, headers, e, content, rsp);
            // Makes the code button clickable again so the user can retry after a failed request.
            setVcodeButtonBusy(false);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String content, ApiModels.VerifyCodeResponse rsp) {
            if (rsp != null && rsp.isSuccess) {
                // The send time is saved before the countdown starts, so restoreCountdown can
                // compute the remaining seconds on a later onResume.
                preference.saveLastGetVcodeTime(System.currentTimeMillis());
                // Starting at 90 means 90 is shown at once, and the first tick one second later
                // shows 89.
                countdown = 90;
                vcodeButton.setClickable(false);
                startCountdown();
            } else {
                // A rejected request frees the button right away and starts no countdown.
                setVcodeButtonBusy(false);
                if (rsp != null && rsp.msg != null) {
                    ToastUtils.showToast(rsp.msg);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_register);
        bindViews();
    }

    private boolean setupActionBar() {
        boolean result = false;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.common_actionbar_layout);

            TextView titleText = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            titleText.setText(R.string.activity_title_register);
            ImageView backArrow = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
            // This bar keeps the layout's default background and title colours and uses the plain
            // back icon rather than the white one.
            backArrow.setImageResource(R.mipmap.ic_back);
            actionBar.getCustomView().findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            result = true;
        }
        return result;
    }

    private void bindViews() {
        nameInput = (EditText) findViewById(R.id.edtv_register_name);
        passwordInput = (EditText) findViewById(R.id.edtv_register_psw);
        verifyPasswordInput = (EditText) findViewById(R.id.edtv_register_verify_psw);
        phoneInput = (EditText) findViewById(R.id.edtv_register_phone);
        vcodeButton = (Button) findViewById(R.id.btn_register_vcode);
        verificationInput = (EditText) findViewById(R.id.edtv_register_verification);
        referrerInput = (EditText) findViewById(R.id.edtv_register_referrer);
        confirmButton = (Button) findViewById(R.id.btn_register_confirm);
        confirmButton.setOnClickListener(this);
        vcodeButton.setOnClickListener(this);
        notesCheckBox = (CheckBox) findViewById(R.id.cb_register_notes);
        // The agreement box starts checked, so that check in validateInputs passes unless the user
        // clears it.
        notesCheckBox.setChecked(true);
        // Tapping the rules text opens the terms screen through onClick.
        findViewById(R.id.tv_str_rules).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving -1 makes a later restoreCountdown compute a large negative countdown, so a fresh
        // screen starts with the button free.
        preference.saveLastGetVcodeTime(-1L);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so the countdown is rebuilt when the screen
        // returns from another activity.
        restoreCountdown();
    }

    private void restoreCountdown() {
        Long lastTime = preference.getLastGetVcodeTime();
        // Remaining seconds are 90 minus the whole seconds since the last send. For example, a
        // code sent 30.7 s ago gives 90 - 30 = 60. A send 90 s or more ago gives zero or less, so
        // no countdown starts and the button keeps its current state.
        countdown = 90 - (int) ((System.currentTimeMillis() - lastTime) / 1000);
        if (countdown > 0) {
            vcodeButton.setClickable(false);
            startCountdown();
        }
    }

    protected void startCountdown() {
        // The current value is shown at once; the runnable decrements before each later update.
        String msg = resendTemplate.replace("seconds", "" + countdown);
        vcodeButton.setText(Html.fromHtml(msg));

        // Pending ticks from an earlier countdown are dropped first. This way, restarting from
        // onResume or a new send never leaves two runnables decrementing the same counter.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                countdown -= 1;
                if (countdown > 0) {
                    String msg = resendTemplate.replace("seconds", "" + countdown);
                    vcodeButton.setText(Html.fromHtml(msg));
                    // The runnable reposts itself every second while time remains. At zero it
                    // stops reposting and restores a clickable resend label.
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

    private void setVcodeButtonBusy(boolean isBusy) {
        // Only clickability changes. The label and the button's enabled look stay the same.
        vcodeButton.setClickable(!isBusy);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register_vcode:
                // A request goes out only for a valid mobile number. The button then stays
                // unclickable until vcodeCallback either starts the countdown or frees it.
                if (StringUtils.isMobileNumber(phoneInput.getText().toString())) {
                    try {
                        Api.getCaptcha("", phoneInput.getText().toString(), "1", vcodeCallback);
                    } catch (Exception e) {
                    }
                    setVcodeButtonBusy(true);
                } else {
                    showToastRes(R.string.string_mobile_limit);
                }
                break;
            case R.id.tv_str_rules:
                startActivity(new Intent(this, ServiceTermsActivity.class));
                // The slide animation is set right after startActivity so it applies to this
                // transition.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.btn_register_confirm:
                if (validateInputs()) {
                    try {
                        // The referrer is sent as typed, even when empty. Only the fields checked
                        // in validateInputs are required.
                        Api.register(nameInput.getText().toString(), passwordInput.getText().toString(), phoneInput.getText()
                                .toString(), verificationInput.getText().toString(), referrerInput.getText().toString(),
                                registerCallback);
                    } catch (Exception e) {
                        // Only exceptions thrown while starting the request land here. Server
                        // rejections arrive in registerCallback instead.
                        ToastUtils.showToastRes(R.string.string_fail_register);
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Checks the fields from top to bottom and stops at the first problem, showing one toast and
     * usually focusing that field. Returns true only when every check passes.
     */
    private boolean validateInputs() {
        boolean result = false;
        String name = nameInput.getText().toString();
        // A name made only of spaces counts as missing.
        if (!name.isEmpty() && !name.trim().isEmpty()) {
            if (passwordInput.getText().toString().equals("")) {
                showToastRes(R.string.string_tips_input_passwd);
                passwordInput.requestFocus();
            } else if (passwordInput.getText().toString().trim().length() < 6) {
                showToast("密码不得小于6位！");
                passwordInput.requestFocus();
            } else if (verifyPasswordInput.getText().toString().equals("")) {
                showToastRes(R.string.string_tips_input_passwd_again);
                verifyPasswordInput.requestFocus();
            } else if (!verifyPasswordInput.getText().toString().equals(passwordInput.getText().toString())) {
                showToastRes(R.string.string_tips_passwd_not_same);
                verifyPasswordInput.requestFocus();
            } else if (!StringUtils.isMobileNumber(phoneInput.getText().toString())) {
                showToastRes(R.string.string_mobile_limit);
                phoneInput.requestFocus();
            } else if (verificationInput.getText().toString().equals("")) {
                showToastRes(R.string.string_tips_input_vcode);
                verificationInput.requestFocus();
            } else if (!notesCheckBox.isChecked()) {
                showToastRes(R.string.toast_read_agreement);
            } else {
                result = true;
            }
        } else {
            showToastRes(R.string.string_tips_input_username);
        }
        return result;
    }
}
