/*
 * Robolectric tests of CfgMgr. They cover choosing among downloaded, cached and bundled config,
 * version comparison, update type, disabled features, add-config overlays, home alert fields and
 * the disabled-feature dialog. Each test starts from resetConfig so static state does not leak
 * between tests. It then either serves a config from a loopback TestSupport.Server or caches one
 * and applies it through apply().
 */
package com.caltavik.android.cfgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.caltavik.TestSupport;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CfgMgrTest {

    /**
     * The server answers on this path while CfgMgr is given only the server root, so CfgMgr
     * appends this file name itself.
     */
    private static final String FILE = "/config_android_test_3_1_0.json";
    /**
     * The single %s takes the mapping rules, so each call builds a config whose "outage" addConfig
     * entry disables only "mapping".
     */
    private static final String DISABLED = "{\"addConfig\":{\"outage\":{\"disabledFeatures\":{\"mapping\":%s}}}}";

    private CfgMgr cfg;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetConfig();
        cfg = CfgMgr.getInstance();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Puts json where CfgMgr keeps its cached config and loads it directly, so fields can be
     * checked without a server.
     */
    private void apply(String json) throws Exception {
        TestSupport.cacheConfig(json);
        cfg.loadCachedConfig();
    }

    @Test
    public void downloadedConfigIsAppliedAndCached() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.route(FILE, 200, "{\"curVer\":\"3.1.0\",\"configDate\":\"2026-02-01T00:00:00\",\"utilName\":\"Downloaded\"}");
            CfgMgr.setConfigDownloadURL(server.url("/"));
            cfg.loadConfig();
            assertEquals("Downloaded", cfg.utilityName);
            assertEquals("Downloaded", new JSONObject(prefs.getString("CachedConfig", null)).getString("utilName"));

            // an older configDate is applied but not cached
            server.route(FILE, 200, "{\"curVer\":\"3.1.0\",\"configDate\":\"2026-01-01T00:00:00\",\"utilName\":\"Older\"}");
            cfg.loadConfig();
            assertEquals("Older", cfg.utilityName);
            assertTrue(prefs.getString("CachedConfig", null).contains("Downloaded"));
        }
    }

    @Test
    public void failedDownloadFallsBackToCacheThenBundledConfig() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            CfgMgr.setConfigDownloadURL(server.url("/"));
            // No route is set, so the server answers 404. With nothing cached, the bundled
            // config's name is used.
            cfg.loadConfig();
            assertEquals("Example Utility", cfg.utilityName);

            TestSupport.cacheConfig("{\"utilName\":\"Cached\"}");
            // The download gets the same 404, but now the cached document is chosen over the
            // bundled one.
            cfg.loadConfig();
            assertEquals("Cached", cfg.utilityName);
        }
    }

    @Test
    public void appNewerThanDownloadedConfigUsesBundledConfig() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // curVer 2.0 is below the app's version, so the download is ignored: the bundled name
            // is used and nothing is cached.
            server.route(FILE, 200, "{\"curVer\":\"2.0\",\"configDate\":\"2026-02-01T00:00:00\",\"utilName\":\"Old app\"}");
            CfgMgr.setConfigDownloadURL(server.url("/"));
            cfg.loadConfig();
            assertEquals("Example Utility", cfg.utilityName);
            assertNull(prefs.getString("CachedConfig", null));
        }
    }

    @Test
    public void comparesVersionsSegmentBySegment() {
        // Segments compare as numbers, not as text. Because 2 < 10, "1.2" is lesser, even though
        // "2" sorts after "10" as a string.
        assertEquals(CfgMgr.VERSION_LESSER, CfgMgr.compareVersionStrings("1.2", "1.10"));
        assertEquals(CfgMgr.VERSION_GREATER, CfgMgr.compareVersionStrings("3.1.0", "3.0.9"));
        assertEquals(CfgMgr.VERSION_EQUAL, CfgMgr.compareVersionStrings("3.1.0", "3.1.0"));
        // A missing trailing segment counts as lesser, so "1.2" does not equal "1.2.0".
        assertEquals(CfgMgr.VERSION_LESSER, CfgMgr.compareVersionStrings("1.2", "1.2.0"));
        // A null argument gives VERSION_EQUAL rather than an exception.
        assertEquals(CfgMgr.VERSION_EQUAL, CfgMgr.compareVersionStrings(null, "1.0"));
    }

    @Test
    public void updateTypeFollowsCurrentAndMinimumVersions() throws Exception {
        // With the app at 3.1.0, an equal curVer with a lower minVer gives UPGRADE_NONE. A higher
        // curVer gives UPGRADE_AVAIL, and a minVer above the app gives UPGRADE_REQUIRED.
        apply("{\"curVer\":\"3.1.0\",\"minVer\":\"3.0\"}");
        assertEquals(CfgMgr.UPGRADE_NONE, CfgMgr.getAppUpdateType());
        apply("{\"curVer\":\"3.2\",\"minVer\":\"3.0\"}");
        assertEquals(CfgMgr.UPGRADE_AVAIL, CfgMgr.getAppUpdateType());
        apply("{\"curVer\":\"3.2\",\"minVer\":\"3.2\"}");
        assertEquals(CfgMgr.UPGRADE_REQUIRED, CfgMgr.getAppUpdateType());
    }

    @Test
    public void disabledFeatureUpgradeAndMaintenance() throws Exception {
        assertFalse(cfg.getDisabledFeature("mapping").isFeatureDisabled());

        // The rules sit under addConfig, so the "outage" key must be chosen before applying, or
        // they are not read.
        CfgMgr.setAddConfigKeyValue("outage");
        // 9.0 is above the app version, so an upgrade is required and displayMessage becomes the
        // message. With 3.0 below it, the same rule leaves the feature enabled.
        apply(String.format(DISABLED, "{\"upgrade\":{\"disabledBelowVersion\":\"9.0\",\"displayMessage\":\"Please update\"}}"));
        CfgMgrDisabledFeature upgrade = cfg.getDisabledFeature("mapping");
        assertTrue(upgrade.isUpgradeRequired());
        assertEquals("Please update", upgrade.getDisabledMsg());

        apply(String.format(DISABLED, "{\"upgrade\":{\"disabledBelowVersion\":\"3.0\",\"displayMessage\":\"Old\"}}"));
        assertFalse(cfg.getDisabledFeature("mapping").isFeatureDisabled());

        // A maintenance block disables the feature without asking for an upgrade, and other
        // feature names stay enabled.
        apply(String.format(DISABLED, "{\"maintenance\":{\"displayMessage\":\"Back soon\"}}"));
        CfgMgrDisabledFeature maintenance = cfg.getDisabledFeature("mapping");
        assertTrue(maintenance.isInMaintenance());
        assertFalse(maintenance.isUpgradeRequired());
        assertEquals("Back soon", maintenance.getDisabledMsg());
        assertFalse(cfg.getDisabledFeature("news").isFeatureDisabled());
    }

    @Test
    public void addConfigOverlaysTheChosenKey() throws Exception {
        // The base outURL holds until "beta" is chosen; loadAddConfig then overlays that entry's
        // keys on the current values.
        apply("{\"outURL\":\"https://base.example/\",\"addConfig\":{\"beta\":{\"outURL\":\"https://beta.example/\"}}}");
        assertEquals("https://base.example/", cfg.outageURL);
        CfgMgr.setAddConfigKeyValue("beta");
        cfg.loadAddConfig();
        assertEquals("https://beta.example/", cfg.outageURL);
        // An empty key is stored as null, so no overlay is selected.
        CfgMgr.setAddConfigKeyValue("");
        assertNull(CfgMgr.getAddConfigKeyValue());
    }

    @Test
    public void homeAlertFields() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // UTC is in effect only while the config is applied, which shows the date text is
        // formatted at load time. 86400 is read as seconds, one day after the epoch.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            apply("{\"homeAlert\":{\"isActive\":true,\"bannerText\":\"Storm\",\"fullContent\":\"Details\",\"lastUpdate\":86400}}");
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(CfgMgr.isHomeAlertActive());
        assertEquals("Storm", CfgMgr.getHomeAlertBanner());
        assertEquals("Details", CfgMgr.getHomeAlertContent());
        assertEquals("Jan 2, 1970", CfgMgr.getHomeAlertLastUpdated());

        // A non-boolean isActive counts as inactive.
        apply("{\"homeAlert\":{\"isActive\":\"maybe\"}}");
        assertFalse(CfgMgr.isHomeAlertActive());
    }

    @Test
    public void disabledFeaturePromptOffersUpdateOrOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CfgMgrDisabledFeature upgrade = new CfgMgrDisabledFeature();
        upgrade.setUpgradeRequired(true);
        CfgMgr.showDisabledFeaturePrompt(activity, upgrade, "mapping");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This feature requires an application upgrade.", shadowOf(dialog).getMessage().toString());
        assertEquals("Not Now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the click run before the started activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.caltavik.hydroone", store.getDataString());
        assertTrue(activity.isFinishing());

        // A default feature whose name has no matching string falls back to the generic message
        // and a single OK button.
        CfgMgr.showDisabledFeaturePrompt(activity, new CfgMgrDisabledFeature(), "no_such_string");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This feature is currently unavailable. We apologize for any inconvenience.",
                shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
