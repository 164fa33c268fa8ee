/*
 * Collects a bank and a card number to bind a card to the current user. Tapping the bank row opens
 * SelectCanAddBankActivity for a result, and onActivityResult shows the chosen bank's name and
 * keeps its code in bankCode. Tapping confirm validates the input and sends addBank with the user
 * id, bank code and card number. It also disables the button until the callback answers, and a
 * successful response closes the screen.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.BankItem;
import com.fentaria.android.api.ApiModels.MessageStringResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.StringUtils;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

public class AddBankCardActivity extends BaseActivity implements View.OnClickListener{
	private TextView nameView;
	private TextView bankView;
	private EditText cardNumberEdit;
	private Button confirmButton;
	
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_SELECT_BANK = 10;
	
	/**
	 * Set only from the bank returned to onActivityResult; validateInput checks it before any
	 * request.
	 */
	private String bankCode;
	
	
	private JsonResponseHandler<MessageStringResponse> callback = new JsonResponseHandler<MessageStringResponse>(){

		@Override
		protected MessageStringResponse parseResponse(String rawBody, boolean parsedOk)	throws Throwable {
			LogUtils.logInfo("parseResponse", rawBody);
			ObjectMapper om = new ObjectMapper();
			return om.readValues(new JsonFactory().createParser(rawBody), MessageStringResponse.class).next();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,	String rawBody, MessageStringResponse response) {
			// Re-enabled before the response is examined, so after a failed add the user can try
			// again.
			confirmButton.setEnabled(true);
			if(response != null && response.isSuccess){
				ToastUtils.showToast("添加银行成功！");
				// Success ends the activity. A failure with msg shows that msg and keeps the form.
				AddBankCardActivity.this.finish();
			}else if(response != null && response.msg != null){
				ToastUtils.showToast(response.msg);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,	Throwable throwable, String rawBody, MessageStringResponse errorResponse) {
			super.onFailure(statusCode, headers, throwable, rawBody, errorResponse);
			// Network and parse failures also re-enable the button, after the base handling.
			confirmButton.setEnabled(true);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupActionBar();
		setContentView(R.layout.activity_add_bank_card);
		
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

			// Change the background.
			actionBar.getCustomView().findViewById(R.id.common_actionbar_root)
					.setBackgroundColor(getResources().getColor(R.color.actionbar_red));

			// Change the title.
			TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);

			titleView.setTextColor(getResources().getColor(R.color.white));
			titleView.setText(R.string.activity_title_add_bank_card);
			
			ImageView backImage = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);

			backImage.setImageResource(R.mipmap.ic_back_white);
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

	private void bindViews(){
		// The header shows the user name passed through StringUtils.maskString with 1, not the raw
		// name.
		String maskName = StringUtils.maskString(CfbbApplication.getInstance().getCurrentUser().getUserName(), 1);
		
		nameView = (TextView) findViewById(R.id.tv_find_bank_psw_name);
		nameView.setText(maskName);
	
		bankView = (TextView) findViewById(R.id.tv_find_bank_psw_bank);
		bankView.setOnClickListener(this);
		
		cardNumberEdit = (EditText) findViewById(R.id.edtv_find_bank_psw_cardnumber);
		
		confirmButton = (Button) findViewById(R.id.btn_add_bank_confirm);
		confirmButton.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no result data, as when the picker closes without setting a result, bank and
		// bankCode stay unchanged.
		if(data == null)
			return;
		switch (requestCode) {
		case REQUEST_SELECT_BANK:
			// The picker returns its choice as a serializable BankItem under the SELECT_BANK key.
			BankItem item = (BankItem) data.getSerializableExtra("SELECT_BANK");
			bankView.setText(item.bankName);
			bankCode = item.bankCode;
			
			break;
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_find_bank_psw_bank:
			Intent toSelectBankActivity = new Intent(this, SelectCanAddBankActivity.class);
			startActivityForResult(toSelectBankActivity, REQUEST_SELECT_BANK);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_add_bank_confirm:
			if(validateInput()){
				try {
					// The button is disabled only after addBank returns, so a JSONException skips
					// that step and the button stays enabled.
					Api.addBank(CfbbApplication.getInstance().getCurrentUser().getUserId(), bankCode, cardNumberEdit.getText().toString(), callback);
					confirmButton.setEnabled(false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
	
	private boolean validateInput(){
		// Checks run in order and stop at the first failure, each with its own toast.
		if(bankView.getText().toString().isEmpty() || bankCode.isEmpty()){
			showToast("请选择银行！");
			return false;
		}
		
		if(cardNumberEdit.getText().toString().isEmpty()){
			showToast("请输入银行卡号！");
			return false;
		}
			
		// The number must be longer than 8 characters: 12345678 is rejected and 123456789 passes.
		// Only the length is checked here.
		if(cardNumberEdit.getText().toString().length() <= 8){
			showToast("银行卡号错误！");
			return false;
		}
			
		return true;
	}
}
