/*
 * Holds process-wide state for the app: onCreate stores the application context and the static
 * instance, sets up the shared image loader and creates the preference store. Other classes then
 * reach the current user and the foreground flag through getInstance.
 */
package com.fentaria.android.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.fentaria.android.data.DataPreference;
import com.fentaria.android.data.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Iterator;
import java.util.List;

public class CfbbApplication extends Application {

	private Context context;
	private static CfbbApplication instance;
	/**
	 * Starts as true and changes only through setForeground; this class never reads it itself.
	 */
	private boolean foreground = true;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// Stored statically so getInstance hands back the running application instead of
		// constructing a new one.
		instance = this;

		initImageLoader();
		dataPreference = new DataPreference(context);
		com.c.a.c.d(false);

	}

	private DataPreference dataPreference;

	private void initImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);

	}

	/**
	 * Walks the running processes for the one whose pid matches and returns its process name; an
	 * entry whose application-info lookup throws is skipped, and null comes back when nothing
	 * matches.
	 */
	private String getProcessName(int pid) {
		String processName = null;
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
		PackageManager pm = this.getPackageManager();
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = iterator.next();
			try {
				if (info.pid == pid) {
					CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
					return info.processName;
				}
			} catch (Exception e) {
				continue;
			}
		}
		return processName;
	}

	public static CfbbApplication getInstance() {
		if (instance == null) {
			instance = new CfbbApplication();
		}
		return instance;
	}

	private User user;

	/**
	 * Built lazily from the context saved in onCreate, then the same User is returned on every
	 * later call.
	 */
	public User getCurrentUser() {
		if (user == null) {
			user = new User(context);
		}
		return user;
	}


	public boolean getForeground() {
		return foreground;
	}

	public void setForeground(boolean value) {
		this.foreground = value;
	}

	public Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
}
