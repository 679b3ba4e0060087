/*
 * Shows the outage map in a web view and connects the page's geolocation prompts to the Android
 * fine-location runtime permission. When the page asks for location and the permission is missing,
 * the origin and WebView callback are kept in fields. The code then shows a rationale dialog or
 * makes the request directly, and onRequestPermissionsResult answers the kept callback. The
 * request is made on the parent tab activity when there is one, and that parent forwards the
 * result back here. A receiver registered in onCreate and unregistered in onDestroy reloads the
 * page when location providers change, and URLs containing the configured report address leave the
 * map for the report-outage flow.
 */
package com.caltavik.hydroone.ui.deprecated;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltavik.android.core.tabs.ui.WebViewActivity;
import com.caltavik.android.core.tabs.widgets.ProgressDialog;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.HydroOneApp;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.OutageSummaryActivity;
import com.caltavik.hydroone.ui.utils.NavigationManager;

/**
 * Activity for Outage Map
 */
@Deprecated
public class OutageMapActivity extends WebViewActivity {

    /**
     * Only one permission is requested, and onRequestPermissionsResult reads only grantResults[0],
     * so index 0 must stay the fine-location entry.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Request code checked in onRequestPermissionsResult; results arriving with any other code are
     * ignored.
     */
    private static final int PERMISSION_FINE_LOCATION = 2;

    private static final String TAG = OutageMapActivity.class.getSimpleName();

    /**
     * Menu.NONE is 0, so the refresh item gets id 0, which is the case onOptionsItemSelected
     * switches on.
     */
    private final int MENU_ITEM_REFRESH = Menu.NONE;

    IntentFilter providerChangeFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

    public static final String SHOW_TOOLBAR_EXTRA_KEY = "key.show_toolbar_extra";

    /**
     * Origin and callback of the latest page prompt that had to wait for the runtime permission; a
     * newer prompt overwrites both.
     */
    private String geolocationRequestOrigin = null;
    private GeolocationPermissions.Callback geolocationCallback = null;


    @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Inherited fields, assigned before super.onCreate runs.
            layoutId = R.layout.mapview;
            webViewId = R.id.webview_outages;
            super.onCreate(savedInstanceState);

        // False unless the launching intent carries SHOW_TOOLBAR_EXTRA_KEY set to true, in which
        // case the toolbar stays gone.
        boolean showToolbar = shouldShowToolbar();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so the toolbar arrow gets the same finish and
                // slide-down transition.
                onBackPressed();
            }
        });

        toolbar.setVisibility(showToolbar ? View.VISIBLE : View.GONE);

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(myReceiver, providerChangeFilter);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        final Context context = getApplicationContext();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Without the permission, the prompt is parked in the fields and answered later
                // from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    geolocationRequestOrigin = origin;
                    geolocationCallback = callback;
                    checkLocationPermissions();
                } else{
                    // Allows the origin but does not retain the decision, so the page is asked
                    // again on its next prompt.
                    callback.invoke(origin, true, false);
                }
            }
        });
    }

    private boolean shouldShowToolbar() {
        // Stays false when there is no intent or the extra is absent.
        boolean showToolbar = false;

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(SHOW_TOOLBAR_EXTRA_KEY)) {
            showToolbar = intent.getBooleanExtra(SHOW_TOOLBAR_EXTRA_KEY, false);
        }

        return showToolbar;
    }

    @Override
    protected boolean handleUrl(String url) {
        // Null or non-matching URLs return false; a match switches the static tab host to the home
        // tab, requests the report-outage navigation and returns true.
        if (url != null && url.contains(CfgMgr.getInstance().reportURLToSkip)) {
            TabsActivity.tabHost.setCurrentTabByTag(getString(R.string.home_tab_lbl));
            // When shown with a toolbar, the activity also closes itself before the navigation
            // request.
            if (shouldShowToolbar()) {
                finish();
            }
            HydroOneApp.getNavigationManager().navigateTo(NavigationManager.NavigationEvent.NAVIGATION_MODE_REPORT_OUTAGE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a rationale dialog when needed, otherwise requests the location permission directly
     */
    private void checkLocationPermissions() {
        // True when the user has declined before without choosing not to be asked again; then the
        // request waits for the dialog's OK button.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {

            final String message = getString(R.string.location_request_message);

            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            askLocationPermission();
                        }
                    }).show();
        } else {
            askLocationPermission();
        }
    }

    /**
     * Requests the location permission, through the parent tab activity when there is one
     */
    private void askLocationPermission() {
        // Inside a TabActivity the request is made on the parent, whose onRequestPermissionsResult
        // forwards the result to the current tab's activity and so reaches this class.
        Activity activity = getParent();
        if (!(activity instanceof TabActivity)) {
            activity = this;
        }

        ActivityCompat.requestPermissions(activity,
                LOCATION_PERMISSIONS,
                PERMISSION_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On grant, the stored origin is allowed and the decision retained. Denial, or an empty
        // result array from a cancelled request, answers deny without retaining.
        if (requestCode == PERMISSION_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (geolocationCallback != null) {
                    geolocationCallback.invoke(geolocationRequestOrigin, true, true);
                }
            } else {
                if (geolocationCallback != null) {
                    geolocationCallback.invoke(geolocationRequestOrigin, false, false);
                }
            }
        }
    };

    private void reloadPage() {
        webView.reload();
    }


    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the filter's action check before reloading the current page.
            if (intent.getAction().equalsIgnoreCase(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                reloadPage();
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Loads the inherited url on every resume, so coming back to the screen fetches the map
        // again.
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, "Refresh")
                .setIcon(com.caltavik.android.R.drawable.ic_menu_refresh);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_REFRESH:
                webView.loadUrl(url);
                // Kept in the inherited progressDialog field.
                progressDialog = ProgressDialog.show(this, null, "Loading...", true, true);
                break;
        }
        // Returns true for every item, not only the refresh item.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs the map view event on each start, including returns from other screens.
        appContext.logEvent(getString(R.string.analytics_view_outage_map));
    }

    public void BackOnClickListener(View view){
        this.finish();
    }

    public void openSummary(View view){
        Intent intent=new Intent(this, OutageSummaryActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(myReceiver);
    }

    //Custom transition
    @Override
    public void onBackPressed() {
        finish();
        // The closing screen slides down while the one beneath keeps still.
        overridePendingTransition(R.anim.no_change, R.anim.slide_out_down);
    }

}
