/*
 * The OutageSummaryActivity list of outage areas is tested against a local server. The server
 * serves a metadata file that names a data directory, then data.js with the totals and report.js
 * with a JSON tree of areas. The tests check tab switching between towns and regions, column
 * sorting, reload on resume, and the toasts shown when data or the network is missing. The
 * comparators and the number helpers are also checked directly on an activity that is built but
 * not set up.
 */
package com.caltavik.android.core.tabs.ui;

import static com.caltavik.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caltavik.TestSupport;
import com.caltavik.android.R;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.model.Summary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutageSummaryTest {

    /**
     * The tree is All, then the regions West and East, then the towns: Town C under West, and Town
     * B and Town A under East. Town B's "<5" tests a non-numeric customer count.
     */
    private static final String REPORT = "{\"file_data\":{\"curr_custs_aff\":{\"areas\":[{\"area_name\":\"All\",\"areas\":["
            + "{\"area_name\":\"West\",\"custs_out\":\"20\",\"etr\":\"\",\"total_custs\":\"9000\",\"areas\":["
            + "{\"area_name\":\"Town C\",\"custs_out\":\"20\",\"etr\":\"19:00\",\"total_custs\":\"900\"}]},"
            + "{\"area_name\":\"East\",\"custs_out\":\"105\",\"etr\":\"\",\"total_custs\":\"5000\",\"areas\":["
            + "{\"area_name\":\"Town B\",\"custs_out\":\"<5\",\"etr\":\"18:00\",\"total_custs\":\"300\"},"
            + "{\"area_name\":\"Town A\",\"custs_out\":\"100\",\"etr\":\"20:00\",\"total_custs\":\"4700\"}]}]}]}}}";

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset configuration and freshly loaded Settings.
        TestSupport.resetConfig();
        Settings.initialize();
    }

    /**
     * Reads the area names in adapter order; every item is cast to Summary, so the adapter must
     * hold only Summary objects.
     */
    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Summary) adapter.getItem(i)).getAreaName());
        }
        return names;
    }

    @Test
    public void summaryListsAreasSwitchesTabsAndSorts() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The metadata <directory> value becomes the path segment under which data.js and
            // report.js are requested.
            server.route("/metadata.xml", 200, "<root><directory>2026_06_01</directory></root>")
                    .route("/2026_06_01/data.js", 200, "{\"file_data\":{\"total_customers\":\"1234567\","
                            + "\"total_outages\":\"[12]\",\"date_generated\":\"Jun 1, 10:00\"}}")
                    .route("/2026_06_01/report.js", 200, REPORT);
            // The summary URL is the server root, and the metadata and data paths are resolved
            // against it.
            CfgMgr.getInstance().summaryURL = server.url("/");

            ActivityController<com.caltavik.hydroone.ui.OutageSummaryActivity> controller =
                    Robolectric.buildActivity(com.caltavik.hydroone.ui.OutageSummaryActivity.class).setup();
            // The fully qualified class built here is assignable to this package's
            // OutageSummaryActivity, so its helpers are used directly.
            OutageSummaryActivity summary = controller.get();
            waitUntil(() -> summary.getListAdapter() != null);
            // The report lists Town C, B, A, but the default tab shows the towns sorted by name.
            assertEquals(Arrays.asList("Town A", "Town B", "Town C"), names(summary.getListAdapter()));
            // 1234567 is shown with grouping separators; "[12]" loses its brackets, and " EST" is
            // appended to date_generated.
            assertEquals("1,234,567", ((TextView) summary.findViewById(R.id.t_affectedtxt)).getText().toString());
            assertEquals("12", ((TextView) summary.findViewById(R.id.t_outtxt)).getText().toString());
            assertEquals("Last updated: Jun 1, 10:00 EST", ((TextView) summary.findViewById(R.id.summary_timestamp)).getText().toString());

            summary.findViewById(R.id.rightTab).performClick();
            // The right tab lists the middle level, the regions, and the first column header
            // changes to "Region".
            waitUntil(() -> names(summary.getListAdapter()).equals(Arrays.asList("East", "West")));
            assertEquals("Region", ((TextView) summary.findViewById(R.id.header_zip_textview)).getText().toString());
            summary.findViewById(R.id.leftTab).performClick();
            // Back on the left tab the three towns return.
            waitUntil(() -> summary.getListAdapter().getCount() == 3);

            summary.findViewById(R.id.header_customers_affected_textview).performClick();
            // The first click sorts by customers out in ascending order: "<5", then 20, then 100.
            // The up arrow is shown.
            assertEquals(Arrays.asList("Town B", "Town C", "Town A"), names(summary.getListAdapter()));
            assertEquals(View.VISIBLE, summary.findViewById(R.id.header_customers_affected_up_arrow).getVisibility());
            summary.findViewById(R.id.header_customers_affected_textview).performClick();
            // A second click on the same header reverses the order and shows the down arrow.
            assertEquals(Arrays.asList("Town A", "Town C", "Town B"), names(summary.getListAdapter()));
            assertEquals(View.VISIBLE, summary.findViewById(R.id.header_customers_affected_down_arrow).getVisibility());

            // a reload keeps the list of the selected tab
            server.route("/2026_06_01/report.js", 200, REPORT.replace("\"East\"", "\"North\""));
            // The regions tab is selected before the reload, so the new list must stay on regions
            // and show the renamed North.
            summary.findViewById(R.id.rightTab).performClick();
            controller.pause().resume();
            waitUntil(() -> names(summary.getListAdapter()).equals(Arrays.asList("North", "West")));

            // An empty JSON object as report makes the reload end in the MSG_DATA_UNAVAILABLE
            // toast.
            server.route("/2026_06_01/report.js", 200, "{}");
            controller.pause().resume();
            waitUntil(() -> OutageSummaryActivity.MSG_DATA_UNAVAILABLE.equals(ShadowToast.getTextOfLatestToast()));
            controller.pause();
        }
    }

    @Test
    public void switchingTabsBeforeAnyDownloadShowsNoNetwork() {
        // Disconnected before the activity is set up, so no download ever succeeds.
        TestSupport.disconnect();
        OutageSummaryActivity summary = Robolectric.buildActivity(com.caltavik.hydroone.ui.OutageSummaryActivity.class).setup().get();
        // Switching tabs with nothing downloaded shows MSG_NO_NETWORK and leaves the list without
        // an adapter.
        summary.findViewById(R.id.rightTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OutageSummaryActivity.MSG_NO_NETWORK, ShadowToast.getTextOfLatestToast());
        assertNull(summary.getListAdapter());
    }

    /**
     * Builds a Summary with only the four fields the comparators read.
     */
    private static Summary area(String name, String out, String served, String etr) {
        Summary s = new Summary();
        s.setAreaName(name);
        s.setCustomersOut(out);
        s.setTotalCustomers(served);
        s.setEstimatedRestoration(etr);
        return s;
    }

    private static List<String> sorted(Comparator<Summary> comparator) {
        // Starting order b("<5", 300, 18:00), C("3", 100, 20:00), a("100", 4700, 19:00), so every
        // comparator has to move something.
        List<Summary> list = new ArrayList<>(Arrays.asList(area("b", "<5", "300", "18:00"),
                area("C", "3", "100", "20:00"), area("a", "100", "4700", "19:00")));
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<>();
        list.forEach(s -> names.add(s.getAreaName()));
        return names;
    }

    @Test
    public void comparatorsAndNumberFormatting() {
        OutageSummaryActivity a = Robolectric.buildActivity(OutageSummaryActivity.class).get();
        // The name order is a, b, C, so case is ignored; a plain String comparison would put "C"
        // before the lowercase names.
        assertEquals(Arrays.asList("a", "b", "C"), sorted(a.new SummaryAreaNameComparator(true)));
        assertEquals(Arrays.asList("C", "b", "a"), sorted(a.new SummaryAreaNameComparator(false)));
        // With true the result is 3, "<5", 100, so "<5" ranks above 3 and below 100; false gives
        // the reverse.
        assertEquals(Arrays.asList("C", "b", "a"), sorted(a.new SummaryCustomersAffectedComparator(true)));
        assertEquals(Arrays.asList("a", "b", "C"), sorted(a.new SummaryCustomersAffectedComparator(false)));
        // Customers served ascending: 100, 300, 4700.
        assertEquals(Arrays.asList("C", "b", "a"), sorted(a.new SummaryCustomersServedComparator(true)));
        // ETR ascending: 18:00, 19:00, 20:00.
        assertEquals(Arrays.asList("b", "a", "C"), sorted(a.new SummaryETRComparator(true)));
        Summary one = area("x", "1", "500", ""), other = area("y", "1", "500", "");
        // Equal served counts compare as 0 in both directions.
        assertEquals(0, a.new SummaryCustomersServedComparator(true).compare(one, other));
        assertEquals(0, a.new SummaryCustomersServedComparator(false).compare(other, one));

        // Only the contents of the first bracket pair are kept, and text without brackets is
        // returned unchanged.
        assertEquals("1234", a.splitData("[1234]"));
        assertEquals("1", a.splitData("[1][2]"));
        assertEquals("1234", a.splitData("1234"));
        assertEquals("1,234,567", a.formatGroupingData("1234567"));
        // The long overload formats zero as "0".
        assertEquals("0", a.formatGroupingData(0L));

        int[] values = {30, 10, 20};
        // desc_srt returns {1, 2, 0}, the original indices of 10, 20 and 30, and leaves the array
        // itself sorted to {10, 20, 30}.
        assertArrayEquals(new int[] {1, 2, 0}, OutageSummaryActivity.desc_srt(values, 3));
        assertArrayEquals(new int[] {10, 20, 30}, values);
        int[] others = {10, 30, 20};
        // ascending_srt returns the original indices of 30, 20 and 10, and leaves the array as
        // {30, 20, 10}.
        assertArrayEquals(new int[] {1, 2, 0}, OutageSummaryActivity.ascending_srt(others, 3));
        assertTrue(Arrays.equals(new int[] {30, 20, 10}, others));
    }
}
