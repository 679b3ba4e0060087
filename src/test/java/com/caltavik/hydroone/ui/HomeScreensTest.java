/*
 * Exercises the bottom-tab screens under Robolectric: tab switching, Home buttons, the outage map
 * and its return paths, disabled-feature dialogs driven by cached config, account PDF downloads,
 * report-outage hand-off, map geolocation and the shared web view's link handling. Each test
 * starts BaseTabsActivity itself through startTabs, after any config it needs has been cached and
 * loaded. current and click idle the main looper so fragment transactions and posted work finish
 * before the fragment in the container is inspected. Started activities are read with
 * getNextStartedActivity, which consumes each one, so consecutive checks see only what the latest
 * step started.
 */
package com.caltavik.hydroone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.caltavik.TestSupport;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.ui.WebViewActivity;
import com.caltavik.hydroone.HydroOneApp;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.tabs.activity.BaseTabsActivity;
import com.caltavik.hydroone.ui.tabs.fragments.ContactUsFragment;
import com.caltavik.hydroone.ui.tabs.fragments.HomeFragment;
import com.caltavik.hydroone.ui.tabs.fragments.NewsFeedFragment;
import com.caltavik.hydroone.ui.tabs.fragments.OutageMapFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * Format template for a cached config; %s receives the JSON for the mapping entry under
     * addConfig, outage, disabledFeatures.
     */
    private static final String MAPPING = "{\"addConfig\":{\"outage\":{\"disabledFeatures\":{\"mapping\":%s}}}}";

    private CfgMgr cfg;
    private ActivityController<BaseTabsActivity> controller;
    private BaseTabsActivity tabs;

    /**
     * Loads the local config after the reset so CfgMgr holds the URLs and values these screens
     * read.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetConfig();
        cfg = CfgMgr.getInstance();
        cfg.loadLocalConfig();
    }

    /**
     * Not run in setUp, because some tests must cache and load config before the tabs activity
     * exists.
     */
    private void startTabs() {
        controller = Robolectric.buildActivity(BaseTabsActivity.class).setup();
        tabs = controller.get();
    }

    /**
     * Idling first lets pending fragment transactions commit, so the container holds the fragment
     * for the latest switch.
     */
    private Fragment current() {
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Looks the view up in the current fragment's layout and idles after the click so any
     * navigation it triggers has taken effect.
     */
    private void click(int id) {
        current().requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bottomNavigationSwitchesTabs() {
        startTabs();
        BottomNavigationView nav = tabs.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_news);
        assertTrue(current() instanceof NewsFeedFragment);
        nav.setSelectedItemId(R.id.navigation_contactus);
        assertTrue(current() instanceof ContactUsFragment);
        nav.setSelectedItemId(R.id.navigation_outages);
        assertTrue(current() instanceof OutageMapFragment);
        // switchTab returns true for a navigation item and also updates the selected bottom item.
        assertTrue(tabs.switchTab(R.id.navigation_home, true));
        assertTrue(current() instanceof HomeFragment);
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
        // An id that is not a tab, here the toolbar, gives false.
        assertFalse(tabs.switchTab(R.id.toolbar, false));
    }

    @Test
    public void homeButtonsOpenAccountAndReportScreens() {
        startTabs();
        // getNextStartedActivity consumes each start, so the next check sees only the report
        // screen.
        click(R.id.myaccount_button);
        assertEquals(AccountLoginActivity.class.getName(),
                shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        click(R.id.report_outage_button);
        assertEquals(ReportOutageActivity.class.getName(),
                shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void outageMapFromHomeReturnsHomeByArrowAndBack() {
        startTabs();
        click(R.id.outage_button);
        Fragment map = current();
        assertTrue(map instanceof OutageMapFragment);
        // Opening the map from Home also moves the bottom selection to the outages item.
        assertEquals(R.id.navigation_outages, ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).getSelectedItemId());
        WebView web = map.requireView().findViewById(R.id.webview_outages);
        assertEquals("https://test.utility.example/outage-map/", shadowOf(web).getLastLoadedUrl());

        Toolbar toolbar = map.requireView().findViewById(R.id.toolbar);
        // The toolbar's navigation arrow is an ImageButton child with no id of its own, so every
        // ImageButton child is clicked to reach it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(current() instanceof HomeFragment);

        click(R.id.outage_button);
        // After reopening the map, a system back press also returns to Home.
        tabs.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void disabledMappingShowsMaintenanceOrUpgradeDialog() {
        // Selects the outage section of addConfig; set before loadCachedConfig so that load reads
        // it.
        CfgMgr.setAddConfigKeyValue("outage");
        TestSupport.cacheConfig(String.format(MAPPING, "{\"maintenance\":{\"displayMessage\":\"Back soon\"}}"));
        cfg.loadCachedConfig();
        startTabs();
        // A disabled feature shows its button at exactly half opacity; the zero delta requires an
        // exact match.
        assertEquals(0.5f, current().requireView().findViewById(R.id.outage_button).getAlpha(), 0f);
        click(R.id.outage_button);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disabled Feature", shadowOf(dialog).getTitle().toString());
        assertEquals("Back soon", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The blocked click leaves the Home tab in place.
        assertTrue(current() instanceof HomeFragment);

        // disabledBelowVersion 9.0 is above the app's 3.1.0, so the feature stays disabled but an
        // update is offered; the tabs activity is not restarted, so the click must read the config
        // loaded at that moment.
        TestSupport.cacheConfig(String.format(MAPPING, "{\"upgrade\":{\"disabledBelowVersion\":\"9.0\",\"displayMessage\":\"Update first\"}}"));
        cfg.loadCachedConfig();
        click(R.id.outage_button);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update first", shadowOf(dialog).getMessage().toString());
        assertEquals("Not Now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button of the upgrade dialog opens the store page for the app's package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.caltavik.hydroone", shadowOf(tabs).getNextStartedActivity().getDataString());
    }

    @Test
    public void accountLoginLoadsAccountPageAndOpensDownloadedPdf() throws Exception {
        AccountLoginActivity account = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        // The account screen loads the configured my-account page on creation.
        assertEquals("https://test.utility.example/my-account/", shadowOf(account.webView).getLastLoadedUrl());

        // For a blob URL, onDownloadStart loads a javascript: URL that carries the blob URL in
        // single quotes.
        account.onDownloadStart("blob:https://test.utility.example/bill-42", "", "", "application/pdf", 10);
        String script = shadowOf(account.webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:") && script.contains("'blob:https://test.utility.example/bill-42'"));

        // The bridge is registered under the name Android; the test calls it as the page script
        // would, passing the blob URL and a base64 data URL.
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(account.webView).getJavascriptInterface("Android");
        bridge.getBase64FromBlobData("blob:https://test.utility.example/bill-42", "data:application/pdf;base64,JVBERi0xLjQ=");
        // The saved name is the blob URL's last path segment plus .pdf, under downloads in the
        // app's files directory.
        File pdf = new File(account.getFilesDir(), "downloads/bill-42.pdf");
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(pdf.toPath())));
        // Twenty more saves of the same file must add fewer than 10 open descriptors, which holds
        // only if each save closes what it opens.
        long openFiles = openFileCount();
        for (int i = 0; i < 20; i++) {
            bridge.getBase64FromBlobData("blob:https://test.utility.example/bill-42", "data:application/pdf;base64,JVBERi0xLjQ=");
        }
        assertTrue("saved files are closed", openFileCount() < openFiles + 10);

        // Robolectric's MimeTypeMap starts empty, so the pdf mapping is added for the open intent
        // to get its type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        idle();
        find(account.getWindow().getDecorView(), "Open").performClick();
        Intent open = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is shared through a content URI under the app's provider authority, with
        // downloads as its path prefix.
        assertEquals("content://com.caltavik.hydroone.provider/downloads/bill-42.pdf", open.getDataString());
        assertEquals("application/pdf", open.getType());

        // A regular https PDF link is shown through the Google Docs viewer, with the whole source
        // URL percent-encoded into its url parameter.
        account.onDownloadStart("https://test.utility.example/bill.pdf", "", "", "application/pdf", 10);
        idle();
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Ftest.utility.example%2Fbill.pdf",
                shadowOf(account.webView).getLastLoadedUrl());
    }

    /**
     * Counts this process's entries under /proc/self/fd, so it works only on Linux;
     * try-with-resources closes the listing stream, and the stream's own descriptor is counted in
     * every measurement alike.
     */
    private static long openFileCount() throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(new File("/proc/self/fd").toPath())) {
            return files.count();
        }
    }

    /**
     * Depth-first search that returns the first view in child order whose text equals the given
     * string exactly, or null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void reportOutageLinkToMapClosesItAndHomeOpensOutages() {
        startTabs();
        ReportOutageActivity report = Robolectric.buildActivity(ReportOutageActivity.class).setup().get();
        assertEquals("https://test.utility.example/report-outage/", shadowOf(report.webView).getLastLoadedUrl());
        // Links outside the configured site return false, so the WebView loads them itself.
        assertFalse(shadowOf(report.webView).getWebViewClient().shouldOverrideUrlLoading(report.webView, "https://elsewhere.example/"));

        // The outage-map URL, even with a query, is intercepted: the report screen finishes and
        // records NAVIGATION_OUTAGE_MAP on the application for the tabs screen to act on.
        assertTrue(shadowOf(report.webView).getWebViewClient().shouldOverrideUrlLoading(report.webView, "https://test.utility.example/outage-map/?from=report"));
        assertTrue(report.isFinishing());
        assertEquals(HydroOneApp.NAVIGATION_OUTAGE_MAP, ((HydroOneApp) RuntimeEnvironment.getApplication()).getNextNavigation());

        // Resuming the tabs screen consumes the pending navigation, switching to the map and
        // clearing it to null.
        controller.pause().resume();
        assertTrue(current() instanceof OutageMapFragment);
        assertNull(((HydroOneApp) RuntimeEnvironment.getApplication()).getNextNavigation());
    }

    /**
     * Starts a fresh tabs screen on each call, raises the page's geolocation prompt with a
     * callback that records origin, allow and retain, and answers a location permission request
     * with grant if one was made.
     */
    private List<Object> answerGeolocation(int grant) {
        startTabs();
        tabs.switchTab(R.id.navigation_outages, true);
        WebView web = current().requireView().findViewById(R.id.webview_outages);
        List<Object> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://map.example",
                (origin, allow, retain) -> answers.addAll(List.of(origin, allow, retain)));
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        if (request != null) {
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
        }
        return answers;
    }

    @Test
    public void outageMapAnswersPageGeolocationFromPermission() {
        // Denied gives false and false, granted at the prompt gives true and true, and with the
        // permission already held no request is made, so the result is true and false whatever
        // grant is passed.
        assertEquals(List.of("https://map.example", false, false), answerGeolocation(PackageManager.PERMISSION_DENIED));
        assertEquals(List.of("https://map.example", true, true), answerGeolocation(PackageManager.PERMISSION_GRANTED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(List.of("https://map.example", true, false), answerGeolocation(PackageManager.PERMISSION_DENIED));

        WebView web = current().requireView().findViewById(R.id.webview_outages);
        int reloads = shadowOf(web).getReloadInvocations();
        tabs.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        // A location-provider change broadcast reloads the map page exactly once.
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

        // with its view destroyed, the map no longer listens
        tabs.getSupportFragmentManager().beginTransaction().detach(current()).commitNow();
        // Sending the broadcast again after detaching must not touch the destroyed view; the test
        // passes as long as this send and idle raise nothing.
        tabs.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
    }

    @Test
    public void webViewHandlesPhoneReportAndPdfLinksAndShowsOfflinePage() {
        // The page to show is passed in the url extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "https://www.utility.example/");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("https://www.utility.example/", shadowOf(page.webView).getLastLoadedUrl());

        // tel links are intercepted, returning true and starting an ACTION_VIEW intent with the
        // same URI.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "tel:18885550100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:18885550100", dial.getDataString());
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "ifc://outageReporting");
        assertEquals("https://test.utility.example/report-outage/", shadowOf(page.webView).getLastLoadedUrl());
        // Links ending in .pdf go through the Docs viewer, with the link encoded as in the account
        // test.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://x.example/a.pdf");
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fx.example%2Fa.pdf", shadowOf(page.webView).getLastLoadedUrl());

        TestSupport.disconnect();
        // With no network the screen loads no URL and instead shows inline HTML through
        // loadDataWithBaseURL.
        WebViewActivity offline = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertNull(shadowOf(offline.webView).getLastLoadedUrl());
        assertTrue(shadowOf(offline.webView).getLastLoadDataWithBaseURL().data.contains("No network connection"));
    }
}
