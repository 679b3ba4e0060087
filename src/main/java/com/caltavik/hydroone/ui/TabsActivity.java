/*
 * Subclass of the core tab host that reloads Settings and CfgMgr when Android recreates it from
 * saved state, using a reloadCfg flag written on every save. It also forwards runtime permission
 * results to the current tab's activity.
 */
package com.caltavik.hydroone.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.caltavik.android.core.tabs.Settings;
import com.caltavik.hydroone.CfgMgr;

public class TabsActivity extends com.caltavik.android.core.tabs.ui.TabsActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      Log.d("ifactor", "Reinitializing (Application killed with Task Manager/Android)...");

      // The flag exists only if onSaveInstanceState ran. Any reload exception is swallowed, so
      // super.onCreate still runs, and it runs after the reload.
      if (savedInstanceState.getBoolean("reloadCfg", false)){
        try {
          Settings.initialize();
          CfgMgr.initialize();
          CfgMgr.getInstance().loadConfig();
        } catch (Exception ignore){
        }
      }
    }

    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("reloadCfg", true);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Below M nothing is forwarded.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      getCurrentActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
