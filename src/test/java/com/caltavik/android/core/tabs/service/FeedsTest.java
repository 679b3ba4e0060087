/*
 * Feeds downloaded from a local TestSupport.Server are parsed into model objects. OutageService
 * turns KML placemarks into Outage objects, SummaryService turns the summary XML into a
 * SummaryParserTransport, and Geocoder returns a URL's body as a string. Each test registers
 * routes, points a service at server.url(...), checks the parsed result and closes the server with
 * try-with-resources.
 */
package com.caltavik.android.core.tabs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltavik.TestSupport;
import com.caltavik.android.core.tabs.model.Outage;
import com.caltavik.android.core.tabs.model.Summary;
import com.caltavik.android.core.tabs.service.geocoding.Geocoder;
import com.caltavik.android.core.tabs.service.parsers.SummaryParserTransport;
import com.google.android.gms.maps.model.LatLng;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * Town A has an escaped "&lt;5" description, a "#"-prefixed styleUrl, ExtendedData, and a
     * point given as longitude, latitude, altitude. A Style with an icon href sits between the two
     * placemarks, and Town B has a MultiGeometry holding two points without altitude.
     */
    private static final String KML = "<?xml version=\"1.0\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
            + "  <name>Outages</name>\n"
            + "  <Placemark><name>Town A</name><description>&lt;5 customers</description><styleUrl>#outage</styleUrl>"
            + "<ExtendedData><Data><value>x</value></Data></ExtendedData>"
            + "<Point><coordinates>-79.5,43.25,0</coordinates></Point></Placemark>\n"
            + "  <Style><IconStyle><scale>1</scale><Icon><href>https://i.example/a.png</href></Icon></IconStyle></Style>\n"
            + "  <Placemark><name>Town B</name><MultiGeometry><Point><coordinates>-80,44</coordinates></Point>"
            + "<Point><coordinates>-81.5,45.5</coordinates></Point></MultiGeometry></Placemark>\n"
            + "</Document></kml>";

    /**
     * Top-level totals, an unrelated <extra> block, then an area tree: East holds Town A and Town
     * B, and West is a leaf at the same level as East.
     */
    private static final String SUMMARY = "<?xml version=\"1.0\"?>\n<root><total_customers>1200</total_customers>"
            + "<total_outages>3</total_outages><date_generated>Jun 1</date_generated><extra><a>1</a></extra>"
            + "<curr_custs_aff><areas>"
            + "<area><COMPANY>Utility</COMPANY><area_name>East</area_name><custs_out>120</custs_out><areas>"
            + "<area><area_name>Town A</area_name><utility>U</utility><state>ON</state><custs_out>100</custs_out>"
            + "<total_custs>4700</total_custs><etr>20:00</etr></area>"
            + "<area><area_name>Town B</area_name><custs_out>20</custs_out></area></areas></area>"
            + "<area><area_name>West</area_name><custs_out>5</custs_out></area>"
            + "</areas></curr_custs_aff></root>";

    @Test
    public void outagesFromKml() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.route("/outages.kml", 200, KML)
                    .route("/closed.kml", 200, KML.replace("<name>Outages</name>", "<open>0</open>"))
                    .route("/broken.kml", 200, "<kml><Document><Placemark>");
            // Each service is built with the application context and the full URL of one route.
            Vector<Outage> outages = new OutageService(RuntimeEnvironment.getApplication(), server.url("/outages.kml")).downloadOutages();
            assertEquals(2, outages.size());
            Outage a = outages.get(0);
            assertEquals("Town A", a.getName());
            // The escaped "&lt;5" is unescaped and comes back with a space after "<".
            assertEquals("< 5 customers", a.getDescription());
            // The leading "#" of the styleUrl is dropped.
            assertEquals("outage", a.getStyleUrl());
            // KML lists longitude first, so "-79.5,43.25,0" becomes LatLng(43.25, -79.5).
            assertEquals(new LatLng(43.25, -79.5), a.getGeoPoint());
            // The href from the Style that follows Town A ends up on Town A, while Town B, with no
            // Style after it, gets null.
            assertEquals("https://i.example/a.png", a.getImageURL());
            // Of the two MultiGeometry points, Town B keeps the last one, (45.5, -81.5).
            assertEquals(new LatLng(45.5, -81.5), outages.get(1).getGeoPoint());
            assertNull(outages.get(1).getImageURL());

            // The same KML with <open>0</open> in place of the document name makes downloadOutages
            // return null.
            assertNull(new OutageService(RuntimeEnvironment.getApplication(), server.url("/closed.kml")).downloadOutages());
            // A truncated document also gives null rather than an exception.
            assertNull(new OutageService(RuntimeEnvironment.getApplication(), server.url("/broken.kml")).downloadOutages());
        }
    }

    @Test
    public void summariesFromXml() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.route("/summary.xml", 200, SUMMARY)
                    .route("/error.xml", 200, "<root><error>Data Unavailable</error></root>");
            SummaryParserTransport result = new SummaryService(RuntimeEnvironment.getApplication(), server.url("/summary.xml")).downloadSummaries();
            // Totals stay strings exactly as they appear in the XML.
            assertEquals("1200", result.getTotalCustomers());
            assertEquals("3", result.getTotalOutages());
            assertEquals("Jun 1", result.getDateGenerated());
            // The list holds the areas with no child areas, in document order: Town A, Town B,
            // then West.
            assertEquals(3, result.getSummaries().size());
            Summary townA = result.getSummaries().get(0);
            assertEquals("Town A", townA.getAreaName());
            assertEquals("U", townA.getUtility());
            assertEquals("ON", townA.getState());
            assertEquals("100", townA.getCustomersOut());
            assertEquals("4700", townA.getTotalCustomers());
            assertEquals("20:00", townA.getEstimatedRestoration());
            assertEquals("Town B", result.getSummaries().get(1).getAreaName());
            assertEquals("West", result.getSummaries().get(2).getAreaName());
            // East, which holds nested areas, is not in the summaries list and goes to
            // superSummaries instead.
            assertEquals(1, result.superSummaries.size());
            assertEquals("East", result.superSummaries.get(0).getAreaName());

            // A document with only an <error> element gives a result whose getError is that
            // element's text.
            assertEquals("Data Unavailable", new SummaryService(RuntimeEnvironment.getApplication(), server.url("/error.xml"))
                    .downloadSummaries().getError());
            // A path with no route makes downloadSummaries return null.
            assertNull(new SummaryService(RuntimeEnvironment.getApplication(), server.url("/missing")).downloadSummaries());
        }
    }

    @Test
    public void geocoderReadsUrlContents() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.route("/geo", 200, "{\"results\":\n[]}\n");
            // The newlines in the body are dropped from the returned string.
            assertEquals("{\"results\":[]}", Geocoder.getUrlContents(server.url("/geo")));
        }
    }
}
