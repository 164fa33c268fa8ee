/*
 * Hosts the app's four main screens as fragments declared in the layout, and switches between them
 * with a bottom radio group whose TabCheckListener hides all four and shows one. Tapping the
 * action-bar title on the invest tab opens SelectInvestTypeActivity. Its result flows through
 * onActivityResult into showInvestType, which retitles the bar and tells the invest fragment to
 * switch type. Broadcasts registered in onCreate (and unregistered in onDestroy) can also jump to
 * the invest tab with a given type, or back to the home tab after login. The loginPromptShown flag
 * is shared between the mine tab and the logout dialog so that opening the mine tab while logged
 * out does not launch login on every tap.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.fragment.InvestDefaultFragment;
import com.fentaria.android.fragment.MineFragment;
import com.fentaria.android.util.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomePageActivity extends BaseActivity implements OnClickListener {
	/**
	 * Request codes let onActivityResult tell which launched screen is answering; only the
	 * invest-type code is public, so other classes can reuse it.
	 */
	private static final int REQUEST_INVEST = 2;
	private static final int REQUEST_MINE = 3;
	private static final int REQUEST_LOGIN = 1;
	public static final int REQUEST_SELECT_INVEST_TYPE = 0;

	/**
	 * Set when login is launched from the mine tab or from logout. If the mine tab is checked
	 * again while still logged out, the flag is only cleared, so the next check after that prompts
	 * again.
	 */
	private boolean loginPromptShown = false;

	private View titleLayout;
	private TextView titleView;
	private Fragment[] fragments;

	private RadioGroup bottomTabGroup;
	private RadioButton investRadio;
	private RadioButton homeRadio;

	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;

	/**
	 * -1 means no type chosen yet. onActivityResult compares against it to skip reselecting the
	 * current type.
	 */
	private int selectedInvestTypeId = -1;
	private ArrayList<String> investTypeNames = new ArrayList<String>();

	// ActionBar
	private ActionBar actionBar;
	private ImageView dropdownIcon;
	private View actionBarLayout;
	private TextView loginOutView;

	private HomeActionReceiver receiver;

	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
			// Exceptions are swallowed, for example the IllegalArgumentException Android throws
			// when the receiver was never registered because onCreate failed earlier.
			unregisterReceiver(receiver);
		}catch(Exception e){
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page);

		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.home_actionbar_layout);

		// The custom action-bar view is found through the activity's findViewById, so
		// setCustomView must run before these lookups.
		actionBarLayout = findViewById(R.id.layout_actonbar);
		actionBarLayout.setBackgroundColor(getResources().getColor(R.color.actionbar_red));

		titleLayout = findViewById(R.id.layout_title);
		titleLayout.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomePageActivity.this, SelectInvestTypeActivity.class);
				startActivityForResult(intent, REQUEST_SELECT_INVEST_TYPE);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		dropdownIcon = (ImageView) findViewById(R.id.actionbar_dropdown);
		loginOutView = (TextView) findViewById(R.id.actionbar_login_out);
		loginOutView.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				confirmLogout();
			}
		});

		titleView = (TextView) findViewById(R.id.actionbar_title);
		titleView.setTextColor(getResources().getColor(R.color.white));
		titleView.setText(R.string.activity_title_homepage);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);

		// init fragments
		fragments = new Fragment[4];
		// Index order matters: 0 home, 1 invest, 2 news, 3 mine. TabCheckListener, showInvestType
		// and the receiver all address fragments by these positions.
		fragmentManager = getSupportFragmentManager();
		fragments[0] = fragmentManager
				.findFragmentById(R.id.fragement_home);
		fragments[1] = fragmentManager
				.findFragmentById(R.id.fragement_invest);
		fragments[2] = fragmentManager
				.findFragmentById(R.id.fragement_news);
		fragments[3] = fragmentManager
				.findFragmentById(R.id.fragement_mine);
		// Every fragment is hidden first and only the home fragment is shown, matching the home
		// radio as the starting tab.
		fragmentTransaction = fragmentManager.beginTransaction()
				.hide(fragments[0]).hide(fragments[1])
				.hide(fragments[2]).hide(fragments[3]);
		fragmentTransaction.show(fragments[0]).commit();

		// Runs after the fragments array is filled, because the tab listener reads it as soon as a
		// radio is checked.
		initBottomTabs();

		// intent filter
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("HOME_CDB_CLICK");
		intentFilter.addAction("HOME_FDB_CLICK");
		intentFilter.addAction("HOME_XDB_CLICK");
		intentFilter.addAction("LOGIN_SUCCESS");
		receiver = new HomeActionReceiver();
		// The receiver touches views and fragments, so it must be registered only after they are
		// initialised above.
		this.registerReceiver(receiver, intentFilter);

		// auto check update
		try{
			// Update-check failures are printed and ignored, so the home screen still opens.
			new UpdateManager(this, preference).checkUpdate(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void initBottomTabs(){
		bottomTabGroup = (RadioGroup) findViewById(R.id.rg_home_bottom);
		bottomTabGroup.setOnCheckedChangeListener(new TabCheckListener());
		homeRadio = (RadioButton) findViewById(R.id.rb_homepage);
		investRadio = (RadioButton) findViewById(R.id.rb_invest);
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for invest, login and mine (the avatar crop) are handled even without extras, so
		// MineFragment hears of a crop that brought no photo. Every other request code is dropped
		// when there are no extras.
		if ((data == null || data.getExtras() == null)
				&& (requestCode != REQUEST_INVEST && requestCode != REQUEST_LOGIN && requestCode != REQUEST_MINE)) {
			return;
		}

		switch (requestCode) {
		case REQUEST_SELECT_INVEST_TYPE:
			if(resultCode == Activity.RESULT_OK){
				// just switch 
				String typeName = data.getStringExtra("INVEST_TYPENAME");
				// -2 marks a missing extra, which is distinct from the initial -1 of
				// selectedInvestTypeId.
				int typeId = data.getIntExtra("INVEST_TYPEID", -2);

				//not select or be the same
				if(typeId == -2 || typeId == selectedInvestTypeId)
					return;		

				showInvestType(typeId, typeName);	
			}
			break;
		case REQUEST_LOGIN:
		case REQUEST_INVEST:
		case REQUEST_MINE:
			// Null entries in the list fail instanceof and are skipped, so only MineFragment
			// instances receive the result.
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for (Fragment fragment : fragments) {
				if (fragment instanceof MineFragment) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
			break;
		default:
			break;
		}
	}	

	/**
	 * Assumes fragments[1] is an InvestDefaultFragment; any other type throws ClassCastException
	 * here.
	 */
	private void showInvestType(int typeId, String typeName){		
		selectedInvestTypeId = typeId;
		titleView.setText(typeName);	

		InvestDefaultFragment investFragment = (InvestDefaultFragment) fragments[1];
		investFragment.switchType(selectedInvestTypeId);	
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Each HOME_* action carries TYPE_ID, with its own default of 2, 1 or 3, and TYPE_NAME.
	 * Checking the invest radio fires TabCheckListener synchronously and sets a generic title, so
	 * the type name is written afterwards to overwrite it.
	 */
	private class HomeActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("HOME_CDB_CLICK")) {
				selectedInvestTypeId = intent.getIntExtra("TYPE_ID", 2);
				String typeName = intent.getStringExtra("TYPE_NAME");
				//check investRadio
				bottomTabGroup.check(investRadio.getId());
				InvestDefaultFragment investFragment = (InvestDefaultFragment) fragments[1];
				investFragment.switchType(selectedInvestTypeId);

				titleView.setText(typeName);	
			}

			if (intent.getAction().equals("HOME_FDB_CLICK")) {
				selectedInvestTypeId = intent.getIntExtra("TYPE_ID", 1);
				String typeName = intent.getStringExtra("TYPE_NAME");
				//check investRadio
				bottomTabGroup.check(investRadio.getId());
				InvestDefaultFragment investFragment = (InvestDefaultFragment) fragments[1];
				investFragment.switchType(selectedInvestTypeId);

				titleView.setText(typeName);	
			}

			if (intent.getAction().equals("HOME_XDB_CLICK")) {
				selectedInvestTypeId = intent.getIntExtra("TYPE_ID", 3);
				String typeName = intent.getStringExtra("TYPE_NAME");
				//check investRadio
				bottomTabGroup.check(investRadio.getId());
				InvestDefaultFragment investFragment = (InvestDefaultFragment) fragments[1];
				investFragment.switchType(selectedInvestTypeId);

				titleView.setText(typeName);	
			}else if (intent.getAction().equals("LOGIN_SUCCESS")) {
				// After a successful login, the user is returned to the home tab.
				bottomTabGroup.check(homeRadio.getId());
			}
		}
	}

	class TabCheckListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The hides only take effect when a branch commits. The mine branch commits nothing
			// while logged out, so the previous fragment stays visible.
			fragmentTransaction = fragmentManager.beginTransaction()
			.hide(fragments[0]).hide(fragments[1])
			.hide(fragments[2]).hide(fragments[3]);
			switch (checkedId) {
			case R.id.rb_homepage:
				// The title is clickable only on the invest tab, together with the visible
				// dropdown icon, so the type picker opens only there.
				titleLayout.setEnabled(false);
				
				dropdownIcon.setVisibility(View.GONE);
				loginOutView.setVisibility(View.GONE);
				
				titleView.setText(getString(R.string.activity_title_homepage));
				actionBar.show();

				// fragment
				fragmentTransaction.show(fragments[0]).commitAllowingStateLoss();
				break;

			case R.id.rb_invest:
				titleLayout.setEnabled(true);
				dropdownIcon.setVisibility(View.VISIBLE);
				loginOutView.setVisibility(View.GONE);
				
				titleView.setText("所有项目");
				actionBar.show();

				// fragment
				fragmentTransaction.show(fragments[1]).commitAllowingStateLoss();
				break;
				
			case R.id.rb_news:		
				loginOutView.setVisibility(View.GONE);
				titleLayout.setEnabled(false);
				dropdownIcon.setVisibility(View.GONE);
				titleView.setText("新闻资讯列表");
				actionBar.show();
				
				// fragment
				fragmentTransaction.show(fragments[2]).commitAllowingStateLoss();
				break;
				
			case R.id.rb_mine:
				// Logged out, with no prompt pending: mark the prompt and open login instead of
				// showing the mine fragment.
				if (!CfbbApplication.getInstance().getCurrentUser().isLogined() && !loginPromptShown) {
					loginPromptShown = true;
					ActivityLauncher.startLogin(HomePageActivity.this, true);
				} else {
					if(CfbbApplication.getInstance().getCurrentUser().isLogined()){
						// title layout	
						loginOutView.setVisibility(View.VISIBLE);
						titleLayout.setEnabled(false);
						dropdownIcon.setVisibility(View.GONE);
						titleView.setText("我的财富");
						actionBar.show();
						
						// fragment
						fragmentTransaction.show(fragments[3]).commitAllowingStateLoss();
					}
					else{
						loginPromptShown = false;
					}
				}
				break;
			}
		}
	}

	/**
	 * On confirm, the user's login info is cleared and login opens. The flag is set first so that
	 * a later check of the mine tab while logged out clears it rather than prompting again.
	 */
	protected void confirmLogout(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认退出登录吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CfbbApplication.getInstance().getCurrentUser().clearLoginInfo();
				loginPromptShown = true;
				ActivityLauncher.startLogin(HomePageActivity.this, true);
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Back exits only if pressed twice within quitIntervalMillis. For example, presses at 0 ms and
	 * 2500 ms exit, while a second press at 3500 ms only shows the toast and restarts the window.
	 */
	long lastBackPressTime = 0;
	int quitIntervalMillis = 3000;

	@Override
	public void onBackPressed() {
		long curTimeInMillis = Calendar.getInstance().getTimeInMillis();
		if (curTimeInMillis - lastBackPressTime < quitIntervalMillis) {
			try {
				// Exceptions from the default back handling are swallowed so that exiting does not
				// crash.
				super.onBackPressed();
			} catch (Exception e) {
			}
		} else {
			ToastUtils.showToastRes(R.string.string_press_to_quit);
			lastBackPressTime = curTimeInMillis;
		}
	}

}
