/*
 * Shows and edits a user's automatic-investment plan. onCreate builds the action bar, binds the
 * views and requests the saved plan; loadCallback stores the reply in settings and posts
 * MSG_LOAD_DONE so that applySettings fills the form through handler. The four amount checkboxes
 * act as one radio group inside onCheckedChanged, which also tracks selectedMode. On Save,
 * validateInput checks the form, then onClick sends the mode, the amount from
 * getSelectedAmountText, the rate and day ranges, the codes from buildTypeCodes and the enable
 * flag; saveCallback closes the screen when the server reports success.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

public class AutoBidActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * MODE_* values are matched against settings.autoType in applySettings and sent as the mode on
	 * save.
	 */
	public static final int MODE_BALANCE = 0;
	public static final int MODE_MAX_AMOUNT = 1;
	public static final int MODE_AMOUNT = 2;
	public static final int MODE_KEEP_BALANCE = 3;
	
	/**
	 * Repayment-type codes: applySettings reads them from the comma-separated repayModeId, and
	 * buildTypeCodes writes them back joined by commas.
	 */
	public static final int TYPE_FOR_ONE = 4;
	public static final int TYPE_FOR_MONTH = 5;
	public static final int TYPE_FOR_MONTH_ALT = 11;
	
	private static final int DEFAULT_MODE_NONE = 2;
	/**
	 * The what value posted by loadCallback so that applySettings runs inside
	 * handler.handleMessage.
	 */
	public static final int MSG_LOAD_DONE = 10;
	
	private CheckBox checkForOne, checkForMonth, checkForMonthAlt;
	private CheckBox checkUse;
	private CheckBox checkBalance, checkMaxAmount, checkAmount, checkKeepBalance;
	private EditText editMaxAmount, editAmount, editKeepBalance;
	private EditText editStartRate, editEndRate;
	private EditText editStartDays, editEndDays;
	
	/**
	 * Null until a load succeeds; applySettings returns at once while it is null.
	 */
	private ApiModels.AutoInvestPlan settings;
	/**
	 * -1 means no amount box has been checked yet; onCheckedChanged and applySettings set it, and
	 * onClick sends it as the mode.
	 */
	private int selectedMode = -1;
	private String selectedAmount = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The returned flag is not used here; without an action bar the screen simply has no
		// custom title bar.
		initActionBar();
		
		setContentView(R.layout.activity_auto_bid);
		
		bindViews();
		
		// Needs bindViews to have run first, because the load result is written into the bound
		// views.
		loadSettings();
	}
	
	/**
	 * 初始化标题栏
	 */
	private boolean initActionBar(){
		// Each later call dereferences the action bar, so the method returns early when the theme
		// has none.
		if(getActionBar() == null) return false;
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);   
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.common_actionbar_layout);
		getActionBar().getCustomView().findViewById(R.id.common_actionbar_root).setBackgroundColor(getResources().getColor(R.color.actionbar_red));
		TextView tv = (TextView) getActionBar().getCustomView().findViewById(R.id.actionbar_title);
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setText(getString(R.string.activity_title_auto_bid));
		ImageView back = (ImageView)getActionBar().getCustomView().findViewById(R.id.actionbar_back);
		back.setImageResource(R.mipmap.ic_back_white);
		// The whole back area takes the tap, not only the icon, and acts like the system back key.
		getActionBar().getCustomView().findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * 绑定控件
	 */
	private void bindViews() {
		checkForOne = (CheckBox)findViewById(R.id.cb_auto_bid_for_one);
		checkForOne.setOnCheckedChangeListener(this);
		
		checkForMonth = (CheckBox)findViewById(R.id.cb_auto_bid_for_month);
		checkForMonth.setOnCheckedChangeListener(this);
		
		checkForMonthAlt = (CheckBox)findViewById(R.id.cb_auto_bid_for_month_1);
		checkForMonthAlt.setOnCheckedChangeListener(this);
		
		//以上是购买项目类型设置
		
		checkUse = (CheckBox)findViewById(R.id.cb_auto_bid_use);
		checkUse.setOnCheckedChangeListener(this);
		
		checkBalance = (CheckBox)findViewById(R.id.cb_auto_bid_balance);
		checkBalance.setOnCheckedChangeListener(this);
		
		checkMaxAmount = (CheckBox)findViewById(R.id.cb_auto_bid_max_amount);
		checkMaxAmount.setOnCheckedChangeListener(this);
		
		checkAmount = (CheckBox)findViewById(R.id.cb_auto_bid_amount);
		checkAmount.setOnCheckedChangeListener(this);
		
		checkKeepBalance = (CheckBox)findViewById(R.id.cb_auto_bid_keep_balance);
		checkKeepBalance.setOnCheckedChangeListener(this);
		
		editMaxAmount = (EditText)findViewById(R.id.edtv_auto_max_amount);
		// The three amount fields start disabled; onCheckedChanged enables a field only while its
		// checkbox is checked.
		editMaxAmount.setEnabled(false);
		editAmount = (EditText)findViewById(R.id.edtv_auto_amount);
		editAmount.setEnabled(false);
		editKeepBalance = (EditText)findViewById(R.id.edtv_auto_keep_balance);
		editKeepBalance.setEnabled(false);
		
		editStartRate = (EditText)findViewById(R.id.edtv_auto_bid_start_rate);
		editEndRate = (EditText)findViewById(R.id.edtv_auto_bid_end_rate);
		editStartDays = (EditText)findViewById(R.id.edtv_auto_bid_start_days);
		editEndDays = (EditText)findViewById(R.id.edtv_auto_bid_end_days);
		
		Button btnSave = (Button)findViewById(R.id.btn_auto_bid_save);
		btnSave.setOnClickListener(this);
	}
	
	/**
	 * 加载自动投资设置
	 */
	private void loadSettings(){
		// With no network nothing is requested and the form keeps its empty defaults.
		if(!NetworkUtil.isNetworkAvailable(this)){
			showToast("网络连接失败");
			return;
		}
		String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
		try {
			// The reply reaches loadCallback asynchronously; a JSONException raised while building
			// the request is only printed.
			Api.getAutoInvestSetting(userId, loadCallback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private JsonResponseHandler<ApiModels.AutoInvestPlanResponse> loadCallback = new JsonResponseHandler<ApiModels.AutoInvestPlanResponse>(){

		@Override
		public void onSuccess(int statusCode, Header[] headers, String rawJsonData, ApiModels.AutoInvestPlanResponse response) {
			if(response==null) return;
			if(response.isSuccess){
				settings = response.data;
				// Fills the form through the handler instead of directly from the response
				// callback.
				handler.sendEmptyMessage(MSG_LOAD_DONE);
			}else{
				if(response.msg != null) ToastUtils.showToast(response.msg);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, ApiModels.AutoInvestPlanResponse errorResponse) {
			super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
		}

		@Override
		protected ApiModels.AutoInvestPlanResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
			LogUtils.logInfo("parseResponse", rawJsonData);
			// Reads only the first JSON value in the body as the response type.
			return new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), ApiModels.AutoInvestPlanResponse.class).next();
		}
		
	};
	
	/**
	 * The no-argument Handler uses the looper of the thread that constructs the activity, so
	 * applySettings runs on that thread.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_LOAD_DONE:
				applySettings();
				break;
			}
		}
		
	};
	
	private JsonResponseHandler<ApiModels.StringDataResponse> saveCallback = new JsonResponseHandler<ApiModels.StringDataResponse>(){

		@Override
		public void onSuccess(int statusCode, Header[] headers, String rawJsonData, ApiModels.StringDataResponse response) {
			if(response==null) return;
			if(response.isSuccess){
				showToast("保存自动投标设置成功");
				// A successful save closes the screen; on a server error the activity stays open
				// and its message is shown.
				finish();
			}else{
				if(response.msg != null) ToastUtils.showToast(response.msg);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, ApiModels.StringDataResponse errorResponse) {
			super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
		}

		@Override
		protected ApiModels.StringDataResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
			LogUtils.logInfo("parseResponse", rawJsonData);
			return new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), ApiModels.StringDataResponse.class).next();
		}
		
	};
	
	/**
	 * 将加载到的设置显示到界面上
	 */
	private void applySettings(){
		if(settings==null) return;
		// Checking a box here also fires onCheckedChanged, which unchecks the other amount boxes
		// and enables the matching field. An autoType outside 0 to 3 checks no box and leaves
		// selectedMode unchanged.
		switch(settings.autoType){
		case MODE_BALANCE:
			checkBalance.setChecked(true);
			selectedMode = MODE_BALANCE;
			selectedAmount = "";
			break;
		case MODE_MAX_AMOUNT:
			checkMaxAmount.setChecked(true);
			// The box is checked before the text is set, so the field is already enabled when it
			// receives the saved amount.
			editMaxAmount.setText(settings.autoAmount);
			selectedAmount = editMaxAmount.getText().toString();
			selectedMode = MODE_MAX_AMOUNT;
			break;
		case MODE_AMOUNT:
			checkAmount.setChecked(true);
			editAmount.setText(settings.autoAmount);
			selectedAmount = editAmount.getText().toString();
			selectedMode = MODE_AMOUNT;
			break;
		case MODE_KEEP_BALANCE:
			checkKeepBalance.setChecked(true);
			editKeepBalance.setText(settings.autoAmount);
			selectedAmount = editKeepBalance.getText().toString();
			selectedMode = MODE_KEEP_BALANCE;
			break;
		}
		
		editStartRate.setText(settings.rateBegin);
		editEndRate.setText(settings.rateEnd);
		editStartDays.setText(settings.dayBegin);
		editEndDays.setText(settings.dayEnd);
		
		checkUse.setChecked(settings.isUsing);
		
		// Blank pieces are skipped and codes other than 4, 5 and 11 are ignored; for example
		// "4,,11" checks the one-off box and the second monthly box. The checkboxes are only ever
		// set here, never cleared.
		String[] typeArray = settings.repayModeId.split(",");
		if(typeArray == null || typeArray.length == 0) return;
		for(String typeCode : typeArray){
			if(typeCode == null || typeCode.isEmpty() || typeCode.trim().isEmpty()) continue;
			int type = Integer.parseInt(typeCode);
			if(TYPE_FOR_ONE == type){
				checkForOne.setChecked(true);
			}else if(TYPE_FOR_MONTH == type){
				checkForMonth.setChecked(true);
			}else if(TYPE_FOR_MONTH_ALT == type){
				checkForMonthAlt.setChecked(true);
			}
		}
	}
	
	/**
	 * 验证用户输入的数据
	 */
	private boolean validateInput(){
		// One amount box must be checked; selectedMode keeps the last checked box's mode after it is
		// cleared, and stays -1 until a box has been checked at least once.
		if(!checkBalance.isChecked() && !checkMaxAmount.isChecked() && !checkAmount.isChecked() && !checkKeepBalance.isChecked()){
			showToast("请选择一项自动投资金额");
			return false;
		}
		
		if(checkMaxAmount.isChecked()){
			String maxAmount = editMaxAmount.getText().toString();
			if(maxAmount==null || maxAmount.isEmpty() || maxAmount.trim().isEmpty()){
				showToast("请输入单笔最大金额");
				return false;
			}
			try{
				// Zero passes and only negative values fail; text that cannot be parsed, such as
				// "abc", falls into the catch below.
				if(Float.parseFloat(maxAmount) < 0){
					showToast("请输入大于0的单笔最大金额");
					return false;
				}
			}catch(Exception e){
				showToast("请输入正确的单笔最大金额");
				return false;
			}
		}else{
			selectedAmount = editMaxAmount.getText().toString();
		}
		
		if(checkAmount.isChecked()){
			String amount = editAmount.getText().toString();
			if(amount==null || amount.isEmpty() || amount.trim().isEmpty()){
				showToast("请输入借款金额的比例");
				return false;
			}
			try{
				// The ratio must lie between 0 and 100 inclusive: "100" passes and "100.5" fails.
				if(Float.parseFloat(amount) < 0 || Float.parseFloat(amount) > 100){
					showToast("请输入0-100的借款金额的比例");
					return false;
				}
			}catch(Exception e){
				showToast("请输入正确的借款金额的比例");
				return false;
			}
		}else{
			selectedAmount = editAmount.getText().toString();
		}
		
		if(checkKeepBalance.isChecked()){
			String keep = editKeepBalance.getText().toString();
			if(keep==null || keep.isEmpty() || keep.trim().isEmpty()){
				showToast("请输入账户保留余额");
				return false;
			}
			try{
				if(Float.parseFloat(keep) < 0){
					showToast("请输入大于0的账户保留余额");
					return false;
				}
			}catch(Exception e){
				showToast("请输入正确的账户保留余额");
				return false;
			}
		}else{
			selectedAmount = editKeepBalance.getText().toString();
		}
		
		String minRate = editStartRate.getText().toString();
		String maxRate = editEndRate.getText().toString();
		String minDays = editStartDays.getText().toString();
		String maxDays = editEndDays.getText().toString();
		
		try{
			// The order is compared only when both ends are filled, so either end may be left
			// blank. For example, a start of 12 and an end of 10 is rejected, while 10 to 12
			// passes.
			if(!StringUtils.isBlank(minRate) && !StringUtils.isBlank(maxRate) && Float.parseFloat(editEndRate.getText().toString()) < Float.parseFloat(editStartRate.getText().toString())){
				showToast("最大借款利率不能小于最小借款利率");
				return false;
			}
		}catch(Exception e){
			showToast("请输入正确的借款利率");
			return false;
		}
		
		try{
			// The same rule as the rate range, parsed as floats, so a day count such as "30.5" is
			// accepted.
			if(!StringUtils.isBlank(minDays) && !StringUtils.isBlank(maxDays) && Float.parseFloat(editEndDays.getText().toString()) < Float.parseFloat(editStartDays.getText().toString())){
				showToast("最大借款期限不能小于最小借款期限");
				return false;
			}
		}catch(Exception e){
			showToast("请输入正确的借款期限");
			return false;
		}
		
		return true;
	}
	
	/**
	 * 获取投资金额
	 */
	private String getSelectedAmountText(){
		String amount = "";
		// Returns the text of the field that matches selectedMode. It is empty for MODE_BALANCE
		// and for -1, so the balance mode sends no amount.
		switch(selectedMode){
		case MODE_BALANCE:
			break;
		case MODE_MAX_AMOUNT:
			amount = editMaxAmount.getText().toString();
			break;
		case MODE_AMOUNT:
			amount = editAmount.getText().toString();
			break;
		case MODE_KEEP_BALANCE:
			amount = editKeepBalance.getText().toString();
			break;
		}
		return amount;
	}
	
	/**
	 * 根据选择状态构造type
	 */
	private String buildTypeCodes(){
		String type = "";
		// Each line keeps only the last single match. The pair and triple lines below then rebuild
		// the full list, always in the order 4, 5, 11.
		if(checkForOne.isChecked()) type = TYPE_FOR_ONE + ",";
		if(checkForMonth.isChecked()) type = TYPE_FOR_MONTH + ",";
		if(checkForMonthAlt.isChecked()) type = TYPE_FOR_MONTH_ALT + ",";
		
		if(checkForOne.isChecked() && checkForMonth.isChecked()) type = "" + TYPE_FOR_ONE + "," + TYPE_FOR_MONTH + ",";
		if(checkForOne.isChecked() && checkForMonthAlt.isChecked()) type = "" + TYPE_FOR_ONE + "," + TYPE_FOR_MONTH_ALT + ",";
		if(checkForMonth.isChecked() && checkForMonthAlt.isChecked()) type = "" + TYPE_FOR_MONTH + "," + TYPE_FOR_MONTH_ALT + ",";
		if(checkForOne.isChecked() && checkForMonth.isChecked() && checkForMonthAlt.isChecked()) type = "" + TYPE_FOR_ONE + "," + TYPE_FOR_MONTH + "," + TYPE_FOR_MONTH_ALT + ",";
		// Drops the trailing comma: with the one-off and second monthly boxes checked, "4,11,"
		// becomes "4,11". With nothing checked the result is an empty string.
		if(!type.isEmpty()) type = type.substring(0, type.length()-1);
		return type;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_auto_bid_save:
			// A request is sent only when validation passes; each failed check has already shown
			// its own toast.
			if(validateInput()){
				String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
				try {
					// The rate and day fields are sent as raw text, so a blank range end is sent
					// as an empty string.
					Api.setAutoInvest(userId, selectedMode, getSelectedAmountText(), 
							editStartRate.getText().toString(), editEndRate.getText().toString(), 
							editStartDays.getText().toString(), editEndDays.getText().toString(), 
							buildTypeCodes(), checkUse.isChecked(), saveCallback);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean checked) {
		// The enable checkbox and the three type checkboxes also call this method but have no case
		// here, so toggling them does nothing.
		switch(view.getId()){
		case R.id.cb_auto_bid_balance:
			if(checked){
				selectedAmount = "";
				// Each setChecked(false) calls this method again with checked false for that box,
				// which disables its field. Unchecking never changes selectedMode.
				checkMaxAmount.setChecked(!checked);
				checkAmount.setChecked(!checked);
				checkKeepBalance.setChecked(!checked);
				selectedMode = MODE_BALANCE;
			}
			break;
		case R.id.cb_auto_bid_max_amount:
			if(checked){
				checkBalance.setChecked(!checked);
				checkAmount.setChecked(!checked);
				checkKeepBalance.setChecked(!checked);
				selectedMode = MODE_MAX_AMOUNT;
			}
			// Runs on both check and uncheck, so the field can be edited only while its box is
			// checked.
			editMaxAmount.setEnabled(checked);
			break;
		case R.id.cb_auto_bid_amount:
			if(checked){
				checkBalance.setChecked(!checked);
				checkMaxAmount.setChecked(!checked);
				checkKeepBalance.setChecked(!checked);
				selectedMode = MODE_AMOUNT;
			}
			editAmount.setEnabled(checked);
			break;
		case R.id.cb_auto_bid_keep_balance:
			if(checked){
				checkBalance.setChecked(!checked);
				checkMaxAmount.setChecked(!checked);
				checkAmount.setChecked(!checked);
				selectedMode = MODE_KEEP_BALANCE;
			}
			editKeepBalance.setEnabled(checked);
			break;
		}
	}

}
