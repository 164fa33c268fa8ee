/*
 * Lets the current user submit a real name and ID number for verification, or, if the user is
 * already verified, shows the stored values masked with input disabled. onCreate finds the views,
 * then checks status: an unverified user gets editable fields, while a verified one triggers
 * Api.getRealname. infoHandler stores that reply in certificationInfo before posting
 * MSG_DATA_LOADED, so uiHandler can fill the fields. Tapping confirm validates the input,
 * remembers the typed name in submittedName and sends it with the ID number; submitHandler saves
 * that name to preferences and closes the screen when the server accepts it.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.fentaria.android.util.StringUtils;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * 实名认证
 */
public class CertificationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 姓名输入
     */
    private EditText nameInput;

    /**
     * 身份证号输入
     */
    private EditText numberInput;

    /**
     * 证件类型
     */
    private TextView typeText;

    /**
     * 确认按钮
     */
    private Button confirmButton;

    /**
     * 最新提交的用户名称
     */
    private String submittedName = "";

    /**
     * 当前实名认证信息
     */
    private ApiModels.RealNameData certificationInfo;

    /**
     * Posted by infoHandler once certificationInfo is set; uiHandler reads certificationInfo only
     * in response to this message.
     */
    public static final int MSG_DATA_LOADED = 10;

    /**
     * UI更新handler
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both fields are filled with masked text from StringUtils.maskString, and the ID
            // field also gets a fixed run of asterisks in front. The fields are already disabled
            // here, because this message only follows the request made for verified users.
            switch (msg.what) {
                case MSG_DATA_LOADED:
                    nameInput.setText(StringUtils.maskString(certificationInfo.realName, 1));
                    numberInput.setText("*************" + StringUtils.maskString(certificationInfo
                            .idCard, 4));
                    break;
            }
        }
    };

    /**
     * Handles the reply to the submit request. Failures go only to the base handler, so the screen
     * stays open with the input intact.
     */
    private JsonResponseHandler<ApiModels.ContentStringResponse>
            submitHandler =
            new JsonResponseHandler<ApiModels.ContentStringResponse>() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable
                        throwable, String content, ApiModels
                                              .ContentStringResponse
                                      response) {
                    super.onFailure(statusCode, headers, throwable, content, response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String
                        content, ApiModels.ContentStringResponse response) {
                    if (response != null && response.isSuccess) {
                        ToastUtils.showToast(getString(R.string
                                .toast_certification_success));
                        // submittedName holds the name as typed when confirm was pressed, so later
                        // edits to the field do not change what is saved. A blank name, such as
                        // the initial empty string, is not saved.
                        if (!submittedName.isEmpty() && !submittedName
                                .trim().isEmpty()) {
                            preference.saveUserName(submittedName);
                        }
                        CertificationActivity.this.finish();
                    } else {
                        if (response != null && response.msg != null) {
                            ToastUtils.showToast(response.msg);
                        }
                    }
                }

                // Reads the first JSON value of the body as ContentStringResponse; parse errors
                // propagate out of this method, as they do in infoHandler.
                @Override
                protected ApiModels.ContentStringResponse parseResponse
                        (String
                                 content, boolean isFailure) throws Throwable {
                    LogUtils.logInfo("parseResponse", content);
                    ObjectMapper mapper = new ObjectMapper();
                    MappingIterator<ApiModels.ContentStringResponse> mi =
                            mapper.readValues(new
                                            JsonFactory().createParser(content),
                                    ApiModels.ContentStringResponse.class);
                    return mi.next();
                }
            };

    /**
     * Receives the stored verification data for a verified user. On success the data is kept in
     * certificationInfo and the field update is posted to uiHandler; on a failed reply only the
     * server message, if present, is shown as a toast.
     */
    private JsonResponseHandler<ApiModels.RealNameResponse>
            infoHandler =
            new JsonResponseHandler<ApiModels.RealNameResponse>() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable
                        throwable, String content, ApiModels
                                              .RealNameResponse
                                      response) {
                    super.onFailure(statusCode, headers, throwable, content, response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String
                        content, ApiModels.RealNameResponse response) {
                    if (response != null && response.isSuccess) {
                        certificationInfo = response.data;
                        uiHandler.sendEmptyMessage(MSG_DATA_LOADED);
                    } else {
                        if (response != null && response.msg != null) {
                            ToastUtils.showToast(response.msg);
                        }
                    }
                }

                @Override
                protected ApiModels.RealNameResponse parseResponse
                        (String
                                 content, boolean isFailure) throws Throwable {
                    LogUtils.logInfo("parseResponse", content);
                    ObjectMapper mapper = new ObjectMapper();
                    MappingIterator<ApiModels.RealNameResponse> mi =
                            mapper.readValues(new
                                            JsonFactory().createParser(content),
                                    ApiModels.RealNameResponse.class);
                    return mi.next();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_certification);
        // initViews must run before loadCertificationStatus, because the latter enables or
        // disables the views it looks up.
        initViews();
        loadCertificationStatus();
    }

    /**
     * 设置自定义ActionBar
     */
    private boolean setupActionBar() {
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
        titleText.setText(R.string.activity_title_certification);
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

    /**
     * 初始化界面
     */
    private void initViews() {
        nameInput = (EditText) findViewById(R.id.edtv_certification_name);
        numberInput = (EditText) findViewById(R.id.edtv_certification_number);
        typeText = (TextView) findViewById(R.id.tv_certification_type);
        confirmButton = (Button) findViewById(R.id.btn_certification_confirm);

        confirmButton.setOnClickListener(this);
    }

    /**
     * 加载当前认证状态
     */
    private void loadCertificationStatus() {
        // The checks come in order. With no network, a toast is shown and nothing changes. A blank
        // or whitespace-only user id shows the not-logged-in toast and returns before any view is
        // enabled or disabled. Otherwise the user's auth flag picks between read-only display and
        // editable input.
        boolean isNetWorkAvailable = NetworkUtil.isNetworkAvailable(this);
        if (isNetWorkAvailable) {
            String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
            boolean isVerified = CfbbApplication.getInstance().getCurrentUser().getUserIsAuth();
            if (userId.isEmpty() || userId.trim().isEmpty()) {
                showToast(getString(R.string.toast_not_login));
                return;
            }
            if (isVerified) {
                // A verified user cannot edit or resubmit: the inputs and button are disabled
                // before the request, and the values arrive later through infoHandler.
                nameInput.setEnabled(false);
                numberInput.setEnabled(false);
                confirmButton.setEnabled(false);
                try {
                    Api.getRealname(userId, infoHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                nameInput.setEnabled(true);
                numberInput.setEnabled(true);
                confirmButton.setEnabled(true);
            }
        } else {
            showToast(getString(R.string.toast_no_network));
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
            case R.id.btn_certification_confirm:
                // Nothing is sent unless validateInput passes; the name is captured before the
                // call so submitHandler can save exactly what was submitted.
                if (validateInput()) {
                    submittedName = nameInput.getText().toString();
                    try {
                        // The raw field texts are sent without trimming. A JSONException from
                        // building the request is only printed, so no toast appears.
                        Api.realnameAuth(CfbbApplication.getInstance().getCurrentUser()
                                .getUserId(), nameInput.getText().toString(),
                                numberInput.getText(). toString(), submitHandler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * 检验用户输入有效性
     *
     * @return 用户输入有效性标识
     */
    private boolean validateInput() {
        // The name must contain a non-whitespace character. The ID number only has to be
        // non-empty, and if it is empty, focus moves to its field. Example: a name of three spaces
        // fails the trim check, while an ID of a single space passes.
        String name = nameInput.getText().toString();
        if (name.isEmpty() || name.trim().isEmpty()) {
            ToastUtils.showToast(getString(R.string
                    .string_tips_input_username));
            return false;
        }
        if (numberInput.getText().toString().isEmpty()) {
            ToastUtils.showToast(getString(R.string.toast_no_id_card));
            numberInput.requestFocus();
            return false;
        }
        return true;
    }
}
