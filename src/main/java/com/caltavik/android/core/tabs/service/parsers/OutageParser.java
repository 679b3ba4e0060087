/*
 * Turns a KML document read from a stream into a Vector of Outage objects using a pull parser.
 * Each parse method starts on its element's start tag and walks the direct children with nextTag.
 * It handles the children it knows, skips the rest whole through Parsers.skipSubTree, and checks
 * that it ends on the matching end tag. Placemark elements become outages in document order, and
 * Style elements attach icon URLs to them by position. Any exception makes parse() return null
 * instead of a partial list.
 */
package com.caltavik.android.core.tabs.service.parsers;

import android.text.Html;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.model.Outage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OutageParser {
    
    private final String KML_TAG               = "kml";
    private final String DOCUMENT_TAG          = "Document";
    private final String OPEN_TAG              = "open";
    private final String PLACEMARK_TAG         = "Placemark";
    private final String NAME_TAG              = "name";
    private final String DESCRIPTION_TAG       = "description";
    private final String STYLE_URL_TAG         = "styleUrl";
    private final String MULTI_GEOMETRY_TAG    = "MultiGeometry";
    private final String POINT_TAG             = "Point";
    private final String COORDINATES_TAG       = "coordinates";
    private final String STYLE_TAG             = "Style";
    private final String ICON_STYLE_TAG        = "IconStyle";
    private final String ICON_TAG              = "Icon";
    private final String HREF_TAG              = "href";
    
    /**
     * Read by parse(); it is not closed here.
     */
    private final InputStream inputStream;
    
    public OutageParser(final InputStream in) {
        inputStream = in;
    }
    
    public Vector<Outage> parse() {
        
        Vector<Outage> returnData = null;
        
        try {
            final XmlPullParser parser = Parsers.getParser(inputStream);
            // Moves past the XML prolog to the root start tag, which parse(parser) requires to be
            // kml.
            parser.nextTag();
            returnData = parse(parser);
        } catch (Exception ex) {
            if (!Settings.isProduction) Log.e(this.getClass().getSimpleName(), "Parsing Exception", ex);
        }
        
        return returnData;
    }

    private Vector<Outage> parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, KML_TAG);
        Vector<Outage> outages = null;
        // If several Document elements appear, the last one's list wins. With none the result is
        // null.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (DOCUMENT_TAG.equals(name)) {
                outages = parseDocument(parser);
            } else {
                Parsers.skipSubTree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, KML_TAG);
        
        return outages;
    }

    private Vector<Outage> parseDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, DOCUMENT_TAG);
        Vector<Outage> outages = new Vector<Outage>();

        // Counts Style elements so that the n-th Style pairs with the n-th Placemark read so far.
        int count = 0;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (OPEN_TAG.equals(name)) {
                String open = parser.nextText();
                // An open value of "0" abandons the document and yields null rather than a list.
                if (open.equals("0")) {
                    return null;
                }
            } else if (PLACEMARK_TAG.equals(name)) {
                outages.addElement(parseOutage(parser));
            } else if (STYLE_TAG.equals(name)) {
                parseStyle(parser, outages, count++);
            } else {
                Parsers.skipSubTree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, DOCUMENT_TAG);
        
        return outages;
    }
    
    private Outage parseOutage(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, null, PLACEMARK_TAG);
        Outage outage = new Outage();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (NAME_TAG.equals(name)) {
                outage.setName(parser.nextText());
            } else if (DESCRIPTION_TAG.equals(name)) {
                // A space is inserted after '<' when a digit follows, so "<5 min" becomes "< 5
                // min" and is not taken as a tag by Html.fromHtml. toString then drops any
                // formatting.
                outage.setDescription(Html.fromHtml(parser.nextText().replaceAll("<(?=[0-9]+)", "< ")).toString());
            } else if (STYLE_URL_TAG.equals(name)) {
                String url = parser.nextText();
                // Only the first character is dropped, which turns a reference such as
                // "#outageStyle" into "outageStyle".
                if (url.indexOf('#') > -1) {
                    url = url.substring(1);
                }
                outage.setStyleUrl(url);
            } else if (POINT_TAG.equals(name)) {
                // Point and MultiGeometry both set the location, so whichever comes later in the
                // placemark wins.
                outage.setGeoPoint(parsePoint(parser));
            } else if (MULTI_GEOMETRY_TAG.equals(name)) {
                outage.setGeoPoint(parseMultiGeometryPoint(parser));
            } else {
                Parsers.skipSubTree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, PLACEMARK_TAG);
        
        return outage;
    }

    private LatLng parseMultiGeometryPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, MULTI_GEOMETRY_TAG);
        LatLng gp = null;
        // Only Point children count, and the last one wins. Everything else inside MultiGeometry
        // is skipped.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (POINT_TAG.equals(name)) {
                gp = parsePoint(parser);
            } else {
                Parsers.skipSubTree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, MULTI_GEOMETRY_TAG);
        
        return gp;
    }

    private LatLng parsePoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, POINT_TAG);
        LatLng gp = null;
        // Without a coordinates element the point stays null.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (COORDINATES_TAG.equals(name)) {
                // coordinates are given as lng,lat[,alt]
                String[] latLng = parser.nextText().split(",");
                // KML lists longitude first, so "-79.5,43.25" gives (43.25, -79.5). Fewer than two
                // fields throws, and the whole parse returns null.
                double lat = Double.parseDouble(latLng[1]);
                double lng = Double.parseDouble(latLng[0]);
                gp = new LatLng(lat, lng);
            } else {
                Parsers.skipSubTree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, POINT_TAG);
        
        return gp;
    }
    
    private void parseStyle(XmlPullParser parser, Vector<Outage> outage, int index) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, STYLE_TAG);
        // With Placemarks A and B followed by two Styles, index 0 styles A and index 1 styles B. A
        // Style that comes before its placemark finds the index beyond the size and is skipped,
        // though it still uses up its index.
        Outage o = index < outage.size() ? outage.get(index) : null;
        if (o == null) {
            // Skipping from the start tag leaves the parser on the Style end tag, as the caller's
            // loop expects.
            Parsers.skipSubTree(parser);
        } else {
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (ICON_STYLE_TAG.equals(name)) {
                    parseIconStyle(parser, o);
                } else {
                    Parsers.skipSubTree(parser);
                }
            }
            parser.require(XmlPullParser.END_TAG, null, STYLE_TAG);
        }
    }

    private void parseIconStyle(XmlPullParser parser, Outage outage) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, ICON_STYLE_TAG);
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (ICON_TAG.equals(name)) {
                parseIcon(parser, outage);
            } else {
                Parsers.skipSubTree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, ICON_STYLE_TAG);
    }
    
    private void parseIcon(XmlPullParser parser, Outage outage) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, ICON_TAG);
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (HREF_TAG.equals(name)) {
                // A later href overwrites an earlier one.
                outage.setImageURL(parser.nextText());
            } else {
                Parsers.skipSubTree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, ICON_TAG);
    }

}
