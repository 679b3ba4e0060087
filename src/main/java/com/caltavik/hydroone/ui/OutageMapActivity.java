/*
 * Shows the outage map as a WebView through the WebViewActivity base and reloads the map URL from
 * CfgMgr on every resume. When the page asks for location, the web prompt is bridged to the
 * Android runtime permission. If permission is missing, the origin and callback are stored, the
 * permission is requested, and the stored callback is answered in onRequestPermissionsResult. A
 * receiver reloads the page when location providers change; it is registered in onCreate and
 * unregistered in onDestroy. Links to the configured report URL are intercepted and redirected to
 * the home screen.
 */
package com.caltavik.hydroone.ui;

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

import com.flurry.android.FlurryAgent;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.ui.WebViewActivity;
import com.caltavik.android.core.tabs.widgets.ProgressDialog;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.HydroOneApp;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.utils.NavigationManager;

public class OutageMapActivity extends WebViewActivity implements com.caltavik.android.core.tabs.ui.TabsActivity.FlurryActivity {
    /**
     * Request code matched in onRequestPermissionsResult. When the request is made through the tab
     * parent, TabsActivity forwards the result here.
     */
    private static final int PERMISSION_FINE_LOCATION = 2;
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final String TAG = OutageMapActivity.class.getSimpleName();

    /**
     * If the launching intent lacks this extra, or the intent is null, the toolbar stays hidden.
     */
    public static final String SHOW_TOOLBAR_EXTRA_KEY = "key.show_toolbar_extra";

    private final int MENU_ITEM_REFRESH = 0;
    IntentFilter providerChangeFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

    /**
     * Pending geolocation request. These fields are filled only when the page prompts while
     * permission is missing, and are read once the permission result arrives.
     */
    private String geolocationRequestOrigin = null;
    private GeolocationPermissions.Callback geolocationCallback = null;

    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Enabling or disabling a location provider reloads the page, so it runs again with
            // the new provider state.
            if (intent.getAction().equalsIgnoreCase(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                reloadPage();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.mapview;
        webViewId = R.id.webview_outages;
        super.onCreate(savedInstanceState);

        final boolean showToolbar = shouldShowToolbar();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's back arrow goes through onBackPressed, so it closes with the same
        // slide-down transition.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setVisibility(showToolbar ? View.VISIBLE : View.GONE);

        // Paired with unregisterReceiver in onDestroy; both must stay in these lifecycle methods
        // to keep registration balanced.
        this.registerReceiver(myReceiver, providerChangeFilter);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Geolocation must be enabled here, or the page's location requests never reach the prompt
        // handler below.
        webSettings.setGeolocationEnabled(true);

        final Context context = getApplicationContext();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // With permission already granted, the page is allowed at once but not remembered
                // (retain false). Without it, the request is parked and the permission flow
                // starts.
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    geolocationRequestOrigin = origin;
                    geolocationCallback = callback;
                    checkLocationPermissions();
                } else {
                    callback.invoke(origin, true, false);
                }
            }
        });
    }

    private boolean shouldShowToolbar() {
        final Intent intent = getIntent();
        // Example: an intent carrying the extra as true returns true. No extra, or a null intent,
        // returns false.
        return (intent != null && intent.hasExtra(SHOW_TOOLBAR_EXTRA_KEY)
                ? intent.getBooleanExtra(SHOW_TOOLBAR_EXTRA_KEY, false) : false);
    }

    @Override
    protected boolean handleUrl(String url) {
        // Any URL containing reportURLToSkip as a substring is intercepted, and true reports it as
        // handled. The app then switches to the home tab; when the toolbar is shown, this screen
        // also finishes.
        if (url != null && url.contains(CfgMgr.getInstance().reportURLToSkip)) {
            TabsActivity.tabHost.setCurrentTabByTag(getString(R.string.home_tab_lbl));
            if(shouldShowToolbar()) {
                finish();
            }
            // Asks the home screen to open the outage report
            HydroOneApp.getNavigationManager().navigateTo(NavigationManager.NavigationEvent.NAVIGATION_MODE_REPORT_OUTAGE);
            return true;
        } else {
            return false;
        }
    }

    private void checkLocationPermissions() {
        // When Android says a rationale is due, an explanatory dialog appears first, and only its
        // OK button goes on to request the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            String message = getString(R.string.location_request_message);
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

    private void askLocationPermission() {
        // Inside a TabActivity the request is made from the parent. On M and later that parent's
        // onRequestPermissionsResult forwards the result back to the current activity.
        Activity activity = (getParent() instanceof TabActivity ?  getParent() : this);
        ActivityCompat.requestPermissions(
                activity, LOCATION_PERMISSIONS, PERMISSION_FINE_LOCATION
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FINE_LOCATION: {
                // An empty results array, as from a cancelled request, counts as a denial. A grant
                // allows the page and remembers it (true, true); a denial refuses without
                // remembering (false, false).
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
        }
    }

    private void reloadPage() {
        webView.reload();
    }

    @Override
    public void onResume() {
        // The outage URL is reassigned from config on every resume, before the base class's
        // onResume runs.
        url = CfgMgr.getInstance().outageURL;
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, "Refresh")
                .setIcon(R.drawable.ic_menu_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_REFRESH:
                // Refresh reloads the stored url and keeps the cancelable progress dialog in the
                // base class's progressDialog field.
                webView.loadUrl(url);
                progressDialog = ProgressDialog.show(this, null, "Loading...", true, true);
                break;
        }
        // Returns true for any item, including ids other than refresh.
        return true;
    }

    public void onStart() {
        super.onStart();
        new FlurryAgent.Builder().build(this, CfgMgr.getInstance().flurryAppKey);
        FlurryAgent.onStartSession(this);
        FlurryAgent.setCaptureUncaughtExceptions(true);
    }

    public void onStop() {
        super.onStop();
        FlurryAgent.endTimedEvent("Outage Map");
        FlurryAgent.onEndSession(this);
    }

    public void onPause() {
        super.onPause();
        FlurryAgent.endTimedEvent("Outage Map");
    }

    /**
     * Starts "Outage Map" as a timed event (third argument true). stopFlurryEvent, onPause and
     * onStop each end it.
     */
    public void startFlurryEvent() {
        FlurryAgent.logEvent("Outage Map", Util.getDeviceInfo(), true);
    }

    public void stopFlurryEvent() {
        FlurryAgent.endTimedEvent("Outage Map");
    }

    public void BackOnClickListener(View view) {
        OutageMapActivity.this.finish();
    }

    public void openSummary(View view) {
        Intent intent = new Intent(this, OutageSummaryActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    @Override
    public void onBackPressed() {
        // Finishes first, then sets the transition, so the screen slides down as it closes.
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_out_down);
    }
}
