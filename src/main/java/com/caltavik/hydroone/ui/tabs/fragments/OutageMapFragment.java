/*
 * Shows the configured outage page in a WebView and connects the page's geolocation requests to
 * the Android location permission. setupView sets up the toolbar, registers the permission
 * launcher and a provider-change receiver, and configures the WebView. onResume then loads the URL
 * from CfgMgr, so the page is loaded again on every resume. When the page asks for location and
 * the permission is missing, the origin and callback wait in fields until the permission result or
 * the rationale dialog's cancel answers them. onDestroyView unregisters the receiver and destroys
 * the WebView.
 */
package com.caltavik.hydroone.ui.tabs.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltavik.android.core.tabs.widgets.ProgressDialog;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.tabs.activity.BaseTabsActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OutageMapFragment extends BaseTabsFragment {

    private static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final int PERMISSION_FINE_LOCATION = 2;

    /**
     * Matches only location provider changes. It is registered on the activity in setupView and
     * released in onDestroyView, so it lives as long as the WebView it reloads.
     */
    IntentFilter providerChangeFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
    /**
     * Started by askLocationPermission. Its result answers whatever geolocation callback is stored
     * in the two fields below.
     */
    private ActivityResultLauncher<String> requestLocationPermission;
    /**
     * Set only when the page asks for location while the permission is missing. Both fields keep
     * their values after the request has been answered.
     */
    private String geolocationRequestOrigin = null;
    private GeolocationPermissions.Callback geolocationCallback = null;

    /**
     * Static, so the result of the latest verify2_0features call is shared by every instance of
     * this fragment.
     */
    protected static boolean has_2_0_features = false;

    protected String url = null;

    /**
     * Shared by showLoadingDialog and the WebViewClient callbacks. It is null before the first
     * page starts and after a finished page has dismissed it.
     */
    protected ProgressDialog progressDialog;

    /**
     * Reloads the page whenever a location provider is switched on or off, so the page runs again
     * with the new provider state.
     */
    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                reloadPage();
            }
        }
    };

    private WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.mapview;
    }

    @Override
    public int getScreenViewEventResource() {
        return R.string.analytics_view_outage_map;
    }

    @Override
    public void setupView(@NonNull View rootView) {
        super.setupView(rootView);
        // Missing arguments count as not opened from the home button.
        boolean fromHome = false;
        if (getArguments() != null) {
            fromHome = getArguments().getBoolean("fromHomeButton", false);
        }

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // When opened from the home button, the toolbar shows a back arrow that switches to the
        // home tab. Otherwise the navigation icon is removed.
        if (fromHome) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
            toolbar.setNavigationOnClickListener(v -> ((BaseTabsActivity) requireActivity()).switchTab(R.id.navigation_home, true, false, true));
        } else {
            toolbar.setNavigationIcon(null);
        }

        // invoke takes origin, allow and retain. On grant the page's request is allowed and
        // retained; on refusal it is denied and not retained.
        requestLocationPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if(isGranted) {
                        if (geolocationCallback != null){
                            geolocationCallback.invoke(geolocationRequestOrigin, true, true);
                        }
                    } else {
                        if (geolocationCallback != null){
                            geolocationCallback.invoke(geolocationRequestOrigin, false, false);
                        }
                    }
                });

        // Registered on the activity rather than the fragment, so it must be matched by the
        // unregister in onDestroyView.
        requireActivity().registerReceiver(myReceiver, providerChangeFilter);

        webView = rootView.findViewById(R.id.webview_outages);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);

        Context context = requireActivity().getApplicationContext();
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if(ContextCompat.checkSelfPermission(context,
                        LOCATION_PERMISSION)
                        != PackageManager.PERMISSION_GRANTED) {
                    geolocationRequestOrigin = origin;
                    geolocationCallback = callback;
                    checkLocationPermissions();
                }else {
                    callback.invoke(origin, true, false);
                }
            }
        });

        // verify2_0features already turns DOM storage on through reflection when the method
        // exists. The flag it sets then leads to the direct call below, which sets it again.
        verify2_0features(webView);
        if (has_2_0_features) {
            webSettings.setDomStorageEnabled(true);
        }

        webView.setWebViewClient(createWebViewClient());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The URL is read from CfgMgr on each resume, so a changed outageURL takes effect the next
        // time the fragment resumes.
        initUrl();

        webView.loadUrl(url);

        boolean fromHome = false;
        if (getArguments() != null) {
            fromHome = getArguments().getBoolean("fromHomeButton", false);
        }

        if (fromHome) {
            // Back press returns to the home tab, like the toolbar arrow. Passing this fragment as
            // owner ties the callback to the fragment's lifecycle.
            requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ((BaseTabsActivity) requireActivity()).switchTab(R.id.navigation_home, true, false, true);
                }
            });
        }
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start replaces any visible dialog with a new cancelable "Loading..."
                // dialog.
                showLoadingDialog();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Errors from dismiss are swallowed. Clearing the field makes later finish events
                // with no new start do nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                    progressDialog = null;
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

        };
    }

    protected void showLoadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // If the activity is gone or finishing, no dialog is shown and the field keeps its old,
        // dismissed value.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The arguments are: no title, the message, indeterminate, and cancelable.
            progressDialog = ProgressDialog.show(getActivity(), null, "Loading...", true, true);
        }
    }

    private void initUrl() {
        url = CfgMgr.getInstance().outageURL;
    }

    /**
     * Looks up setDomStorageEnabled(boolean) by reflection and calls it with true. The flag
     * becomes true on success and false when the method does not exist. On an invocation or access
     * failure the flag keeps its earlier value.
     */
    private static void verify2_0features(WebView webview) {
        WebSettings settings = webview.getSettings();
        try {
            Method m = settings.getClass().getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
            m.invoke(settings, new Object[]{true});
            has_2_0_features = true;
        } catch (NoSuchMethodException e) {
            has_2_0_features = false;
        } catch (InvocationTargetException | IllegalAccessException e) {
        }
    }

    private void reloadPage() {
        webView.reload();
    }

    private void checkLocationPermissions() {
        // When the system says a rationale should be shown, a dialog explains the request and OK
        // launches it. Otherwise the request is launched directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), LOCATION_PERMISSION)) {
            String message = getString(R.string.location_request_message);
            new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            askLocationPermission();
                        }
                    })
                    // Dismissed without OK, the page's request is refused as on a refusal.
                    .setOnCancelListener(dialog -> geolocationCallback.invoke(geolocationRequestOrigin, false, false))
                    .show();
        } else {
            askLocationPermission();
        }
    }

    private void askLocationPermission(){
        requestLocationPermission.launch(LOCATION_PERMISSION);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver call in setupView.
        requireActivity().unregisterReceiver(myReceiver);
        if (webView != null) {
            // The WebView stops loading, is detached from its parent, and is then destroyed. The
            // field is nulled so this block runs only once per view.
            webView.stopLoading();
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
