/*
 * Shared pull-parser helpers for the outage and summary parsers. One opens a namespace-aware
 * parser over a UTF-8 reader on a stream; the other skips an element together with everything
 * inside it.
 */
package com.caltavik.android.core.tabs.service.parsers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class Parsers {
    
    private static final String UTF8_ENCODING = "UTF-8";
    
    public static final XmlPullParser getParser(InputStream inputStream) throws XmlPullParserException, UnsupportedEncodingException {
        
        // verify the input stream
        if (inputStream == null) {
            // A null stream becomes a parser exception, so callers handle missing data the same
            // way as malformed data.
            throw new XmlPullParserException("Unable to parse input stream, no data.");
        }
        
        // return the parser
        final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // The bytes are decoded as UTF-8 by the reader before the parser sees them.
        parser.setInput(new InputStreamReader(inputStream, UTF8_ENCODING));
        // With namespaces on, getName returns local names, which is what the tag constants are
        // compared against.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        
        return parser;
    }
    
    /**
     * Must be called on a START_TAG. It advances to the next END_TAG bearing the same name and
     * stops there, so the caller's next nextTag reaches the following sibling.
     */
    public static final void skipSubTree(XmlPullParser parser) throws XmlPullParserException, IOException {
        String startTag = parser.getName();
        do {
            parser.next();
        } while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(startTag)));
    }
}
