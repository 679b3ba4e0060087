/*
 * Shows the outage-reporting web page through the shared WebViewActivity base. onCreate sets the
 * layout and web view ids before calling the base, then wires the toolbar back arrow and enables
 * storage and geolocation on the page. On every resume, the page URL is chosen before the base
 * resume runs, preferring the configured report URL, and a view event is logged. Links that lead
 * to the outage map are not loaded here. Instead they record a pending outage-map navigation on
 * the application object and close this screen.
 */
package com.caltavik.hydroone.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.appcompat.widget.Toolbar;

import com.caltavik.android.core.tabs.ui.WebViewActivity;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.HydroOneApp;
import com.caltavik.hydroone.R;

public class ReportOutageActivity extends WebViewActivity {

        @SuppressWarnings("unused")
        private static final String TAG = "ReportOutageActivity";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                layoutId = R.layout.report_outage;
                webViewId = R.id.webview_my_account;
                super.onCreate(savedInstanceState);

                // On API level 36 and above, the window is set to draw the system bar backgrounds
                // and the translucent status flag is cleared.
                if (Build.VERSION.SDK_INT >= 36) {
                    Window window = getWindow();
                    window.setFlags(
                            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    );

                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }

                Toolbar toolbar = findViewById(R.id.toolbar);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toolbar arrow takes the same path as the system back button, so both
                        // use the slide-down exit.
                        onBackPressed();
                    }
                });

                // Enable storage and geolocation for the web page
                WebSettings webSettings = webView.getSettings();
                webSettings.setDatabaseEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setGeolocationEnabled(true);

        }

        @Override
        protected boolean handleUrl(String url) {
                if (url.contains(CfgMgr.getInstance().outageMapURLToSkip) || url.equalsIgnoreCase("ifc://outageMap")) {
                        ((HydroOneApp)appContext).setNextNavigation(HydroOneApp.NAVIGATION_OUTAGE_MAP);
                        this.finish();
                        return true;
                }
                return false;
        }

        private String getReportUrl() {
                String repUrl = CfgMgr.getInstance().reportURL;
                // The string resource is used only when the config value is null; an empty
                // configured URL is still used.
                if (repUrl == null) {
                        repUrl = getString(R.string.report_outage_url);
                }
                return repUrl;
        }

        @Override
        public void onResume() {
                // The URL is set before super.onResume so the value is in place when the base
                // resume runs, and config changes are picked up each time.
                url = getReportUrl();
                super.onResume();
                appContext.logEvent(getString(R.string.analytics_view_report_outage));
        }

        @Override
        public void onStart() {
                super.onStart();
        }

        @Override
        public void onBackPressed() {
                finish();
                // The activity finishes first, and the enter animation is left unchanged while
                // this screen slides out downward.
                overridePendingTransition( R.anim.no_change, R.anim.slide_out_down);
        }
}
