/*
 * Reads stored settings at start, records the installed version name in Settings.APP_VERSION and
 * queues it as the new lastVersion preference. needsUpdate is cleared when the installed version
 * compares greater than the stored one. finishLoading commits the queued edits, starts the next
 * screen and closes this one. One overload prefers a TabsActivity class in the app package over
 * the bundled one, and the other starts a given class. In the code here, finishLoading is called
 * only when the package info lookup fails.
 */
package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.caltavik.android.R;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.Settings;

public class SplashActivity extends Activity {

	/**
	 * Read from the "firstRun" preference, which counts as true when it is unset.
	 */
	protected boolean isFirstRun = true;
	protected boolean needsUpdate;
	protected String lastVersion;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Context context = getApplicationContext();
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		isFirstRun = prefs.getBoolean("firstRun", true);

		prefsEditor = prefs.edit();

		needsUpdate = prefs.getBoolean("needsUpdate", false);
		// "1.0" is used when no version has been stored.
		lastVersion = prefs.getString("lastVersion", "1.0");
		try {
			Settings.APP_VERSION =
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			int result = CfgMgr.compareVersionStrings(Settings.APP_VERSION, lastVersion);
			// Only VERSION_GREATER clears needsUpdate. Any other result keeps the stored value.
			if (result == CfgMgr.VERSION_GREATER) {
				needsUpdate = false;
			}
			// This is only queued in the editor; it is written when finishLoading commits.
			prefsEditor.putString("lastVersion", Settings.APP_VERSION);
		} catch (PackageManager.NameNotFoundException e) {
			finishLoading();
			return;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void finishLoading() {
		if (prefsEditor != null) prefsEditor.commit();
		Intent intent;
		// prefer an app-specific TabsActivity if one exists in the app package
		try {
			// The class name is App.PACKAGE_NAME followed by ".ui.TabsActivity". If no such class
			// exists, this package's TabsActivity is used.
			intent = new Intent().setClass(this,
					Class.forName(App.PACKAGE_NAME + ".ui." + "TabsActivity"));
		} catch (ClassNotFoundException e) {
			intent = new Intent().setClass(this, TabsActivity.class);
		}
		startActivity(intent);
		finish();
	}

	protected void finishLoading(Class<?> cls) {
		if (prefsEditor != null) prefsEditor.commit();
		// With a null class, the edits are still committed but nothing is started and the splash
		// screen stays open.
		if (cls != null) {
			startActivity(new Intent().setClass(this, cls));
			finish();
		}
	}
}
