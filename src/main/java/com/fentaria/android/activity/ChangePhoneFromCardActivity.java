/*
 * Lets the user replace their phone number by entering their name, ID card number, new phone
 * number and an SMS verification code. Tapping the code button validates the phone and requests a
 * code through Api.getCaptcha. On success it stores the request time in preference and starts a
 * 90-second countdown on the button, and restoreCountdown in onResume recomputes the remaining
 * seconds from that stored time. The confirm button validates all four fields and calls
 * Api.changePhoneFromCardId; on success the new number is saved to preference and the activity
 * finishes. The click handler, the callbacks and the countdown runnable share the flags
 * sendingVcode and countdownRunning, which keep code requests and countdowns from overlapping.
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
import com.fentaria.android.api.ApiModels.NoticeStringResponse;
import com.fentaria.android.api.ApiModels.VerifyCodeResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.StringUtils;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;

/**
 * Modify phone backed on card number
 */
public class ChangePhoneFromCardActivity extends BaseActivity implements View.OnClickListener {

    // save the phone number
    private String phone = "";
    // for countdown
    private String resendTextTemplate = "重发(<font color=\"#ff9b00\">seconds</font>)";
    // for countdown
    private Handler handler;
    /**
     * Seconds left before another code may be requested. It is set to 90 on a fresh code, or to 90
     * minus the elapsed seconds on resume, and the countdown runnable lowers it by one on each
     * tick.
     */
    private int countdownSeconds;
    // true while a countdown ticks, so a resume does not start a second one
    private boolean countdownRunning = false;
    // true after click getting vcode button, false after countdown or vcode fails to send
    private boolean sendingVcode = false;

