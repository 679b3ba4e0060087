/*
 * Runs, under Robolectric, small app pieces that need no network. It checks Settings values read
 * from resources and its bounds test, the map defaults in MapDetails, and NavigationManager's
 * delivery of one posted event. It also checks the debounce in OnSingleClickListener, how
 * AccordionListItemAdapter draws open and closed rows, and the broadcast UpdateWidgetReceiver
 * sends. Settings is used through static members, so a value assigned here, such as
 * restrictionBox, stays in place for anything else that runs later in the same JVM.
 */
package com.caltavik.android.core.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.caltavik.android.R;
import com.caltavik.android.core.tabs.adapter.AccordionListItemAdapter;
import com.caltavik.android.core.tabs.model.AccordionListItem;
import com.caltavik.android.core.tabs.receiver.UpdateWidgetReceiver;
import com.caltavik.hydroone.ui.utils.NavigationManager;
import com.caltavik.hydroone.ui.utils.OnSingleClickListener;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndWidgetsTest {

    @Test
    public void settingsFromResources() {
        // Called before any getter, because every expectation below is a value Settings holds for
        // the test build.
        Settings.initialize();
        // With a null query the default "?format=xml" query is used, and this first request also
        // gets ANALYTICS_QUERY_STRING appended.
        String first = Settings.getSummaryUrl(null, Settings.SUMMARY1_URL);
        assertEquals("https://test.utility.example/data/summary.xml?format=xml" + Settings.ANALYTICS_QUERY_STRING, first);
        // A non-null query replaces the default one: "?area=2" gives "summary.xml?area=2", still
        // followed by the analytics string.
        assertTrue(Settings.getSummaryUrl("?area=2", Settings.SUMMARY2_URL).endsWith("summary.xml?area=2" + Settings.ANALYTICS_QUERY_STRING));
        // The same call as the first, now without the analytics suffix, so the suffix is added
        // only the first time a given summary URL is requested.
        assertEquals("https://test.utility.example/data/summary.xml?format=xml", Settings.getSummaryUrl(null, Settings.SUMMARY1_URL));
        // A delta of 0 makes this an exact float comparison.
        assertEquals(0.25f, Settings.getSummaryHeaderWeight(), 0f);

        // Two areas of four corner points each; the checks look at the first point of the first
        // area and the last point of the second.
        List<LatLng[]> areas = Settings.getGeoPointsList();
        assertEquals(2, areas.size());
        assertEquals(4, areas.get(0).length);
        assertEquals(new LatLng(43.60, -79.60), areas.get(0)[0]);
        assertEquals(new LatLng(44.40, -76.60), areas.get(1)[3]);

        // The box has corners (45, -75) and (43, -80), so a point is inside when its latitude is
        // 43 to 45 and its longitude is -80 to -75: (44, -77) is inside, (46, -77) is too far
        // north and (44, -81) is too far west.
        Settings.restrictionBox = new LatLng[] {new LatLng(45, -75), new LatLng(43, -80)};
        assertFalse(Settings.isMapPointOutsideRestrainBounds(new LatLng(44, -77)));
        assertTrue(Settings.isMapPointOutsideRestrainBounds(new LatLng(46, -77)));
        assertTrue(Settings.isMapPointOutsideRestrainBounds(new LatLng(44, -81)));

        // Needs a Context, because the home point, zoom range and title it returns are checked
        // against the test build's values.
        MapDetails map = new MapDetails(RuntimeEnvironment.getApplication());
        assertEquals(new LatLng(44.0, -79.5), map.getHomeGeoPoint());
        assertEquals(7, map.getMinZoomLevel());
        assertEquals(15, map.getMaxZoomLevel());
        assertEquals("Outage Map", map.getTitle());
    }

    @Test
    public void navigationEventIsDeliveredOnce() {
        AppCompatActivity first = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppCompatActivity second = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Integer> delivered = new ArrayList<>();
        // Two live activities subscribe to the same singleton, each adding the event code to one
        // shared list.
        NavigationManager.getInstance().subscribe(first, event -> delivered.add(event.getEvent()));
        NavigationManager.getInstance().subscribe(second, event -> delivered.add(event.getEvent()));
        NavigationManager.getInstance().navigateTo(NavigationManager.NavigationEvent.NAVIGATION_MODE_REPORT_OUTAGE);
        // Delivery is posted to the main looper, so it must be idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only one entry, 2, which is what getEvent returns for NAVIGATION_MODE_REPORT_OUTAGE: one
        // navigateTo reaches one subscriber, not both.
        assertEquals(Arrays.asList(2), delivered);

        AppCompatActivity later = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A subscriber that arrives after delivery is not sent the earlier event again, so the
        // list stays at one entry.
        NavigationManager.getInstance().subscribe(later, event -> delivered.add(event.getEvent()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2), delivered);
    }

    @Test
    public void singleClickIgnoresClicksWithinTheDelay() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        int[] clicks = {0};
        // The 1000 ms argument is the window during which further clicks are dropped.
        view.setOnClickListener(new OnSingleClickListener(1000, v -> clicks[0]++));
        view.performClick();
        // Comes immediately after the first click, inside the window, so the counter stays at 1.
        view.performClick();
        assertEquals(1, clicks[0]);
        // Robolectric's main looper clock moves forward the full 1000 ms, so the next click falls
        // outside the window and counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        view.performClick();
        assertEquals(2, clicks[0]);
    }

    @Test
    public void accordionShowsBodyOnlyWhenOpen() {
        // One open item and one closed item, in a mutable list.
        AccordionListItemAdapter adapter = new AccordionListItemAdapter(RuntimeEnvironment.getApplication(), R.layout.accordion_list_item,
                new ArrayList<>(Arrays.asList(new AccordionListItem("Open", "Body", true), new AccordionListItem("Closed", "Hidden", false))));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View open = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, open.findViewById(R.id.accordion_list_item_body).getVisibility());
        // getCreatedFromResId tells which drawable resource the chevron was set from, up for an
        // open item.
        assertEquals(R.drawable.chevron_up, shadowOf(((ImageView) open.findViewById(R.id.accordion_list_item_chevron)).getDrawable()).getCreatedFromResId());
        // Passing the open row back as convertView checks that a recycled row is reset: body
        // hidden and chevron down for the closed item.
        View closed = adapter.getView(1, open, parent);
        assertEquals(View.GONE, closed.findViewById(R.id.accordion_list_item_body).getVisibility());
        assertEquals(R.drawable.chevron_down, shadowOf(((ImageView) closed.findViewById(R.id.accordion_list_item_chevron)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void updateWidgetReceiverSendsExitBroadcast() {
        // Even an Intent with no action or extras makes the receiver broadcast the exit action.
        new UpdateWidgetReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, so earlier broadcasts from other code don't
        // matter.
        assertEquals("com.caltavik.app.exit", sent.get(sent.size() - 1).getAction());
    }
}
