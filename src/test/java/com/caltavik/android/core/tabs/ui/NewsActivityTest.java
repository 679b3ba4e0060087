/*
 * Serves a 40-item RSS feed, where only the first item has an image, plus that image, from a local
 * server, and opens NewsActivity on it. Once the first thumbnail is cached, a second
 * ImageDownloadTask for row 0 finishes its background work, and the list is then scrolled so row
 * 0's view is reused for position 5. Only after that does the task's result reach the main thread,
 * and the test checks it does not land in the reused row. Destroying the activity must also remove
 * it from NewsManager's listeners.
 */
package com.caltavik.android.core.tabs.ui;

import static com.caltavik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.caltavik.TestSupport;
import com.caltavik.android.R;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.NewsManager;
import com.caltavik.android.core.tabs.Settings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Test
    public void thumbnailFinishingAfterAScrollGoesToItsOwnRowAndDestroyUnregisters() throws Exception {
        // Clears configuration and reloads Settings so values set by other tests don't change the
        // feed URL used here.
        TestSupport.resetConfig();
        Settings.initialize();
        try (TestSupport.Server server = new TestSupport.Server()) {
            // Only item 0 carries an enclosure. The 39 items after it make the list long enough to
            // scroll to position 5 and reuse row 0's view.
            StringBuilder rss = new StringBuilder("<rss><channel><item><title>0</title><enclosure url=\""
                    + server.url("/img.png") + "\"/></item>");
            for (int i = 1; i < 40; i++) {
                rss.append("<item><title>").append(i).append("</title></item>");
            }
            server.route("/rss", 200, rss + "</channel></rss>")
                    .route("/img.png", 200, Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
            CfgMgr.getInstance().newsFeedURL = server.url("/rss");
            // Both flags are static and set explicitly here, so the first-load path is taken
            // whatever earlier tests left.
            NewsActivity.preloaded = false;
            NewsActivity.firstLoad = true;
            ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class).setup();
            NewsActivity news = controller.get();
            ListView list = news.findViewById(R.id.news_list);
            // Waits for the thumbnail from the initial load to appear in the cache, which is keyed
            // by image URL.
            waitUntil(() -> news.getThumbCache().get(server.url("/img.png")) != null);

            NewsActivity.ImageDownloadTask task = news.new ImageDownloadTask();
            task.position = 0;
            task.execute(server.url("/img.png"));
            // get returns once the background work succeeds, while the main-thread half of the
            // task is still waiting on the looper.
            assertTrue(task.get(10, TimeUnit.SECONDS));
            // Measuring and laying out at the current size right after setSelection makes the list
            // reuse its child views now, before the looper is idled.
            list.setSelection(5);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            assertEquals(5, list.getFirstVisiblePosition());
            // Runs the task's pending main-thread step after the scroll, which is the "finishing
            // after a scroll" case.
            shadowOf(Looper.getMainLooper()).idle();
            ImageView row = list.getChildAt(0).findViewById(R.id.newsitem_image);
            // Child 0 now shows position 5, and it must not have received the bitmap meant for
            // position 0.
            assertNotSame(news.getThumbCache().get(server.url("/img.png")), ((BitmapDrawable) row.getDrawable()).getBitmap());

            // Goes through pause and stop before destroy, so the listener is removed by the normal
            // lifecycle path.
            controller.pause().stop().destroy();
            assertFalse(NewsManager.getNewsFeedDownloadListeners().contains(news));
        }
    }
}