    private EditText nameEdit;
    private EditText cardIdEdit;
    private EditText phoneEdit;
    private EditText vcodeEdit;
    private Button vcodeButton;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_change_phone_from_cardid);
        // Must follow setContentView, because findViewById only searches the layout inflated
        // there; called earlier, every field would be null.
        bindViews();
    }

    /**
     * Replaces the default action bar with a custom layout that has a red background, a white
     * title and a white back arrow wired to onBackPressed. It returns false and changes nothing
     * when the activity has no action bar; onCreate ignores the result.
     */
    private boolean setupActionBar() {
        boolean ret = false;
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setCustomView(R.layout.common_actionbar_layout);
            actionbar.getCustomView().findViewById(R.id.common_actionbar_root)
                    .setBackgroundColor(getResources().getColor(R.color.actionbar_red));
            TextView title = (TextView) actionbar.getCustomView().findViewById(
                    R.id.actionbar_title);
            title.setTextColor(getResources().getColor(R.color.white));
            title.setText(getString(R.string.activity_title_change_phone));
            ImageView back = (ImageView) actionbar.getCustomView()
                    .findViewById(R.id.actionbar_back);
            back.setImageResource(R.mipmap.ic_back_white);

            actionbar.getCustomView().findViewById(R.id.layout_actionbar_back)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
            ret = true;
        }
        return ret;
    }

    private void bindViews() {
        nameEdit = (EditText) findViewById(R.id.edtv_change_from_carid_name);
        cardIdEdit = (EditText) findViewById(R.id.edtv_change_from_cardid);
        phoneEdit = (EditText) findViewById(R.id.edtv_change_from_cardid_phone);
        vcodeEdit = (EditText) findViewById(R.id.edtv_change_from_carid_vcode);
        vcodeButton = (Button) findViewById(R.id.btn_change_phone_from_cardid_vcode);
        vcodeButton.setOnClickListener(this);
        confirmButton = (Button) findViewById(R.id.btn_change_from_carid_confirm);
        confirmButton.setOnClickListener(this);
        // A third button whose click onClick treats the same as the back key.
        findViewById(R.id.btn_change_from_carid).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Resetting the stored time to -1 makes the next restoreCountdown compute 90 - (now + 1) /
        // 1000, a large negative number, so a new visit starts without a countdown.
        preference.saveLastGetNewVcodeTime(-1L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a countdown continues after the screen returns from the
        // background; startCountdown ignores the call if a countdown is already ticking.
        restoreCountdown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also resets the stored time, as onBackPressed does, so the countdown is not restored in
        // a later instance.
        preference.saveLastGetNewVcodeTime(-1L);
        if (handler != null) {
            // Drops any pending tick so the runnable never updates the button after the activity
            // is gone.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_phone_from_cardid_vcode:
                // Non-blank check first, with its own toast; the mobile-number format check below
                // runs only on a non-blank value and also moves focus back to the field.
                if (!validatePhone()) {
                    return;
                }
                if (!StringUtils.isMobileNumber(phoneEdit.getText().toString())) {
                    showToastRes(R.string.string_mobile_limit);
                    phoneEdit.requestFocus();
                    return;
                }
                try {
                    // The flag blocks duplicate code requests. It is set before the call and
                    // cleared by vcodeCallback when the request fails or is refused, or when the
                    // countdown reaches zero.
                    if (!sendingVcode) {
                        sendingVcode = true;
                        Api.getCaptcha("", phoneEdit.getText().toString(), "24", vcodeCallback);
                    }
                } catch (Exception e) {
                }
                break;

            case R.id.btn_change_from_carid_confirm:
                if (!validateConfirmInput()) {
                    return;
                }
                // Kept in a field so confirmCallback saves the number that was actually sent, even
                // if the user edits the field before the response arrives.
                phone = phoneEdit.getText().toString();
                try {
                    Api.changePhoneFromCardId(CfbbApplication.getInstance().getCurrentUser().getUserId()
                            , nameEdit.getText().toString()
                            , cardIdEdit.getText().toString()
                            , phone
                            , vcodeEdit.getText().toString()
                            , confirmCallback);
                } catch (Exception e) {
                }
                break;
            case R.id.btn_change_from_carid:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Checks name, ID card number, phone and code in that order and stops at the first failure
     * with a toast. A value of only spaces counts as empty because the trimmed text is also
     * checked. The phone's format is not rechecked here, only its presence.
     */
    private boolean validateConfirmInput() {
        boolean ret = false;
        String name = nameEdit.getText().toString();
        if (name.isEmpty() || name.trim().isEmpty()) {
            showToast("请输入姓名");
            return ret;
        }
        String actualCardId = cardIdEdit.getText().toString();
        if (actualCardId.isEmpty() || actualCardId.trim().isEmpty()) {
            showToast("请输入身份证号码");
            return ret;
        }

        if (!validatePhone()) {
            return ret;
        }

        String vcode = vcodeEdit.getText().toString();
        if (vcode.isEmpty() || vcode.trim().isEmpty()) {
            showToast("请输入新手机的验证码");
            return ret;
        }

        ret = true;
        return ret;
    }

    private boolean validatePhone() {
        boolean ret = false;
        String mobile = phoneEdit.getText().toString();
        if (mobile.isEmpty() || mobile.trim().isEmpty()) {
            showToastRes(R.string.string_mobile_is_empty);
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Remaining seconds are 90 minus whole elapsed seconds. Example: a code stored 30 500 ms ago
     * gives 30 500 / 1000 = 30, so the count is 60, the button is disabled and the countdown
     * resumes from 60. A code stored 95 s ago gives -5, and nothing changes.
     */
    private void restoreCountdown() {
        Long lastGetNewVcodeTime = preference.getLastGetNewVcodeTime();
        countdownSeconds = 90 - (int) ((Long
                .valueOf(System.currentTimeMillis()) - lastGetNewVcodeTime) / 1000);
        if (countdownSeconds > 0) {
            vcodeButton.setClickable(false);
            startCountdown();
        }
    }

    /**
     * On a network failure it clears sendingVcode so the button can be used again. A success
     * response starts the countdown, while a refusal clears the flag and shows the server message
     * if there is one.
     */
    private JsonResponseHandler<VerifyCodeResponse> vcodeCallback = new JsonResponseHandler<VerifyCodeResponse>() {

        @Override
        public void onFailure(int status,
                              Header[] headers,
                              Throwable throwable,
                              String responseString,
                              VerifyCodeResponse response) {
            super.onFailure(status, headers, throwable, responseString, response);
            sendingVcode = false;
        }

        @Override
        public void onSuccess(int status,
                              Header[] headers,
                              String responseString,
                              VerifyCodeResponse response) {
            if (response != null && response.isSuccess) {
                // Save the time of getting new vcode
                preference.saveLastGetNewVcodeTime(System.currentTimeMillis());
                countdownSeconds = 90;
                vcodeButton.setClickable(false);
                startCountdown();
            } else {
                sendingVcode = false;
                if (response != null && response.msg != null) {
                    ToastUtils.showToast(response.msg);
                }
            }
        }

        @Override
        protected VerifyCodeResponse parseResponse(String rawJsonData, boolean isFailure)
                throws Throwable {
            // Logs the raw body, then reads the first JSON value in the text as a
            // VerifyCodeResponse.
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(rawJsonData);
            MappingIterator<VerifyCodeResponse> it = objectMapper.readValues(parser,
                    VerifyCodeResponse.class);
            return it.next();
        }

    };

    /**
     * On success it shows a message, stores the new phone and closes the screen. A refusal shows
     * the server message if one is present; onFailure only defers to the base handler.
     */
    private JsonResponseHandler<NoticeStringResponse> confirmCallback = new JsonResponseHandler<NoticeStringResponse>() {

        @Override
        public void onFailure(int status,
                              Header[] headers,
                              Throwable throwable,
                              String responseString,
                              NoticeStringResponse response) {
            super.onFailure(status, headers, throwable, responseString, response);
        }

        @Override
        public void onSuccess(int status,
                              Header[] headers,
                              String responseString,
                              NoticeStringResponse response) {
            if (response != null && response.isSuccess) {
                ToastUtils.showToast("修改手机成功！");
                // Save the phone number
                if (!phone.isEmpty() && !phone.trim().isEmpty()) {
                    preference.saveUserMobile(phone);
                }
                finish();
            } else {
                if (response != null && response.msg != null) {
                    ToastUtils.showToast(response.msg);
                }
            }
        }

        @Override
        protected NoticeStringResponse parseResponse(String rawJsonData, boolean isFailure)
                throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(rawJsonData);
            MappingIterator<NoticeStringResponse> it = objectMapper.readValues(parser,
                    NoticeStringResponse.class);
            return it.next();
        }

    };

    /**
     * Shows the starting count at once, then posts a runnable every 1000 ms. Each run lowers the
     * count and reposts itself while the count is above zero. At zero it clears both flags,
     * re-enables the button and shows the resend text. Example: starting from 90, the first tick
     * after one second shows 89, and the 90th tick resets the button.
     */
    protected void startCountdown() {
        if (countdownRunning) {
            return;
        }
        countdownRunning = true;
        // The template's placeholder word is replaced by the number, which sits inside a colored
        // font tag that Html.fromHtml renders.
        String resendText = resendTextTemplate.replace("seconds",
                countdownSeconds + "");
        vcodeButton.setText(Html.fromHtml(resendText));

        // A new Handler is created for each countdown; onDestroy cancels pending ticks through
        // whichever handler was created last.
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                countdownSeconds--;
                if (countdownSeconds > 0) {
                    String resend = resendTextTemplate.replace("seconds", countdownSeconds
                            + "");
                    vcodeButton.setText(Html.fromHtml(resend));
                    handler.postDelayed(this, 1000);
                } else {
                    sendingVcode = false;
                    countdownRunning = false;
                    vcodeButton.setClickable(true);
                    vcodeButton.setText(R.string.resend);
                }
            }
        };
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);

    }
}
