/*
 * Collects a loan request through a form and submits it to the server. On creation it builds a red
 * custom action bar, binds the form views and starts fetching the repayment modes, which
 * backWaysCallback stores in backWays. Tapping the way field opens a two-item choice that sets
 * wayType. Tapping the repayment field opens dialog 1, built from backWays, which sets
 * backWayType. Confirming runs validateInput and, only if every field passes, sends the form with
 * both type codes to Api.borrow; loanCallback closes the activity when the server reports success.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.RepayMode;
import com.fentaria.android.api.ApiModels.RepayModeListResponse;
import com.fentaria.android.api.ApiModels.TextDataResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;

public class IssueMoneyActivity extends BaseActivity implements View.OnClickListener {
	@SuppressWarnings("unused")
	private final int defaultValue = 1;
	/**
	 * These are the codes sent as wayType. WAY_BY_DAY minus one is also the list index of the
	 * first choice in the way dialog, which is how onClick maps a selection back to a code.
	 */
	private final static int WAY_BY_DAY = 1;
	private final static int WAY_BY_MONTH = 3;
	private EditText titleInput;
	private EditText amountInput;
	private TextView wayText;
	/**
	 * The value -1 means no way has been chosen yet; validateInput refuses the form until a dialog
	 * confirm sets it to 1 or 3.
	 */
	private int wayType = -1;
	private EditText deadlineInput;
	private EditText aprInput;
	private TextView backWayText;
	/**
	 * Stays -1 until the repayment dialog's confirm copies the repayType of the chosen RepayMode;
	 * validateInput refuses -1.
	 */
	private int backWayType = -1;
	private EditText daysInput;
	private EditText addressInput;
	private EditText useInput;
	private Button confirmButton;

	/**
	 * The index last checked in the way dialog. It is kept across openings, so the dialog reopens
	 * with the previous pick checked.
	 */
	private int selectedWayIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_issue_money);
		initViews();
		// Starts the fetch at creation so the repayment choices can already be in backWays when
		// the user opens that dialog.
		loadBackWays();
	}

	/**
	 * Returns false and leaves the default bar when the window has no action bar. Otherwise it
	 * swaps in the shared custom layout tinted red, whose back area calls onBackPressed.
	 */
	private boolean initActionBar() {
		boolean result = false;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.common_actionbar_layout);
			actionBar
					.getCustomView()
					.findViewById(R.id.common_actionbar_root)
					.setBackgroundColor(
							getResources().getColor(R.color.actionbar_red));
			TextView title = (TextView) actionBar.getCustomView()
					.findViewById(R.id.actionbar_title);
			title.setTextColor(getResources().getColor(R.color.white));
			title.setText(getString(R.string.activity_title_issue_money));
			ImageView back = (ImageView) actionBar.getCustomView()
					.findViewById(R.id.actionbar_back);
			back.setImageResource(R.mipmap.ic_back_white);
			actionBar.getCustomView().findViewById(R.id.layout_actionbar_back)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							IssueMoneyActivity.this.onBackPressed();
						}
					});
			result = true;
		}
		return result;
	}

	private void initViews() {
		titleInput = (EditText) findViewById(R.id.tv_issue_money_title);
		amountInput = (EditText) findViewById(R.id.tv_issue_money_amount);
		wayText = (TextView) findViewById(R.id.tv_issue_money_way);
		wayText.setOnClickListener(this);
		deadlineInput = (EditText) findViewById(R.id.tv_issue_money_deadline);
		aprInput = (EditText) findViewById(R.id.tv_issue_money_apr);
		backWayText = (TextView) findViewById(R.id.tv_issue_money_backway);
		backWayText.setOnClickListener(this);
		daysInput = (EditText) findViewById(R.id.tv_issue_money_days);
		addressInput = (EditText) findViewById(R.id.tv_issue_money_address);
		useInput = (EditText) findViewById(R.id.tv_issue_money_use);
		confirmButton = (Button) findViewById(R.id.btn_issue_money_confirm);
		confirmButton.setOnClickListener(this);
	}

	private void loadBackWays() {
		try {
			// The call is asynchronous and the list arrives later in backWaysCallback. A
			// JSONException here is only printed, which leaves backWays as it was.
			Api.getRepayMode(backWaysCallback);
		} catch (JSONException e) {
			e.printStackTrace();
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
		case R.id.tv_issue_money_way:
			new AlertDialog.Builder(this)
					.setTitle("请选择一项")
					.setSingleChoiceItems(new String[] { "按天", "按月" }, selectedWayIndex,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									selectedWayIndex = which;
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Index 0 maps to WAY_BY_DAY and any other index maps to
									// WAY_BY_MONTH; for example, checking the second item gives
									// which = 1, so wayType becomes 3. Dismissing the dialog
									// without confirming leaves wayType unchanged even though
									// selectedWayIndex moved.
									if (selectedWayIndex == WAY_BY_DAY - 1) {
										wayType = WAY_BY_DAY;
										wayText.setText("按天");
									} else {
										wayType = WAY_BY_MONTH;
										wayText.setText("按月");
									}
								}
							}).show();
			break;
		case R.id.btn_issue_money_confirm:
			if (validateInput()) {
				// The user id is read from the application's current user at the moment of
				// sending, and every form field is passed as its raw text.
				CfbbApplication application = CfbbApplication.getInstance();
				String userId = application.getCurrentUser().getUserId();
				try {
					Api.borrow(userId, titleInput.getText().toString(),
							amountInput.getText().toString(), wayType,
							deadlineInput.getText().toString(), aprInput
									.getText().toString(), backWayType,
							daysInput.getText().toString(), addressInput
									.getText().toString(), useInput.getText()
									.toString(), loanCallback);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.tv_issue_money_backway:
			// Opens the managed dialog with id 1, which onCreateDialog builds from backWays.
			showDialog(1);
			break;

		default:
			break;
		}
	}

	// Checks the fields in form order and shows a toast for the first invalid one.
	private boolean validateInput() {
		boolean result = false;
		// This pattern matches digits only, and it also matches the empty string, so each use is
		// preceded by an emptiness check.
		Pattern integerNumberPattern = Pattern.compile("[0-9]*");
		if (titleInput.getText().toString().isEmpty()
				|| titleInput.getText().toString().trim().isEmpty()) {
			showToast("请输入借款标题");
		} else {
			String amount = amountInput.getText().toString();
			Matcher amountNumberMatcher = integerNumberPattern.matcher(amount);
			if (amount.isEmpty()) {
				showToast("请输入借款金额");
			} else {
				// The amount must be digits only, within the int range and a whole multiple of
				// 1000. For example, 5000 passes, while 1500, "5,000" and 10000000000 are rejected.
				int amountValue = -1;
				try {
					amountValue = Integer.parseInt(amount);
				} catch (NumberFormatException e) {
					// beyond the int range: -1 is refused below
				}
				if (!amountNumberMatcher.matches()
						|| amountValue % 1000 != 0) {
					showToast("请输入正确的借款金额");
				} else {
					// Both checks are needed: the label may be empty, and wayType stays -1 until
					// the dialog's confirm runs.
					if (wayText.getText().toString().isEmpty() || wayType == -1) {
						showToast("请选择借款方式");
					} else {
						if (deadlineInput.getText().toString().isEmpty()
								|| deadlineInput.getText().toString().trim()
										.isEmpty()) {
							showToast("请输入借款期限");
						} else {
							String apr = aprInput.getText().toString();
							if (apr.isEmpty() || apr.trim().isEmpty()) {
								showToast("请输入年利率");
							} else {
								// Accepts digits with an optional fraction and an optional f or F
								// suffix, all of which Float.parseFloat also accepts. For example,
								// 12.5 and 12f pass, while .5 and 12% do not.
								Pattern aprPattern = Pattern
										.compile("\\d+(\\.\\d+)?[fF]?");
								Matcher aprNumberMatcher = aprPattern
										.matcher(apr);
								// Rejects any rate above 22.4: for 22.4 the compare gives 0 and
								// the rate passes, while for 22.5 it gives a negative value and
								// the rate fails.
								if (!aprNumberMatcher.matches()
										|| Float.compare(22.4f,
												Float.parseFloat(apr)) < 0) {
									showToast("请输入正确的年利率");
								} else {
									if (backWayText.getText().toString()
											.isEmpty() || backWayType == -1) {
										showToast("请选择还款方式");
									} else {
										String days = daysInput.getText()
												.toString();
										Matcher daysMatcher = integerNumberPattern
												.matcher(days);
										// Days must be digits only. Unlike the amount, there is no
										// range or multiple rule here.
										if (daysInput.getText().toString()
												.isEmpty()
												|| days.trim().isEmpty()) {
											showToast("请输入竞标天数");
										} else {
											if (!daysMatcher.matches()) {
												showToast("请输入正确的竞标天数");
											} else {
												if (addressInput.getText()
														.toString().isEmpty()
														|| addressInput
																.getText()
																.toString()
																.trim()
																.isEmpty()) {
													showToast("请输入地址");
												} else {
													if (useInput.getText()
															.toString()
															.isEmpty()
															|| useInput
																	.getText()
																	.toString()
																	.trim()
																	.isEmpty()) {
														showToast("请输入借款描述");
													} else {
														// This is reached only when every earlier check
														// passed, so a single call shows at most one toast.
														result = true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Filled by backWaysCallback and read by onCreateDialog. Index i in this list lines up with
	 * item i in the repayment dialog.
	 */
	private ArrayList<RepayMode> backWays = new ArrayList<RepayMode>();

	private JsonResponseHandler<RepayModeListResponse> backWaysCallback = new JsonResponseHandler<RepayModeListResponse>() {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, String rawJsonData, RepayModeListResponse errorResponse) {
			super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String rawJsonData,
				RepayModeListResponse response) {
			// On success the server list replaces backWays. On a failure that carries a message,
			// the message is shown and backWays keeps its previous content.
			if (response != null && response.isSuccess) {
				backWays = response.data;
			} else if (response != null && response.msg != null) {
				ToastUtils.showToast(response.msg);
			}
		}

		// Reads only the first top-level JSON value of the body into a RepayModeListResponse; a
		// body with no value makes it.next() throw.
		@Override
		protected RepayModeListResponse parseResponse(String rawJsonData,
				boolean isFailure) throws Throwable {
			LogUtils.logInfo("parseResponse", rawJsonData);
			final ObjectMapper mapper = new ObjectMapper();
			JsonParser jp = new JsonFactory()
					.createParser(rawJsonData);
			Iterator<RepayModeListResponse> it = mapper.readValues(jp,
					RepayModeListResponse.class);
			return it.next();
		}
	};

	private JsonResponseHandler<TextDataResponse> loanCallback = new JsonResponseHandler<TextDataResponse>() {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, String rawJsonData, TextDataResponse errorResponse) {
			super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String rawJsonData,
				TextDataResponse response) {
			// Only a successful response closes the form. A failed one leaves the inputs in place
			// so the user can correct them and resend.
			if (response != null && response.isSuccess) {
				showToast("发布借款成功");
				IssueMoneyActivity.this.finish();
			} else if (response != null && response.msg != null) {
				ToastUtils.showToast(response.msg);
			}
		}

		@Override
		protected TextDataResponse parseResponse(String rawJsonData, boolean isFailure)
				throws Throwable {
			LogUtils.logInfo("parseResponse", rawJsonData);
			final ObjectMapper mapper = new ObjectMapper();
			JsonParser jp = new JsonFactory()
					.createParser(rawJsonData);
			Iterator<TextDataResponse> it = mapper.readValues(jp,
					TextDataResponse.class);
			return it.next();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		// With no modes loaded, it shows a toast, starts a new fetch and returns null, so no
		// dialog appears this time and the user must tap again once the list arrives.
		if (backWays.size() == 0) {
			showToast("获取还款方式失败");
			loadBackWays();
		} else {
			ArrayList<String> backWaysStringList = new ArrayList<String>();
			for (RepayMode mode : backWays) {
				backWaysStringList.add(mode.repayMode);
			}
			final String[] backWaysString = backWaysStringList
					.toArray(new String[backWaysStringList.size()]);
			switch (id) {
			case 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("选择还款方式");
				final RepayWayListener listener = new RepayWayListener();
				// Item 0 is pre-checked and the listener also starts at 0, so confirming without
				// touching the list picks the first mode.
				builder.setSingleChoiceItems(backWaysString, 0, listener);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// One index selects both the label and the matching RepayMode,
								// since backWaysString was built from backWays in the same order.
								int backWayIndex = listener.getSelectedIndex();
								String backWay = backWaysString[backWayIndex];
								backWayType = backWays.get(backWayIndex).repayType;
								backWayText.setText(backWay);
							}
						});
				dialog = builder.create();
				break;

			default:
				dialog = null;
				break;
			}
		}

		return dialog;
	}

	/**
	 * Remembers the last checked item of the repayment list so the confirm button can read it.
	 */
	private class RepayWayListener implements DialogInterface.OnClickListener {

		private int selectedIndex = 0;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			selectedIndex = which;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}
	}
}
