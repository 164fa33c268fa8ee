/*
 * Shows the system settings screen: a red custom action bar with a back control, the app's version
 * name, and three tappable rows. onCreate builds the action bar before setting the content view,
 * then fills the version and wires each row to this activity's onClick. onClick branches on the
 * clicked view's id to run an update check or open the auto-bid or about screen.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.data.Constants;

public class SysSettingActivity extends BaseActivity implements OnClickListener {
	private TextView versionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_sys_setting);
		initViews();
	}

	/**
	 * Swaps the stock action bar for the shared custom layout, paints it red, sets a white title
	 * and makes the back area call onBackPressed. Returns false and changes nothing when the
	 * window has no action bar; onCreate ignores the result.
	 */
	private boolean initActionBar() {
		boolean result = false;
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			bar.setCustomView(R.layout.common_actionbar_layout);

			bar.getCustomView().findViewById(R.id.common_actionbar_root)
					.setBackgroundColor(getResources().getColor(R.color.actionbar_red));
			TextView title = (TextView) bar.getCustomView().findViewById(R.id.actionbar_title);
			title.setTextColor(getResources().getColor(R.color.white));
			title.setText(getString(R.string.activity_title_sys_setting));

			ImageView backImage = (ImageView) bar.getCustomView().findViewById(R.id.actionbar_back);
			backImage.setImageResource(R.mipmap.ic_back_white);
			bar.getCustomView().findViewById(R.id.layout_actionbar_back)
					.setOnClickListener(new OnClickListener() {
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
	 * Must run after setContentView, since findViewById only finds views in the content that is
	 * already set. The version text comes from Constants.getVersionName, and this activity handles
	 * clicks on the version, about and auto-bid rows.
	 */
	private void initViews() {
		versionView = (TextView) findViewById(R.id.tv_sys_setting_version);
		String version = Constants.getVersionName(this);
		versionView.setText(version);
		findViewById(R.id.layout_sys_setting_version).setOnClickListener(this);
		findViewById(R.id.layout_sys_setting_about).setOnClickListener(this);
		findViewById(R.id.layout_sys_setting_auto_bid).setOnClickListener(this);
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
		case R.id.layout_sys_setting_version:{
			// The update manager is built from this activity and the inherited preference. Any
			// exception from building it or from checkUpdate is logged and reported with a toast,
			// so the settings screen stays open.
			try {
				UpdateManager manager = new UpdateManager(this, preference);
				manager.checkUpdate(false);
			} catch (Exception e) {
				e.printStackTrace();
				showToastRes(R.string.get_update_fail);
			}
			break;
		}
		case R.id.layout_sys_setting_auto_bid:{
			ActivityLauncher.startAutoBid(this);
			break;
		}
		case R.id.layout_sys_setting_about:{
			ActivityLauncher.startAbout(this);
			break;
		}
		default:
			break;
		}
	}
}
