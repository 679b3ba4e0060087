/*
 * Builds the home screen's three buttons. Each button wraps its real handler in an
 * OnSingleClickListener with the same delay, then opens account login, switches to the outages
 * tab, or launches the report-outage screen. The screen also subscribes to the app's
 * NavigationManager so that an event can trigger the report-outage launch. CfgMgr's "mapping"
 * disabled-feature entry is read twice: once at creation to dim the outage button, and again on
 * every outage tap to choose between switching tabs and showing a dialog.
 */
package com.caltavik.hydroone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.caltavik.android.cfgmgr.CfgMgrDisabledFeature;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.HydroOneApp;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.utils.NavigationManager;
import com.caltavik.hydroone.ui.utils.OnSingleClickListener;

/**
 * Home tab screen with account, outage-map and report-outage buttons. The report-outage screen can
 * also be opened from elsewhere through the report-outage navigation event, which OutageMapActivity
 * sends.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Shared by all three button listeners below, so each wraps its handler in an
     * OnSingleClickListener with the same value.
     */
    private static final long CLICK_DELAY = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // The handler checks the event code and reacts only to the report-outage event. Any other
        // navigation event passes through with no effect on this screen.
        HydroOneApp.getNavigationManager().subscribe(this, new NavigationManager.NavigationChangedHandler() {
            @Override
            public void onNavigationChanged(NavigationManager.NavigationEvent event) {
                if (event.getEvent() == NavigationManager.NavigationEvent.NAVIGATION_MODE_REPORT_OUTAGE) {
                    openReportOutage();
                }
            }
        });

        // Dimming only changes how the button looks; it stays clickable. A tap still reaches
        // openOutageMap, which rechecks the same flag and shows the disabled-feature dialog.
        if (CfgMgr.getInstance().getDisabledFeature("mapping").isFeatureDisabled()) {
            ((ImageButton) findViewById(R.id.outage_button)).setAlpha(0.5f);
        }

        final View openAccountButton = findViewById(R.id.myaccount_button);
        // Each lookup is null-checked, so a layout without one of these buttons still loads and
        // simply gets no listener for it.
        if (openAccountButton != null)
            openAccountButton.setOnClickListener(new OnSingleClickListener(
                    CLICK_DELAY,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAccountLogin();
                        }
                    })
            );

        final View openOutageMapButton = findViewById(R.id.outage_button);
        if (openOutageMapButton != null)
            openOutageMapButton.setOnClickListener(new OnSingleClickListener(
                    CLICK_DELAY,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openOutageMap();
                        }
                    })
            );

        final View openReportOutage = findViewById(R.id.report_outage_button);
        if (openReportOutage != null)
            openReportOutage.setOnClickListener(new OnSingleClickListener(
                    CLICK_DELAY,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openReportOutage();
                        }
                    })
            );
    }

    private void openAccountLogin() {
        // When this screen runs inside a parent, the launch and its slide transition are made from
        // the parent. Otherwise this activity does it itself.
        Activity activity =
                (this.getParent() == null ? this : this.getParent());
        Intent intent = new Intent(this, AccountLoginActivity.class);
        // The intent is built with this activity as context but may be started from the parent
        // chosen above.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        // The incoming screen slides up while the outgoing one stays put. This call follows
        // startActivity so that it applies to that launch.
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.no_change);
    }

    private void openOutageMap() {
        CfgMgrDisabledFeature disabled_feature = CfgMgr.getInstance()
                .getDisabledFeature("mapping");
        // Enabled case: the tap is logged, then the tab host switches by the outages label string.
        // The tab's tag must equal that string resource for the switch to find it.
        if (!disabled_feature.isFeatureDisabled()) {
            FlurryAgent.logEvent("Home Page Outage Button", Util.getDeviceInfo());
            TabsActivity.tabHost.setCurrentTabByTag(getString(R.string.outages_tab_lbl));
        } else {
            // Disabled case: the tap is logged under a separate event name, then a non-cancelable
            // dialog explains why, so the user must press one of its buttons.
            FlurryAgent.logEvent("Home Page Outage Button, Disabled", Util.getDeviceInfo());
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            // A configured message wins. If getDisabledMsg() returns a zero-length string, the
            // msg_mapping_disabled resource is shown instead.
            builder.setMessage(
                    disabled_feature.getDisabledMsg().length() == 0 ?
                            getString(R.string.msg_mapping_disabled): disabled_feature.getDisabledMsg())
                    .setCancelable(false);
            // When an upgrade is required, the dialog offers "Update" and "Not Now" instead of a
            // single OK button.
            if (disabled_feature.isUpgradeRequired()) {
                builder.setPositiveButton(
                        "Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The store link is the market_url resource with App.PACKAGE_NAME
                                // appended directly, with no separator added.
                                Intent myIntent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(
                                                getString(R.string.market_url) + App.PACKAGE_NAME
                                        )
                                );
                                HomeActivity.this.startActivity(myIntent);
                                // After the store link is opened, this screen is closed.
                                HomeActivity.this.finish();
                            }
                        }
                ).setNegativeButton(
                        "Not Now",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
            } else {
                // Without an upgrade requirement, OK only closes the dialog and leaves the user on
                // the home screen.
                builder.setPositiveButton(
                        getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
            }
            builder.setTitle("Disabled Feature");
            builder.create().show();
        }
    }

    private void openReportOutage() {
        // As with the login screen, a standalone activity launches it itself.
        Activity activity =
                (this.getParent() == null ? this : this.getParent());
        // Both the report-outage button and the navigation event reach this method, so both are
        // logged under the same event.
        FlurryAgent.logEvent("Report Outage Button", Util.getDeviceInfo());
        Intent intent = new Intent(this, ReportOutageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.no_change);
    }
}
