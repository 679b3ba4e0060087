/*
 * Home screen with three buttons: account login, outage map and report outage. Each button is
 * wrapped in an OnSingleClickListener with a one-second delay. A report-outage event from the
 * navigation manager opens the same screen as its button. The outage map depends on the "mapping"
 * disabled-feature entry. When mapping is enabled, the outages tab is selected. When it is
 * disabled, the map button is dimmed and a click shows a dialog, with a store link when an upgrade
 * is required. The login and report screens are started from the parent activity when there is
 * one, using a slide-up animation.
 */
package com.caltavik.hydroone.ui.deprecated;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.caltavik.android.cfgmgr.CfgMgrDisabledFeature;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.ui.TabsActivity;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.HydroOneApp;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.AccountLoginActivity;
import com.caltavik.hydroone.ui.ReportOutageActivity;
import com.caltavik.hydroone.ui.utils.NavigationManager;
import com.caltavik.hydroone.ui.utils.OnSingleClickListener;

@Deprecated
public class HomeActivity extends AppCompatActivity
{
    /**
     * The wait in milliseconds during which repeat clicks on a button are ignored.
     */
    private static final long CLICK_DELAY = 1000L;

    private App appContext;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        // The report-outage event opens that screen; all other codes are ignored here.
        HydroOneApp.getNavigationManager().subscribe(this, new NavigationManager.NavigationChangedHandler() {
            @Override
            public void onNavigationChanged(NavigationManager.NavigationEvent event) {
                switch (event.getEvent()) {
                    case NavigationManager.NavigationEvent.NAVIGATION_MODE_REPORT_OUTAGE:
                        openReportOutage();
                        break;
                    default:
                        break;
                }
            }
        });
        // The button is only faded to half opacity; it stays clickable, and a click then shows the
        // disabled-feature dialog.
        if (CfgMgr.getInstance().getDisabledFeature("mapping").isFeatureDisabled()) {
            ImageButton outageButton = (ImageButton)findViewById(R.id.outage_button);
            outageButton.setAlpha(0.5f);
        }
        final View accountButton = findViewById(R.id.myaccount_button);
        // Each button is looked up and wired only if it exists, so a layout that lacks one still
        // loads.
        if (accountButton != null)
        {
            accountButton.setOnClickListener(new OnSingleClickListener(CLICK_DELAY, new View.OnClickListener() {
                /**
                 * A {@link OnSingleClickListener} wraps another onClickListener and ignores
                 * further clicks that are made in a short period (say 1 second) after the first click
                 */
                @Override
                public void onClick(View view) {
                    openAccountLogin();
                }
            }));
        }
        final View outageButton = findViewById(R.id.outage_button);
        if (outageButton != null)
        {
            outageButton.setOnClickListener(new OnSingleClickListener(CLICK_DELAY, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openOutageMap();
                }
            }));
        }

        final View reportOutageButton = findViewById(R.id.report_outage_button);
        if (reportOutageButton != null)
        {
            reportOutageButton.setOnClickListener(new OnSingleClickListener(CLICK_DELAY, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openReportOutage();
                }
            }));
        }

        // appContext is used for analytics logging by openOutageMap and openReportOutage.
        appContext = (App)getApplicationContext();
    }

    private void openAccountLogin()
    {
        // When this screen is hosted inside another activity, that parent starts the new screen
        // and plays the transition.
        Activity parent = getParent() == null ? this : getParent();
        Intent i = new Intent(this, AccountLoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        parent.startActivity(i);
        parent.overridePendingTransition(R.anim.slide_in_up, R.anim.no_change);
    }

    private void openOutageMap()
    {
        final CfgMgrDisabledFeature disabledFeature = CfgMgr.getInstance().getDisabledFeature("mapping");
        if (!disabledFeature.isFeatureDisabled())
        {
            appContext.logEvent(getString(R.string.analytics_home_page_outage_button));
            // The outages tab is found by its label string on the static tab host.
            TabsActivity.tabHost.setCurrentTabByTag(getString(R.string.outages_tab_lbl));
        }
        else
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // An empty configured message falls back to the built-in mapping-disabled text.
            String msg = (disabledFeature.getDisabledMsg().length() == 0) ? getString(com.caltavik.android.R.string.msg_mapping_disabled) : disabledFeature.getDisabledMsg();
            builder.setMessage(msg).setCancelable(false);

            // When an upgrade is required, "Update" opens the store page and closes this screen,
            // and "Not Now" only closes the dialog. Otherwise there is a single OK button.
            if (disabledFeature.isUpgradeRequired())
            {
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(com.caltavik.android.R.string.market_url) + App.PACKAGE_NAME));
                        startActivity(intent);
                        finish();
                    }
                });
                builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            }
            else
            {
                builder.setPositiveButton(getString(com.caltavik.android.R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            builder.setTitle("Disabled Feature");
            builder.create().show();
        }
    }

    private void openReportOutage()
    {
        Activity parent = getParent() == null ? this : getParent();
        // The analytics event is logged before the screen opens, for both the button and the
        // navigation event.
        appContext.logEvent(getString(R.string.analytics_report_outage_button));
        Intent i = new Intent(this, ReportOutageActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        parent.startActivity(i);
        parent.overridePendingTransition(R.anim.slide_in_up, R.anim.no_change);
    }
}
