/*
 * Splash screen that, on each resume, runs a background task to initialise settings and
 * configuration. When the task completes, it stores that the first run is over and checks for an
 * app update. The update check either shows a store dialog or calls finishLoading. finishLoading
 * commits pending preferences, opens the tabbed main screen and closes the splash. Pausing cancels
 * the task and dismisses any open update dialog, and the next resume starts the whole sequence
 * again.
 */
package com.caltavik.hydroone.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.tabs.activity.BaseTabsActivity;

public class SplashActivity extends com.caltavik.android.core.tabs.ui.SplashActivity
{
    private AppInitTask appInitTask;
    private AlertDialog updateDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A new task is made on every resume because an AsyncTask instance can be executed only
        // once.
        appInitTask = new AppInitTask();
        appInitTask.execute(new String[] {});
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The next resume loads again and shows its own dialog, so none stacks up and none
        // opens on a screen that has gone.
        appInitTask.cancel(false);
        if (updateDialog != null)
        {
            updateDialog.dismiss();
        }
    }

    /**
     * UPGRADE_REQUIRED shows a dialog that cannot be cancelled and has no "not now" button, so the
     * only way out is the store. UPGRADE_AVAIL adds a "not now" that continues. Any other value
     * continues straight away.
     */
    private void checkAppVersion()
    {
        // UPGRADE_REQUIRED and UPGRADE_AVAIL both lead to a dialog; any other value goes straight
        // to finishLoading.
        int result = CfgMgr.getAppUpdateType();
        if (result == CfgMgr.UPGRADE_REQUIRED || result == CfgMgr.UPGRADE_AVAIL)
        {
            boolean forceUpdate = false; 
            if (result == CfgMgr.UPGRADE_REQUIRED)
                forceUpdate = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            int titleId = (forceUpdate) ? 
                    com.caltavik.android.R.string.update_title_new_version_required : 
                        com.caltavik.android.R.string.update_title_new_version_available;
            int msgId = (forceUpdate) ? com.caltavik.android.R.string.update_required : com.caltavik.android.R.string.update_optional;

            builder.setTitle(titleId)
            .setMessage(getString(msgId))
            .setCancelable(false)
            .setPositiveButton(com.caltavik.android.R.string.update_button_get_update, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                    // Get-update opens the store page for this package and finishes the splash
                    // without reaching the main screen.
                    dialog.cancel();
                    Intent intent = new Intent(Intent.ACTION_VIEW, 
                            Uri.parse("market://details?id=" + App.PACKAGE_NAME));
                    startActivity(intent);            
                    finish();
                }
            });

            // Only the optional update gets the negative button, and it continues to the main
            // screen through finishLoading.
            if (result == CfgMgr.UPGRADE_AVAIL)
            {
                builder.setNegativeButton(com.caltavik.android.R.string.update_button_not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        dialog.cancel();
                        finishLoading();
                    }
                });
            }
            updateDialog = builder.create();
            // The dialog is kept in a field so onPause can dismiss it.
            updateDialog.show();
        }
        else 
        {
            finishLoading();
        }
    }

    @Override
    protected void finishLoading() 
    {
        // Nothing happens while isFirstRun is true. AppInitTask clears it before checkAppVersion
        // runs, so the paths in this file always continue.
        if (!isFirstRun) 
        {
            if (prefsEditor != null) 
            {
                // Pending preference edits are committed before the splash is replaced by
                // BaseTabsActivity.
                prefsEditor.commit();
            }

            startActivity(new Intent(this, BaseTabsActivity.class));
            finish();
        }		
    }


    private class AppInitTask extends AsyncTask<String, String, Boolean>
    {

        @Override
        protected Boolean doInBackground(String... params) 
        {
            // The result is always true. Initialisation failures are printed and swallowed, so the
            // version check still runs with whatever configuration was loaded.
            Boolean result = true;

            try {
                Settings.initialize();
                CfgMgr.initialize();
                CfgMgr.getInstance().loadConfig();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Because the task is cancelled in onPause, AsyncTask skips this method for a cancelled
         * run, so no dialog appears after the screen has paused.
         */
        @Override
        protected void onPostExecute(Boolean result) 
        {
            super.onPostExecute(result);

            // no longer first time run
            isFirstRun = false;
            // The flag is written and committed before the version check, so the first run is
            // marked over even if the user then leaves for the store.
            prefsEditor.putBoolean("firstRun", isFirstRun);
            prefsEditor.commit();	

            checkAppVersion();
        }

    }

}
