/*
 * Tests NewsManager's RSS parsing and its download callbacks. parse() wraps item markup in an rss
 * document that declares the media and content prefixes, so the namespaced elements parse. The
 * download test serves feeds from a loopback TestSupport.Server and waits on the main looper for
 * listener calls. NewsManager's state is static, so the tests set newsFeedUrl and
 * shouldSanitizeFeed directly and remove their listener afterwards.
 */
package com.caltavik.android.core.tabs;

import static com.caltavik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltavik.TestSupport;
import com.caltavik.android.core.tabs.model.NewsItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsManagerTest {

    private static List<NewsItem> parse(String items) {
        return NewsManager.parseNewsFeed("<?xml version=\"1.0\"?>\n<rss xmlns:media=\"m\" xmlns:content=\"c\"><channel>"
                + items + "</channel></rss>");
    }

    @Test
    public void imagesComeFromEnclosureMediaContentOrContentUrl() {
        // The enclosure url is trimmed and wins over a later media:content in the same item.
        // media:content and content:url are used when there is no enclosure, and an item with none
        // of them gets null.
        List<NewsItem> items = parse("<item><title>a</title><enclosure url=\" https://i.example/a.png \"/></item>"
                + "<item><title>b</title><media:content url=\"https://i.example/b.jpg\"/></item>"
                + "<item><title>c</title><enclosure url=\"https://i.example/c.png\"></enclosure>"
                + "<media:content url=\"https://gravatar.example/avatar\"/></item>"
                + "<item><title>d</title><content:url>https://i.example/d.png</content:url></item>"
                + "<item><title>e</title></item>");
        assertEquals(5, items.size());
        assertEquals("https://i.example/a.png", items.get(0).getImageUrl());
        assertEquals("https://i.example/b.jpg", items.get(1).getImageUrl());
        assertEquals("https://i.example/c.png", items.get(2).getImageUrl());
        assertEquals("https://i.example/d.png", items.get(3).getImageUrl());
        assertNull(items.get(4).getImageUrl());
    }

    @Test
    public void bodiesWithoutMarkupGiveNoItems() {
        // Both an empty body and plain text yield an empty list rather than an exception.
        assertTrue(NewsManager.parseNewsFeed("").isEmpty());
        assertTrue(NewsManager.parseNewsFeed("Service unavailable").isEmpty());
    }

    @Test
    public void errorStatusIsAFailureAndKeepsTheItems() throws Exception {
        List<String> calls = new ArrayList<>();
        NewsManager.NewsFeedDownloadListener listener = new NewsManager.NewsFeedDownloadListener() {
            public void newsFeedDownloaded() {
                calls.add("downloaded");
            }

            public void newsFeedDownloadTimedOut() {
                calls.add("timed out");
            }

            public void newsFeedDownloadFailed() {
                calls.add("failed");
            }
        };
        // The listener is static, so it is removed in finally to keep later tests from being
        // called back.
        NewsManager.addNewsFeedDownloadListener(listener);
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.route("/rss", 200, "<rss><channel><item><title>kept</title></item></channel></rss>")
                    .route("/broken", 500, "<html><body><p>Server error</p></body></html>");
            NewsManager.newsFeedUrl = server.url("/rss");
            NewsManager.downloadNewsFeed();
            // Each callback is awaited before the next download starts, so the two results arrive
            // in a known order.
            waitUntil(() -> calls.size() == 1);
            // A 500 with an HTML body is reported as failed, not timed out, and the items from the
            // earlier feed stay in place.
            NewsManager.newsFeedUrl = server.url("/broken");
            NewsManager.downloadNewsFeed();
            waitUntil(() -> calls.size() == 2);
            assertEquals(List.of("downloaded", "failed"), calls);
            assertEquals("kept", NewsManager.getNewsItems().get(0).getTitle());
        } finally {
            NewsManager.removeNewsFeedDownloadListener(listener);
        }
    }

    @Test
    public void readsTextFieldsAndReformatsDates() {
        // With sanitizing off, markup and entities in a CDATA title are kept as written.
        // content:encoded becomes the summary, and a pubDate that parses is rewritten as month
        // day, year.
        NewsManager.shouldSanitizeFeed = false;
        NewsItem item = parse("<item><title><![CDATA[<b>Storm</b> &amp; rain]]></title><link>https://n.example/1</link>"
                + "<description>Out</description><content:encoded>Full</content:encoded><category>x</category>"
                + "<pubDate>3 June 2025 12:00:00 GMT</pubDate></item>"
                + "<item><title>t</title><pubDate>Tue, 03 Jun 2025</pubDate></item>").get(0);
        // Whitespace between items does not create an extra entry.
        assertEquals(2, parse("<item><title>a</title></item>\n  <item><title>b</title></item>").size());
        assertEquals("<b>Storm</b> &amp; rain", item.getTitle());
        assertEquals("https://n.example/1", item.getLinkURL());
        assertEquals("Out", item.getDescription());
        assertEquals("Full", item.getSummary());
        assertEquals("June 3, 2025", item.getPubDate());

        // With sanitizing on, tags are stripped, entities are decoded, and line breaks become
        // single spaces. A pubDate that does not parse is kept exactly as given.
        NewsManager.shouldSanitizeFeed = true;
        List<NewsItem> items = parse("<item><title><![CDATA[<b>Storm</b> &amp; rain]]></title>"
                + "<pubDate>Tue, 03 Jun 2025</pubDate></item>"
                + "<item><title>Crews\nout</title><description><![CDATA[Power is <b>back</b> in\r\nTown A]]></description></item>");
        assertEquals("Storm & rain", items.get(0).getTitle());
        assertEquals("Tue, 03 Jun 2025", items.get(0).getPubDate());
        assertEquals("Crews out", items.get(1).getTitle());
        assertEquals("Power is back in Town A", items.get(1).getDescription());
    }
}
