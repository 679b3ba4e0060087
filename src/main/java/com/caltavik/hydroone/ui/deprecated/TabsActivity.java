/*
 * Extends the shared tab host so it can restore configuration after the process is killed and pass
 * permission results to the current tab's activity. onSaveInstanceState always stores the
 * reloadCfg flag. A restored bundle therefore makes onCreate reinitialize Settings and CfgMgr and
 * reload the configuration before the parent builds its tabs.
 */
package com.caltavik.hydroone.ui.deprecated;

import android.os.Bundle;
import android.util.Log;

import com.caltavik.android.core.tabs.Settings;
import com.caltavik.hydroone.CfgMgr;

@Deprecated
public class TabsActivity extends com.caltavik.android.core.tabs.ui.TabsActivity {
    @Override
    public void onCreate(Bundle icicle) {
        //If restarting, reload the configuration
        if(icicle!=null) {
            Log.d("ifactor", "Reinitializing (Application killed with Task Manager/Android)...");
            // Defaults to false for a bundle that lacks the flag.
            boolean reloadCfg=icicle.getBoolean("reloadCfg", false);
            if(reloadCfg) {
                // Any exception during reinitialization is swallowed, and creation carries on.
                try {
                    Settings.initialize();
                    CfgMgr.initialize();
                    CfgMgr.getInstance().loadConfig();
                } catch(Exception e) {}
            }
        }
        super.onCreate(icicle);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putBoolean("reloadCfg", true);
    }


    /**
     * Forwards the result of a runtime permission request to the current tab's activity
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // This is the path by which a tab activity that made a request on this parent receives the
        // result.
        getCurrentActivity().onRequestPermissionsResult(requestCode, permissions,grantResults);
    }



}
