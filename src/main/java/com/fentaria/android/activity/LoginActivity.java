/*
 * Signs a user in with name and password and reports the outcome by broadcast. onCreate reads the
 * IsSkip extra into fromSkip, builds a custom action bar with a close icon and binds the form. The
 * login button checks that both fields hold non-blank text, disables itself through setLoading and
 * calls Api.login. On success loginCallback re-enables the button, stores the returned data in the
 * application's current user, broadcasts LOGIN_SUCCESS and finishes. When fromSkip is set, leaving
 * by the close icon or back also broadcasts LOGIN_SUCCESS.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.content.Intent;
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
import com.fentaria.android.api.ApiModels.AuthUserResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;

import org.apache.http.Header;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final int defaultCode = 0;
	private EditText nameInput;
	private EditText pwInput;
	private Button loginButton;
	private TextView registerText;
	private TextView forgotText;

	private boolean loggingIn = false;

	/**
	 * True when the launching intent carried IsSkip. In that case, leaving without signing in
	 * sends the same LOGIN_SUCCESS broadcast as a real login.
	 */
	private boolean fromSkip = false;

	/**
	 * Each overridden method here resets the loading state, so the button becomes clickable again
	 * after failure, after success and during parsing.
	 */
	private JsonResponseHandler<AuthUserResponse> loginCallback = new JsonResponseHandler<AuthUserResponse>() {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, String rawJsonData, AuthUserResponse errorResponse) {
			super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
			setLoading(false);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String rawJsonData,
				AuthUserResponse response) {
			setLoading(false);
			// The returned user data is stored before the broadcast, so receivers of LOGIN_SUCCESS
			// can read the updated current user.
			if (response != null && response.isSuccess) {
				CfbbApplication application = CfbbApplication.getInstance();
				application.getCurrentUser().setDataFromHttpResData(response.data);

				Intent intent = new Intent("LOGIN_SUCCESS");
				sendBroadcast(intent);
				LoginActivity.this.finish();
			} else if (response != null && response.msg != null) {
				ToastUtils.showToast(response.msg);
			}
		}

		// Takes the first top-level JSON value as an AuthUserResponse; it.next() throws if the
		// body holds none.
		@Override
		protected AuthUserResponse parseResponse(String rawJsonData, boolean isFailure)
				throws Throwable {
			setLoading(false);
			LogUtils.logInfo("parseResponse", rawJsonData);
			final ObjectMapper mapper = new ObjectMapper();
			JsonParser jp = new JsonFactory()
					.createParser(rawJsonData);
			Iterator<AuthUserResponse> it = mapper.readValues(jp,
					AuthUserResponse.class);
			return it.next();
		}

	};

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int code = msg.what;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initActionBar();
		setContentView(R.layout.activity_login);

		Intent intent = getIntent();
		fromSkip = intent.getBooleanExtra("IsSkip", false);

		initViews();
	}

	private boolean initActionBar() {
		boolean result = false;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.common_actionbar_layout);
			ImageView back = (ImageView) actionBar.getCustomView()
					.findViewById(R.id.actionbar_back);
			back.setImageResource(R.mipmap.ic_close);
			// This handler finishes the activity directly and never goes through onBackPressed, so
			// it repeats the fromSkip broadcast itself.
			actionBar.getCustomView().findViewById(R.id.layout_actionbar_back)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (fromSkip) {
								Intent intent = new Intent("LOGIN_SUCCESS");
								sendBroadcast(intent);
							}
							LoginActivity.this.finish();
						}
					});
			result = true;
		}
		return result;
	}

	private void initViews() {
		nameInput = (EditText) findViewById(R.id.edtv_act_login_name);
		pwInput = (EditText) findViewById(R.id.edtv_act_login_pw);
		loginButton = (Button) findViewById(R.id.btn_act_login);
		registerText = (TextView) findViewById(R.id.tv_act_login_register);
		forgotText = (TextView) findViewById(R.id.tv_act_login_password_forgotten);
		registerText.setOnClickListener(this);
		forgotText.setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_act_login:
			String name = nameInput.getText().toString();
			String pw = pwInput.getText().toString();
			if (name.isEmpty() || name.trim().isEmpty()) {
				showToastRes(R.string.string_login_input_name);
			} else if (pw.isEmpty() || pw.trim().isEmpty()) {
				showToastRes(R.string.string_login_input_pw);
			} else {
				try {
					setLoading(true);
					// The fields are sent as typed. The trim calls above only test for blank input
					// and do not strip spaces from what is sent.
					Api.login(nameInput.getText().toString(), pwInput.getText()
							.toString(), loginCallback);
				} catch (Exception e) {
					ToastUtils.showToastRes(R.string.string_fail_login);
					e.printStackTrace();
					setLoading(false);
				}
			}
			break;
		case R.id.tv_act_login_register:
			startActivity(new Intent(this, RegisterActivity.class));
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		case R.id.tv_act_login_password_forgotten:
			startActivity(new Intent(this, FindPasswordActivity.class));
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Mirrors the close icon: with fromSkip set, a back press also broadcasts LOGIN_SUCCESS
		// before leaving.
		if (fromSkip) {
			Intent intent = new Intent("LOGIN_SUCCESS");
			sendBroadcast(intent);
		}
		super.onBackPressed();
	}

	// Disables the login button while a request is running.
	private void setLoading(Boolean loading) {
		if (loading) {
			loginButton.setClickable(false);
		} else {
			loginButton.setClickable(true);
		}
	}

}
