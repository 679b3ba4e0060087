/*
 * Reads an outage summary XML document into a SummaryParserTransport. The root-level error, totals
 * and generation date are copied as strings, and the areas under curr_custs_aff become Summary
 * objects. Areas can nest: the mutual recursion of parseAffectedAreas and parseAffectedArea
 * returns only the innermost areas. Each enclosing area is recorded in the transport's
 * superSummaries instead. The transport lives in a field created by parse(parser), so the area
 * methods only work when called from within it. Any failure makes parse() return null.
 */
package com.caltavik.android.core.tabs.service.parsers;

import android.util.Log;

import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.model.Summary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SummaryParser {
    
    private final String ROOT_TAG                   = "root";
    private final String ERROR_TAG                  = "error";
    private final String TOTAL_CUSTOMERS_TAG        = "total_customers";
    private final String TOTAL_OUTAGES_TAG          = "total_outages";
    private final String DATE_GENERATED_TAG         = "date_generated";
    private final String CURR_CUSTOMERS_AFFECTED_TAG= "curr_custs_aff";
    private final String AREAS_TAG                  = "areas";
    private final String COMPANY_TAG                = "COMPANY";
    private final String AREA_TAG                   = "area";
    private final String UTILITY_TAG                = "utility";
    private final String STATE_TAG                  = "state";
    private final String AREA_NAME_TAG              = "area_name";
    private final String CUSTOMERS_OUT_TAG          = "custs_out";
    private final String TOTAL_CUSTOMERS_IN_AREA_TAG= "total_custs";
    private final String ETR_TAG                    = "etr";
    
    private final InputStream inputStream;
    /**
     * Replaced by each parse; parseAffectedArea adds parent areas to it.
     */
    private SummaryParserTransport summaryParserTransport;
    
    public SummaryParser(InputStream in) {
        inputStream = in;
    }
    
    public SummaryParserTransport parse() {
        
        SummaryParserTransport returnData = null;
        
        try {
            final XmlPullParser parser = Parsers.getParser(inputStream);
            // Positions the parser on the root start tag, which must be named root.
            parser.nextTag();
            returnData = parse(parser);
        } catch (Exception ex) {
            if (!Settings.isProduction) Log.e(this.getClass().getSimpleName(), "Parsing Exception", ex);
        }
        
        return returnData;
    }
    
    private SummaryParserTransport parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);
        // Must exist before any area is read, because nested areas add to it during the walk.
        summaryParserTransport = new SummaryParserTransport();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (ERROR_TAG.equals(name)) {
                summaryParserTransport.setError(parser.nextText());
            } else if (TOTAL_CUSTOMERS_TAG.equals(name)) {
                summaryParserTransport.setTotalCustomers(parser.nextText());
            } else if (TOTAL_OUTAGES_TAG.equals(name)) {
                summaryParserTransport.setTotalOutages(parser.nextText());
            } else if (DATE_GENERATED_TAG.equals(name)) {
                summaryParserTransport.setDateGenerated(parser.nextText());
            } else if (CURR_CUSTOMERS_AFFECTED_TAG.equals(name)) {
                // Whatever list comes back, possibly null, replaces any earlier one.
                summaryParserTransport.setSummaries(parseCurrentCustomersAffected(parser));
            } else {
                Parsers.skipSubTree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, ROOT_TAG);
        
        return summaryParserTransport;
    }
    
    private Vector<Summary> parseCurrentCustomersAffected(XmlPullParser parser) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, CURR_CUSTOMERS_AFFECTED_TAG);
        Vector<Summary> summary = null;
        
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (AREAS_TAG.equals(name)) {
                // A later areas element replaces the earlier list. With none the result is null.
                summary = parseAffectedAreas(parser);
            } else {
                Parsers.skipSubTree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, CURR_CUSTOMERS_AFFECTED_TAG);
        
        return summary;
    }
    
    private Vector<Summary> parseAffectedAreas(XmlPullParser parser) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, AREAS_TAG);
        Vector<Summary> summary = new Vector<Summary>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (AREA_TAG.equals(name)) {
                // Each area contributes one or more leaf summaries, which are flattened into a
                // single list.
                summary.addAll(parseAffectedArea(parser));
            } else {
                Parsers.skipSubTree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, AREAS_TAG);
        
        return summary;
    }

    private Vector<Summary> parseAffectedArea(XmlPullParser parser) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, AREA_TAG);
        final Vector<Summary> areaSummaries = new Vector<Summary>();
        // Filled from this area's own fields. Whether it is returned or kept as a parent depends
        // on what nested areas produce.
        final Summary summary = new Summary();
        
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (COMPANY_TAG.equals(name)) {
                // Ignored
                Parsers.skipSubTree(parser);
            } else if (UTILITY_TAG.equals(name)) {
                summary.setUtility(parser.nextText());
            } else if (STATE_TAG.equals(name)) {
                summary.setState(parser.nextText());
            } else if (AREA_NAME_TAG.equals(name)) {
                summary.setAreaName(parser.nextText());
            } else if (CUSTOMERS_OUT_TAG.equals(name)) {
                summary.setCustomersOut(parser.nextText());
            } else if (TOTAL_CUSTOMERS_IN_AREA_TAG.equals(name)) {
                summary.setTotalCustomers(parser.nextText());
            } else if (ETR_TAG.equals(name)) {
                summary.setEstimatedRestoration(parser.nextText());
            } else if (AREAS_TAG.equals(name)) {
                // Recursion: a nested areas element yields this area's descendants, leaves only.
                areaSummaries.addAll(parseAffectedAreas(parser));
            } else {
                Parsers.skipSubTree(parser);
            }
        }

        // Example: area "North" holding areas "A" and "B" returns [A, B], and North goes to
        // superSummaries after its children. An area with no nested areas, or an empty nested
        // list, returns just itself.
        if (areaSummaries.size() == 0) {
            areaSummaries.add(summary);
        } else {
            summaryParserTransport.superSummaries.add(summary);
        }
        parser.require(XmlPullParser.END_TAG, null, AREA_TAG);
        
        return areaSummaries;
    }
}
