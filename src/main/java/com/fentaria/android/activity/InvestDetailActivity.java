/*
 * Shows one investment product, identified by the INVEST_ID extra. Each onResume calls loadDetail,
 * which either requests the detail through Api with detailCallback or, when offline or the id is
 * empty, parses a JSON copy cached in preference. On a successful network reply, the callback
 * caches the raw JSON, stores the detail, and posts MSG_REFRESH_DETAIL so that the handler runs
 * fillDetail on the main thread. fillDetail fills the amounts, the bid button state, four status
 * icons, the round progress bar and the detail web page. Clicks on loan details and bidding first
 * require login, and bidding also requires real-name status, which is asked for through
 * showConfirmDialog.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.ProductDetail;
import com.fentaria.android.api.ApiModels.ProductDetailResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.RoundProgressBar;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.json.JSONException;

public class InvestDetailActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Message code posted by detailCallback and handled by the handler to refresh the views.
	 */
	public static final int MSG_REFRESH_DETAIL = 10;

	/**
	 * Dialog types passed to showConfirmDialog that decide which screen its confirm button opens.
	 */
	public static final int DIALOG_REAL_NAME = 0;
	public static final int DIALOG_LOGIN = 1;

	private String investId;

	private View defaultView;
	private View emptyView;
	private View noNetworkView;

	/**
	 * Null until a network reply or cached copy is parsed. It is shared by fillDetail and onClick.
	 */
	private ProductDetail detail;

	// view
	private RelativeLayout loanDetailLayout;
	private RelativeLayout contractLayout;
	private RelativeLayout historyLayout;

	private TextView moneyText;
	private TextView rateText;
	private TextView maxMoneyText;
	private TextView maxTotalMoneyText;
	private TextView remainMoneyText;
	private TextView investPersonText;
	private TextView bidButton;

	private WebView webView;

	// 状态图片
	private ImageView dataIcon;
	private ImageView idCardIcon;
	private ImageView incomeIcon;
	private ImageView phoneIcon;

	private RoundProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configures the custom action bar before the content view is set; it returns false and
		// does nothing when the window has no action bar.
		initActionBar();
		setContentView(R.layout.activity_invest_detail);
		// Must be non-null, because loadDetail calls isEmpty on it.
		investId = getIntent().getStringExtra("INVEST_ID");

		initViews();
	}

	private boolean initActionBar() {
		boolean ret = false;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.common_actionbar_layout);
			actionBar.getCustomView().findViewById(R.id.common_actionbar_root)
					.setBackgroundColor(getResources().getColor(R.color.actionbar_red));
			TextView titleView = (TextView) actionBar.getCustomView()
					.findViewById(R.id.actionbar_title);
			titleView.setTextColor(getResources().getColor(R.color.white));
			titleView.setText(getString(R.string.activity_title_invest_detail));
			ImageView backImage = (ImageView) actionBar.getCustomView()
					.findViewById(R.id.actionbar_back);
			backImage.setImageResource(R.mipmap.ic_back_white);
			actionBar.getCustomView().findViewById(R.id.layout_actionbar_back)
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

	private void initViews() {
		defaultView = findViewById(R.id.view_invest_detail_default);
		emptyView = findViewById(R.id.view_invest_detail_empty);
		noNetworkView = findViewById(R.id.view_invest_detail_no_network);

		moneyText = (TextView) findViewById(R.id.tv_invest_detail_money);
		rateText = (TextView) findViewById(R.id.tv_invest_detail_rate);
		maxMoneyText = (TextView) findViewById(R.id.tv_invest_detail_max_money);
		maxTotalMoneyText = (TextView) findViewById(R.id.tv_invest_detail_max_total_money);
		remainMoneyText = (TextView) findViewById(R.id.tv_invest_detail_remain_money);
		investPersonText = (TextView) findViewById(R.id.invest_person);
		progressBar = (RoundProgressBar) findViewById(R.id.rpb_invest_detail);
		// Progress is scaled by 100 in fillDetail. For example, a detailProgress of "45.5" gives
		// 4550 out of 10000.
		progressBar.setMax(10000);

		bidButton = (TextView) findViewById(R.id.tv_invest_detail_bid);
		bidButton.setOnClickListener(this);

		// 状态图片
		dataIcon = (ImageView) findViewById(R.id.iv_invest_detail_img1);
		idCardIcon = (ImageView) findViewById(R.id.iv_invest_detail_img2);
		incomeIcon = (ImageView) findViewById(R.id.iv_invest_detail_img3);
		phoneIcon = (ImageView) findViewById(R.id.iv_invest_detail_img4);

		// web view
		webView = (WebView) findViewById(R.id.web_invest_detail_prj_detail);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.clearFocus();
		// Every link is loaded back into this same WebView instead of being handed to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);

				return true;
			}
		});

		loanDetailLayout = (RelativeLayout) findViewById(R.id.layout_loan_detail);
		loanDetailLayout.setOnClickListener(this);
		contractLayout = (RelativeLayout) findViewById(R.id.layout_invest_detail_contract);
		contractLayout.setOnClickListener(this);
		historyLayout = (RelativeLayout) findViewById(R.id.layout_invest_detail_invest_history);
		historyLayout.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so returning from login or bidding shows fresh data.
		loadDetail();
	}

	private void loadDetail() {
		boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(this);
		// The cache branch also runs when online but investId is empty; the toast below then
		// reports no data rather than no network.
		if (isNetworkAvailable && !investId.isEmpty()) {
			try {
				Api.getInvestmentDetail(investId, detailCallback);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else {
			// The cache key is the investId string, which is the same key detailCallback saves
			// under.
			String result = preference.getInvestDetail("" + investId);
			if (!result.isEmpty() && !result.trim().isEmpty()) {
				try {
					JsonFactory factory = new JsonFactory();
					JsonParser parser = factory.createParser(result);
					ObjectMapper mapper = new ObjectMapper();
					// Only the first top-level JSON value is read. Any parse error is swallowed
					// and leaves the screen unchanged.
					ProductDetailResponse response = mapper.readValues(parser,
							ProductDetailResponse.class).next();
					if (response != null && response.isSuccess) {
						detail = response.data;
						fillDetail();
					}
				} catch (Exception ex) {
				}
			} else {
				// With no usable cache, the toast distinguishes being offline from having no
				// stored data.
				if (!isNetworkAvailable) {
					ToastUtils.showToastRes(R.string.toast_no_network);
				} else {
					ToastUtils.showToastRes(R.string.toast_no_data);
				}
			}
		}
	}

	/**
	 * Touches views, so it must run on the main thread; the network path reaches it through the
	 * handler.
	 */
	private void fillDetail() {
		if (detail == null) {
			ToastUtils.showToastRes(R.string.toast_no_data);
		} else {
			moneyText.setText(detail.loanMoney);
			rateText.setText(detail.loanRate);
			maxMoneyText.setText(detail.maxBidAmount);
			maxTotalMoneyText.setText(detail.bidPen);
			remainMoneyText.setText(detail.failingAmount);
			investPersonText.setText(detail.bidPen);

			// The product's valid flag decides whether the bid button is enabled and which
			// background it shows.
			if (!detail.valid) {
				bidButton.setEnabled(false);
				bidButton.setBackgroundResource(R.drawable.bg_btn_unable_gray);
			} else {
				bidButton.setEnabled(true);
				bidButton.setBackgroundResource(R.drawable.bg_btn_light_pink);
			}

			// 状态图片
			if (detail.baseData) {
				dataIcon.setBackgroundResource(R.mipmap.ic_data);
			} else {
				dataIcon.setBackgroundResource(R.mipmap.ic_data_no);
			}

			if (detail.idCard) {
				idCardIcon.setBackgroundResource(R.mipmap.ic_idcard);
			} else {
				idCardIcon.setBackgroundResource(R.mipmap.ic_idcard_no);

			}
			if (detail.income) {
				incomeIcon.setBackgroundResource(R.mipmap.ic_income);
			} else {
				incomeIcon.setBackgroundResource(R.mipmap.ic_income_no);
			}
			if (detail.phone) {
				phoneIcon.setBackgroundResource(R.mipmap.ic_phone);
			} else {
				phoneIcon.setBackgroundResource(R.mipmap.ic_phone_no);
			}

			// 进度条
			progressBar.curProgress = detail.detailProgress;
			// detailProgress must parse as a float: a null value throws NullPointerException and
			// non-numeric text throws NumberFormatException.
			progressBar.setProgress((int)(100*Float.parseFloat(detail.detailProgress)));
			webView.loadUrl(detail.productDetailUrl);
		}
	}

	/**
	 * Loan details and bidding need login. Contract and history open with investId alone. Bidding
	 * also needs idCard to be true, but it proceeds when detail has not loaded yet.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layout_loan_detail:
			if (!CfbbApplication.getInstance().getCurrentUser().isLogined()) {
				showConfirmDialog("您还未登录，现在登录？", DIALOG_LOGIN);
			} else {
				ActivityLauncher.startProjectDetail(this, detail);
			}
			break;
		case R.id.layout_invest_detail_contract:
			ActivityLauncher.startContractAgreement(this, investId);
			break;
		case R.id.layout_invest_detail_invest_history:
			ActivityLauncher.startInvestHistory(this, investId);
			break;
		case R.id.tv_invest_detail_bid:
			if (!CfbbApplication.getInstance().getCurrentUser().isLogined()) {
				showConfirmDialog("您还未登录，现在登录？", DIALOG_LOGIN);
			} else {
				if (detail != null && !detail.idCard) {
					showConfirmDialog("您还没有进行实名认证，是否进行实名认证？",
							DIALOG_REAL_NAME);
				} else {
					ActivityLauncher.startGotoBid(this, investId);
				}
			}
			break;
		}
	}

	/**
	 * type is final so the confirm listener can read it. DIALOG_REAL_NAME opens certification and
	 * DIALOG_LOGIN opens login; any other value just dismisses the dialog.
	 */
	protected void showConfirmDialog(String message, final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (type == DIALOG_REAL_NAME) {
							ActivityLauncher.startCertification(
									InvestDetailActivity.this);
						} else if (type == DIALOG_LOGIN) {
							ActivityLauncher.startLogin(
									InvestDetailActivity.this, false);

						}
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * parseResponse turns the body into a ProductDetailResponse before onSuccess or onFailure
	 * receives it.
	 */
	private JsonResponseHandler<ProductDetailResponse> detailCallback = new JsonResponseHandler<ProductDetailResponse>() {
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable,
				String rawJsonData, ProductDetailResponse response) {
			super.onFailure(statusCode, headers, throwable, rawJsonData,
					response);
		}

		@Override
		protected ProductDetailResponse parseResponse(String rawJsonData,
				boolean isFailure) throws Throwable {
			// rawJsonData is parsed as the whole response body, and only its first top-level value is
			// read.
			LogUtils.logInfo("parseResponse", rawJsonData);
				JsonFactory factory = new JsonFactory();
			JsonParser parser = factory.createParser(rawJsonData);
			ObjectMapper mapper = new ObjectMapper();
			ProductDetailResponse response = mapper.readValues(parser,
					ProductDetailResponse.class).next();
			return response;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String rawJsonData,
				ProductDetailResponse response) {
			// Only a reply flagged isSuccess is cached and shown. Otherwise, the server's msg is
			// toasted when present.
			if (response != null && response.isSuccess) {
				// Saves the raw body so that a later offline loadDetail can rebuild the same
				// response from the cache.
				preference.saveInvestDetail("" + investId, rawJsonData);
				detail = response.data;
				// fillDetail is posted to the handler rather than called directly, so view updates
				// run on the handler's looper thread.
				handler.sendEmptyMessage(MSG_REFRESH_DETAIL);
			} else {
				if (response != null && response.msg != null) {
					ToastUtils.showToast(response.msg);
				}
			}
		}
	};
	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main thread's looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_DETAIL:
				fillDetail();
				break;
			}
		};
	};

}
