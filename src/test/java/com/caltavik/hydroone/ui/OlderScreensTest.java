/*
 * Covers the tab-host and single-screen activities: the core news list with thumbnails and
 * refresh, restoring the tabs activity with a config reload, the core contact links, the app's
 * older news tab, and a set of older screens taken through their lifecycle. setUp resets config,
 * initializes Settings and loads the local config before each test, and feed tests serve their RSS
 * from a TestSupport.Server that is closed at the end of each try block.
 */
package com.caltavik.hydroone.ui;

import static com.caltavik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltavik.TestSupport;
import com.caltavik.android.R;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.ui.ArticleActivity;
import com.caltavik.android.core.tabs.ui.ContactUsActivity;
import com.caltavik.android.core.tabs.ui.NewsActivity;
import com.squareup.picasso.PicassoProvider;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTabHost;

/**
 * R here is the core library's R; the app's own ids are written with the full
 * com.caltavik.hydroone.R name.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetConfig();
        Settings.initialize();
        CfgMgr.getInstance().loadLocalConfig();
    }

    @Test
    public void coreNewsListsFeedLoadsThumbsRefreshesAndOpensLinkedArticle() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The description gains a bare URL so the article check can look for it turned into a
            // link.
            String rss = String.format(NewsAndContactTest.RSS, server.url("/img.png"))
                    .replace("Crews are out.", "Crews are out, see https://www.utility.example/outages");
            server.route("/rss", 200, rss).route("/img.png", 200, Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
            CfgMgr.getInstance().newsFeedURL = server.url("/rss");
            // These are static, so values left by an earlier test would carry over; setting them
            // makes this launch load the feed as a first load.
            NewsActivity.preloaded = false;
            NewsActivity.firstLoad = true;

            NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
            ListView list = news.findViewById(R.id.news_list);
            waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            // Thumbnails are cached under their image URL, and the single fetch count shows the
            // image was requested once.
            waitUntil(() -> news.getThumbCache().get(server.url("/img.png")) != null);
            assertEquals(1, server.count("/img.png"));

            // Selecting a menu item with id 0 reloads the feed, raising the request count to 2.
            news.onOptionsItemSelected(new RoboMenuItem(0));
            waitUntil(() -> server.count("/rss") == 2);

            shadowOf(list).performItemClick(0);
            Intent intent = shadowOf(news).getNextStartedActivity();
            assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
            ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
            // The loaded HTML is percent-decoded before it is searched, so the tags below can be
            // matched as plain text.
            String html = URLDecoder.decode(shadowOf((android.webkit.WebView) article.findViewById(R.id.article_webview))
                    .getLastLoadData().data.replace(" ", "+"), "UTF-8");
            assertTrue(html, html.contains("<h3 style=\"margin-bottom: 10px\">Storm update</h3>")
                    && html.contains("href=\"https://www.utility.example/outages\""));
        }
    }

    @Test
    public void tabsActivityReloadsConfigWhenRestoredAndAddsTheAppTabs() throws Exception {
        TestSupport.resetConfig();
        Bundle restored = new Bundle();
        // A restored state with reloadCfg true makes onCreate reload the config, which the utility
        // name then shows.
        restored.putBoolean("reloadCfg", true);
        try {
            Robolectric.buildActivity(TabsActivity.class).create(restored);
        } catch (NullPointerException expected) {
            // Robolectric's TabHost keeps its TabWidget empty, so onCreate stops at the tab highlight
        }
        assertEquals("Example Utility", CfgMgr.getInstance().utilityName);
        // tabHost is static, so it can be read even though onCreate threw; the four tabs are added
        // before that point.
        ShadowTabHost host = shadowOf(TabsActivity.tabHost);
        assertEquals(HomeActivity.class.getName(), shadowOf(host.getSpecByTag("Home")).getContentAsIntent().getComponent().getClassName());
        assertEquals(OutageMapActivity.class.getName(), shadowOf(host.getSpecByTag("Outages")).getContentAsIntent().getComponent().getClassName());
        assertEquals(com.caltavik.hydroone.ui.NewsActivity.class.getName(), shadowOf(host.getSpecByTag("News")).getContentAsIntent().getComponent().getClassName());
        assertEquals(ContactUsActivity.class.getName(), shadowOf(host.getSpecByTag("Contact Us")).getContentAsIntent().getComponent().getClassName());
    }

    @Test
    public void coreContactUsLinksDialMailAndBrowse() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        assertEquals("Version 3.1.0", ((TextView) contact.findViewById(R.id.contactus_version)).getText().toString());
        contact.findViewById(R.id.phoneNumberTwo).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The second number carries its extension as five comma pauses then 42, and it stays the
        // same whether the app dials or calls.
        assertEquals("tel:1-800-555-0199,,,,,42", dial.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        contact.findViewById(R.id.phoneNumberTwo).performClick();
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1-800-555-0199,,,,,42", call.getDataString());
        contact.findViewById(R.id.email).performClick();
        assertEquals("support@utility.example", shadowOf(contact).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        TextView link = new TextView(contact);
        link.setTag("https://www.utility.example/");
        // webLinkClicked reads the URL from the view's tag and opens it.
        contact.webLinkClicked(link);
        assertEquals("https://www.utility.example/", shadowOf(contact).getNextStartedActivity().getDataString());
    }

    @Test
    public void olderNewsTabListsTheFeed() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // Only the feed is routed here, and the test checks just the item count.
            server.route("/rss", 200, String.format(NewsAndContactTest.RSS, server.url("/img.png")));
            CfgMgr.getInstance().newsFeedURL = server.url("/rss");
            Robolectric.setupContentProvider(PicassoProvider.class, "com.caltavik.hydroone.com.squareup.picasso");
            com.caltavik.hydroone.ui.NewsActivity news = Robolectric.buildActivity(com.caltavik.hydroone.ui.NewsActivity.class).setup().get();
            RecyclerView list = news.findViewById(R.id.news_feed);
            waitUntil(() -> list.getAdapter().getItemCount() == 2);
        }
    }

    @Test
    public void olderTabScreensOpen() {
        // The unqualified NewsActivity is the core one from the imports; HomeActivity and
        // OutageMapActivity are the classes in this package.
        Class<?>[] screens = {HomeActivity.class, OutageMapActivity.class, NewsActivity.class,
            com.caltavik.hydroone.ui.NewsActivity.class, com.caltavik.hydroone.ui.deprecated.HomeActivity.class,
            com.caltavik.hydroone.ui.deprecated.OutageMapActivity.class, com.caltavik.hydroone.ui.deprecated.NewsActivity.class};
        for (Class<?> screen : screens) {
            // Each screen is taken through setup, pause and stop, and must still have a content
            // view afterwards.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().pause().stop().get();
            assertNotNull(screen.getName(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
        }
        OutageMapActivity map = Robolectric.buildActivity(OutageMapActivity.class,
                new Intent().putExtra(OutageMapActivity.SHOW_TOOLBAR_EXTRA_KEY, true)).setup().get();
        assertEquals("https://test.utility.example/outage-map/", shadowOf(map.webView).getLastLoadedUrl());
        // openSummary takes a View like a click handler; here it is called directly with null and
        // still starts the summary screen.
        map.openSummary(null);
        assertEquals(OutageSummaryActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        map.startFlurryEvent();
        map.stopFlurryEvent();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The app's own R is named in full because the imported R belongs to the core library.
        home.findViewById(com.caltavik.hydroone.R.id.report_outage_button).performClick();
        assertEquals(ReportOutageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
