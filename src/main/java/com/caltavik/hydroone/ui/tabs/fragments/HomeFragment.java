/*
 * Runs the home tab, where three buttons lead to account login, the outage map tab and outage
 * reporting. The mapping feature flag from CfgMgr can block the map and show a dialog instead.
 * While the tab is resumed it forces a white status bar with dark icons. It saves the window's
 * settings when the view is created and restores them on pause. A pending navigation request from
 * the application can open the outage map as soon as the tab resumes, and is cleared after being
 * read.
 */
package com.caltavik.hydroone.ui.tabs.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.caltavik.android.cfgmgr.CfgMgrDisabledFeature;
import com.caltavik.android.core.tabs.App;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.HydroOneApp;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.AccountLoginActivity;
import com.caltavik.hydroone.ui.ReportOutageActivity;
import com.caltavik.hydroone.ui.tabs.activity.BaseTabsActivity;

public class HomeFragment extends BaseTabsFragment {
    /**
     * Captured each time the view is created, before onResume changes the window, so onPause
     * restores what was there before this tab.
     */
    private int originalStatusBarColor;
    private int originalSystemUiVisibility;

    public HomeFragment() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.home;
    }

    @Override
    public int getScreenViewEventResource() {
        return R.string.analytics_view_home_page;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Remember the original status bar settings
        Window window = requireActivity().getWindow();
        originalStatusBarColor = window.getStatusBarColor();
        originalSystemUiVisibility = window.getDecorView().getSystemUiVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set a light status bar color
        Window window = requireActivity().getWindow();
        // White is applied on every resume because onPause undoes it each time the tab leaves the
        // foreground.
        window.setStatusBarColor(ContextCompat.getColor(requireActivity(), android.R.color.white));
        final View decorView = window.getDecorView();
        // The light-status-bar flag makes the icons dark so they stay visible on white; it is
        // OR-ed into the current flags so the others are kept.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reset to the original status bar color
        Window window = requireActivity().getWindow();
        window.setStatusBarColor(originalStatusBarColor);
        window.getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
    }
    
    @Override
    public void setupView(View rootView) {
        super.setupView(rootView);

        // Read here only to dim the map button; openOutageMap reads the flag again on each tap, so
        // the value at tap time decides what happens.
        CfgMgrDisabledFeature mapping = CfgMgr.getInstance().getDisabledFeature("mapping");
        View myAccountButton = rootView.findViewById(R.id.myaccount_button);
        if (null != myAccountButton) {
            myAccountButton.setOnClickListener(view -> openAccountLogin());
        }
        // Open outage map
        View outageButton = rootView.findViewById(R.id.outage_button);
        if (null != outageButton) {
            outageButton.setOnClickListener(view -> openOutageMap());
        }
        if (mapping.isFeatureDisabled())
        {
            // A disabled map button stays tappable at half opacity, and a tap shows the disabled
            // dialog instead of switching tabs.
            outageButton.setAlpha(0.5F);
        }
        // Open report outage activity
        View reportOutageButton = rootView.findViewById(R.id.report_outage_button);
        if (null != reportOutageButton) {
            reportOutageButton.setOnClickListener(view -> openReportOutage());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void openAccountLogin() {
        Intent intent = new Intent(requireActivity(), AccountLoginActivity.class);
        // Starts the activity with the same flag and slide-in transition as openReportOutage, but
        // logs no analytics event for this button.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requireActivity().startActivity(intent);
        requireActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_change);
    }

    private void openOutageMap() {
        CfgMgrDisabledFeature mapping = CfgMgr.getInstance().getDisabledFeature("mapping");
        if (mapping.isFeatureDisabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            // An empty configured message falls back to the built-in string resource.
            builder.setMessage((mapping.getDisabledMsg().length() == 0) ? getString(com.caltavik.android.R.string.msg_mapping_disabled) : mapping.getDisabledMsg())
                    .setCancelable(false);
            // When an upgrade is required, Update opens the market_url resource with the package
            // name appended and then finishes the activity, and Not Now only closes the dialog.
            if (mapping.isUpgradeRequired()) {
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(com.caltavik.android.R.string.market_url) + App.PACKAGE_NAME));
                        startActivity(intent);
                        requireActivity().finish();
                    }
                })
                        .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            } else {
                builder.setPositiveButton(getString(com.caltavik.android.R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            }

            builder.setTitle("Disabled Feature");
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The button event is logged, and the activity switches to the outages tab, only when
            // mapping is enabled; the host activity must be a BaseTabsActivity.
            appContext.logEvent(getString(R.string.analytics_home_page_outage_button));
            ((BaseTabsActivity) requireActivity()).switchTab(R.id.navigation_outages, true, true);
        }
    }

    private void openReportOutage() {
        appContext.logEvent(getString(R.string.analytics_report_outage_button));
        final Intent intent = new Intent(requireActivity(), ReportOutageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requireActivity().startActivity(intent);
        requireActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_change);
    }

    @Override
    public void navigateIfSet(@Nullable String navigation) {
        // The pending value is cleared below whatever it was, so a request is acted on at most
        // once, on the first resume after it was set.
        super.navigateIfSet(navigation);

        // Only NAVIGATION_OUTAGE_MAP is acted on. Null and other values are ignored.
        if (null != navigation) {
            switch (navigation) {
                case HydroOneApp.NAVIGATION_OUTAGE_MAP:
                    openOutageMap();
                    break;
            }
        }

        ((HydroOneApp)appContext).setNextNavigation(null);
    }
}
