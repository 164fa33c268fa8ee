/*
 * Lets a logged-in user change the login password by entering the old password and the new one
 * twice. A tap on confirm checks network access, the current user id and the inputs, then calls
 * Api.modifyPassword with updateCallback. On success the callback clears the stored login, opens
 * the login screen and finishes this activity, so the user signs in again with the new password. A
 * refused request only shows the server's message.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.ExtraStringResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * The activity of changing loginin password from old password
 */
public class ChangePswFromOldActivity extends BaseActivity implements View.OnClickListener {

    private EditText oldPswEdit;
    private EditText newPswEdit;
    private EditText confirmPswEdit;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_change_psw_from_old);
        bindViews();
    }

    /**
     * Same custom action bar as the other account screens, with the change-password title. It
     * returns false and does nothing when there is no action bar.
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
            title.setText(getString(R.string.activity_title_change_psw));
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
        oldPswEdit = (EditText) findViewById(R.id.edtv_change_old_psw);
        newPswEdit = (EditText) findViewById(R.id.edtv_change_new_psw);
        // Holds the repeated new password, which validateInput compares with the new password
        // field.
        confirmPswEdit = (EditText) findViewById(R.id.edtv_change_old_new_pws_2);
        confirmButton = (Button) findViewById(R.id.btn_change_old_confirm);
        confirmButton.setOnClickListener(this);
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
            case R.id.btn_change_old_confirm:
                // The network is checked before the user id and the inputs, so with no connection
                // nothing else is validated.
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    showToast("网络连接失败！");
                    return;
                }
                String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
                // An empty or blank user id means nobody is logged in, and no request is sent.
                if ((userId.isEmpty()) || (userId.trim().isEmpty())) {
                    showToast("请先登录！");
                    return;
                }
                if (!validateInput()) {
                    return;
                }
                try {
                    // Only the old and new passwords are sent; the confirmation copy exists only
                    // for the local equality check in validateInput.
                    Api.modifyPassword(userId
                            , oldPswEdit.getText().toString()
                            , newPswEdit.getText().toString()
                            , updateCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stops at the first failing rule: old password non-blank, new password non-empty,
     * confirmation non-empty, trimmed new password at least 6 characters, and new equal to
     * confirmation. Example: "  abc12  " trims to "abc12", length 5, and is rejected. Equality
     * uses the untrimmed text, so "abcdef" and "abcdef " do not match.
     */
    private boolean validateInput() {

        boolean ret = false;
        String oldPsw = oldPswEdit.getText().toString();
        if (oldPsw.isEmpty() || oldPsw.trim().isEmpty()) {
            ToastUtils.showToast("请输入密码!");
        } else {
            String newPsw = newPswEdit.getText().toString();
            if (newPsw.isEmpty()) {
                ToastUtils.showToast("请输入新密码!");
                newPswEdit.setFocusable(true);
            } else {
                String confirmPsw = confirmPswEdit.getText().toString();
                if (confirmPsw.isEmpty()) {
                    ToastUtils.showToast("请再次输入新密码!");
                    confirmPswEdit.setFocusable(true);
                } else if (newPsw.trim().length() < 6) {
                    showToast("密码不得小于6位！");
                    newPswEdit.setFocusable(true);
                } else if (!newPsw.equals(confirmPsw)) {
                    ToastUtils.showToast("两次新密码输入不一致，请重新输入！");
                } else {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Defers failures to the base handler. On success it logs the user out and sends them to the
     * login screen. A refusal shows the server message if one is present.
     */
    private JsonResponseHandler<ExtraStringResponse> updateCallback = new JsonResponseHandler<ExtraStringResponse>() {

        @Override
        public void onFailure(int statusCode,
                              Header[] headers,
                              Throwable throwable,
                              String responseString,
                              ExtraStringResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, responseString, errorResponse);
        }

        @Override
        public void onSuccess(int statusCode,
                              Header[] headers,
                              String responseString,
                              ExtraStringResponse response) {
            if (response != null && response.isSuccess) {
                ToastUtils.showToast("密码修改成功！");
                // The stored login is cleared before the login screen opens, so the old session is
                // not reused.
                CfbbApplication.getInstance().getCurrentUser().clearLoginInfo();
                ActivityLauncher.startLogin(ChangePswFromOldActivity.this, true);
                ChangePswFromOldActivity.this.finish();
            } else {
                if (response != null && response.msg != null) {
                    ToastUtils.showToast(response.msg);
                }
            }
        }

        // Logs the raw body and reads the first JSON value in it as an ExtraStringResponse.
        @Override
        protected ExtraStringResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(rawJsonData);

            MappingIterator<ExtraStringResponse> it =
                    objectMapper.readValues(parser, ExtraStringResponse.class);
            return it.next();

        }
    };
}
