/*
 * Fetches the current user's account summary and copies its twenty fields into matching TextViews.
 * onCreate builds the action bar, inflates the layout and binds every TextView, and only then
 * sends the request. The callback stores the response data in accountDetail and posts MSG_REFRESH,
 * and the handler calls showAccountDetail to write the stored values into the views. accountDetail
 * is the only state shared between the callback and the handler.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.AccountSummary;
import com.fentaria.android.api.ApiModels.AccountSummaryResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

public class AccountDetailActivity extends BaseActivity{
	private TextView totalAmount;
	private TextView usableAmount;
	private TextView freezeAmount;
	private TextView bitFreeze;
	private TextView catchFreeze;
	private TextView regretMargin;
	private TextView topUpAmount;
	private TextView catchAmount;
	private TextView loanAmount;
	private TextView willCapital;
	private TextView willAccrue;
	private TextView haveAccrue;
	private TextView overdueAmount;
	private TextView willLatestDate;
	private TextView borrowAmount;
	private TextView alsoAmount;
	private TextView willAlsoAmount;
	private TextView accrueEx;
	private TextView willRepayDate;
	private TextView overdueRepay;
	
	/**
	 * Set only by a successful response and null until then, or null when that response carries no
	 * data; showAccountDetail checks for this.
	 */
	private AccountSummary accountDetail;
	
	/**
	 * Public code for the refresh message; the handler acts only on this value.
	 */
	public static final int MSG_REFRESH = 10;
	
	private JsonResponseHandler<AccountSummaryResponse> callback = new JsonResponseHandler<AccountSummaryResponse>(){
		// Reads the first JSON value of the body as an AccountSummaryResponse. With no value in
		// the body, next() throws rather than returning null.
		@Override
		protected AccountSummaryResponse parseResponse(String rawBody, boolean parsedOk) throws Throwable {
			LogUtils.logInfo("parseResponse", rawBody);
			ObjectMapper om = new ObjectMapper();
			return om.readValues(new JsonFactory().createParser(rawBody), AccountSummaryResponse.class).next();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String rawBody, AccountSummaryResponse response) {
			// Only an isSuccess response updates the screen. A failed response shows its msg, and
			// a null response or one without msg shows nothing.
			if (response != null && response.isSuccess) {
				accountDetail = response.data;
				// The UI update goes through the handler, so the views are written on the thread
				// whose Looper the handler is bound to, which is the thread that built the
				// activity.
				handler.sendEmptyMessage(MSG_REFRESH);
			} else if (response != null && response.msg != null) {
				ToastUtils.showToast(response.msg);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawBody, AccountSummaryResponse errorResponse) {
			super.onFailure(statusCode, headers, throwable, rawBody, errorResponse);
		}
	};
	
	/**
	 * Declared after callback, but both are created at construction. callback reads this field
	 * only when a response arrives, and by then it is set.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				showAccountDetail();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupActionBar();
		setContentView(R.layout.activity_account_detail);
		
		// Views are bound before the request is sent, so the TextView fields are already assigned
		// when showAccountDetail runs.
		bindViews();
		loadAccountDetail();
	}
	
	/**
	 * Returns false and changes nothing when there is no action bar; onCreate ignores the result.
	 */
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
			titleView.setText(R.string.activity_title_account_detail);
			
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
	
	/**
	 * Each field is looked up in activity_account_detail, so this must run after setContentView.
	 */
	private void bindViews(){
		totalAmount = (TextView) findViewById(R.id.tv_account_detail_total);
		usableAmount = (TextView) findViewById(R.id.tv_usable);
		freezeAmount = (TextView) findViewById(R.id.tv_freeze);
		bitFreeze = (TextView) findViewById(R.id.tv_bit_freeze);
		catchFreeze = (TextView) findViewById(R.id.tv_catch_freeze);
		regretMargin = (TextView) findViewById(R.id.tv_regret_margin);
		topUpAmount = (TextView) findViewById(R.id.tv_top_up_amount);
		catchAmount = (TextView) findViewById(R.id.tv_catch_amount);
		loanAmount = (TextView) findViewById(R.id.tv_loan_amount);
		willCapital = (TextView) findViewById(R.id.tv_will_capital);
		willAccrue = (TextView) findViewById(R.id.tv_will_accrue);
		haveAccrue = (TextView) findViewById(R.id.tv_have_accrue);
		overdueAmount = (TextView) findViewById(R.id.tv_overdue_amount);
		willLatestDate = (TextView) findViewById(R.id.tv_will_latest_date);
		borrowAmount = (TextView) findViewById(R.id.tv_borrow_amount);
		alsoAmount = (TextView) findViewById(R.id.tv_also_amount);
		willAlsoAmount = (TextView) findViewById(R.id.tv_will_also_amount);
		accrueEx = (TextView) findViewById(R.id.tv_accrue_ex);
		willRepayDate = (TextView) findViewById(R.id.tv_will_repay_date);
		overdueRepay = (TextView) findViewById(R.id.tv_overdue_repay);
	}
	
	private void loadAccountDetail(){
		if(NetworkUtil.isNetworkAvailable(this)){
			// The request carries the id of the user held by the application object.
			String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
			
			try {
				Api.getAccountDetail(userId, callback);
			} catch (JSONException e) {
				// A JSONException while building the request is only printed, and the views keep
				// their layout defaults.
				e.printStackTrace();
			}
		}else{
			ToastUtils.showToast("网络连接失败！");
		}
	}
	
	private void showAccountDetail(){
		// A null accountDetail leaves the views untouched. Otherwise each TextView receives its
		// matching field as-is, with no formatting.
		if(accountDetail != null){
			totalAmount.setText(accountDetail.total);
			usableAmount.setText(accountDetail.usable);
			freezeAmount.setText(accountDetail.freeze);
			bitFreeze.setText(accountDetail.bitFreeze);
			catchFreeze.setText(accountDetail.catchFreeze);
			regretMargin.setText(accountDetail.regretMargin);
			topUpAmount.setText(accountDetail.topUpAmount);
			catchAmount.setText(accountDetail.catchAmount);
			loanAmount.setText(accountDetail.loanAmount);
			willCapital.setText(accountDetail.willCapital);
			willAccrue.setText(accountDetail.willAccrue);
			haveAccrue.setText(accountDetail.haveAccrue);
			overdueAmount.setText(accountDetail.overdueAmount);
			willLatestDate.setText(accountDetail.willLatestDate);
			borrowAmount.setText(accountDetail.borrowAmount);
			alsoAmount.setText(accountDetail.alsoAmount);
			willAlsoAmount.setText(accountDetail.willAlsoAmount);
			accrueEx.setText(accountDetail.accrueEx);
			willRepayDate.setText(accountDetail.willRepayDate);
			overdueRepay.setText(accountDetail.overdueRepay);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
