/*
 * Tests the News and Contact Us tabs of the tabs activity: the feed is served by a local
 * TestSupport.Server, parsed into a list, refreshed, kept through a failed refresh and opened as
 * an article, while the contact tab dials, calls or mails from its links. setUp loads config and
 * the Picasso provider before building the tabs screen, and open switches tabs and idles before
 * fetching the fragment. Waits check dialogShowing so assertions run only after any dialog the
 * load shows has closed.
 */
package com.caltavik.hydroone.ui;

import static com.caltavik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.caltavik.TestSupport;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.tabs.activity.BaseTabsActivity;
import com.caltavik.hydroone.ui.tabs.fragments.ContactUsFragment;
import com.caltavik.hydroone.ui.tabs.fragments.NewsFeedFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsAndContactTest {

    /**
     * Format template whose %s is the first item's image URL; the second item has no link and no
     * enclosure, so it takes the placeholder image, and the template is reused by
     * OlderScreensTest.
     */
    static final String RSS = "<?xml version=\"1.0\"?>\n<rss><channel><title>News</title>\n"
            + "<item><title>Storm update</title><link>https://www.utility.example/n/1</link>"
            + "<description>Crews are out.</description><pubDate>3 June 2025 12:00:00 GMT</pubDate>"
            + "<enclosure url=\"%s\" type=\"image/png\"/></item>\n"
            + "<item><title>Safety tips</title><description>Stay clear of lines.</description>"
            + "<pubDate>4 June 2025 12:00:00 GMT</pubDate></item>\n</channel></rss>";

    private BaseTabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetConfig();
        CfgMgr.getInstance().loadLocalConfig();
        // Robolectric does not start manifest providers, so Picasso's provider is created under
        // the app's authority before any image load.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.caltavik.hydroone.com.squareup.picasso");
        tabs = Robolectric.buildActivity(BaseTabsActivity.class).setup().get();
    }

    /**
     * Idling after the switch lets the fragment transaction commit before the container is read.
     */
    private Fragment open(int tab) {
        tabs.switchTab(tab, true);
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void newsListFromFeedRefreshesAndOpensArticle() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The icon is read by a path relative to the working directory, so the test must run
            // from the module folder.
            byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/icon.png"));
            server.route("/rss", 200, String.format(RSS, server.url("/img.png"))).route("/img.png", 200, png);
            // Set after the local config is loaded so it overrides the feed URL that load
            // provides.
            CfgMgr.getInstance().newsFeedURL = server.url("/rss");

            NewsFeedFragment news = (NewsFeedFragment) open(R.id.navigation_news);
            RecyclerView list = news.requireView().findViewById(R.id.news_feed);
            waitUntil(() -> list.getAdapter().getItemCount() == 2 && !dialogShowing());
            // A RecyclerView creates its row views only after measure and layout; before this,
            // getChildAt returns null.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            assertEquals("Storm update", ((TextView) list.getChildAt(0).findViewById(R.id.newsitem_title)).getText().toString());
            // The pubDate 3 June 2025 12:00:00 GMT is shown as June 3, 2025.
            assertEquals("June 3, 2025", ((TextView) list.getChildAt(0).findViewById(R.id.newsitem_pubdate)).getText().toString());
            ImageView noImage = list.getChildAt(1).findViewById(R.id.newsitem_image);
            assertEquals(com.caltavik.android.R.drawable.newsplaceholder2, shadowOf(noImage.getDrawable()).getCreatedFromResId());
            // The image is fetched exactly once.
            waitUntil(() -> server.count("/img.png") == 1);

            // Each refresh requests the feed again, so the count reaches 2.
            news.onRefresh();
            waitUntil(() -> server.count("/rss") == 2 && !dialogShowing());
            // A failing refresh leaves the two items already shown in place.
            server.route("/rss", 500, "down");
            news.onRefresh();
            waitUntil(() -> server.count("/rss") == 3 && !dialogShowing());
            assertEquals(2, list.getAdapter().getItemCount());

            list.getChildAt(0).performClick();
            Intent article = shadowOf(tabs).getNextStartedActivity();
            assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
            ArticleActivity screen = Robolectric.buildActivity(ArticleActivity.class, article).setup().get();
            String html = shadowOf((android.webkit.WebView) screen.findViewById(com.caltavik.android.R.id.article_webview))
                    .getLastLoadDataWithBaseURL().data;
            // The article page is built from the item's title, formatted date and description.
            assertTrue(html.contains("Storm update") && html.contains("June 3, 2025") && html.contains("Crews are out."));
        }
    }

    @Test
    public void contactUsShowsVersionDialsAndMails() {
        ContactUsFragment contact = (ContactUsFragment) open(R.id.navigation_contactus);
        assertEquals("Version 3.1.0", ((TextView) contact.requireView().findViewById(R.id.contactus_version)).getText().toString());

        contact.requireView().findViewById(R.id.phoneNumberOne).performClick();
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from config and is dialled as written.
        assertEquals("tel:1-888-555-0100", dial.getDataString());

        // Without CALL_PHONE the lettered number only opens the dialer; with it, the call is
        // placed and letters become keypad digits: OUT-AGES gives 688-2437 and ext. 4a gives five
        // comma pauses then 42.
        TextView lettered = new TextView(tabs);
        lettered.setText("1-800-OUT-AGES ext. 4a");
        contact.phoneLinkClicked(lettered);
        assertEquals(Intent.ACTION_DIAL, shadowOf(tabs).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        contact.phoneLinkClicked(lettered);
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1-800-688-2437,,,,,42", call.getDataString());

        contact.requireView().findViewById(R.id.email).performClick();
        Intent mail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@utility.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 3.1.0"));

        // With activity checks on, the mail intent finds no handler, so the screen shows the
        // no-mail dialog and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        contact.requireView().findViewById(R.id.email).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No e-mail application installed or configured!", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(tabs).peekNextStartedActivity() != null);
    }
}
