/*
 * Checks that XStreamMapEntryConverter reads a root element's flat children into a string-keyed
 * Map and writes a Map back out as flat child elements.
 */
package com.caltavik.android.core.util;

import static org.junit.Assert.assertEquals;

import com.thoughtworks.xstream.XStream;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class XStreamMapEntryConverterTest {

    @Test
    public void readsAndWritesFlatElementsAsMap() {
        XStream xs = new XStream();
        xs.allowTypeHierarchy(Map.class);
        xs.alias("root", Map.class);
        xs.registerConverter(new XStreamMapEntryConverter());
        Map<?, ?> map = (Map<?, ?>) xs.fromXML("<root><directory>2026_06_01</directory><empty/></root>");
        assertEquals("2026_06_01", map.get("directory"));
        // An element with no text reads as an empty string and still counts toward the size of 2.
        assertEquals("", map.get("empty"));
        assertEquals(2, map.size());

        // Re-aliasing the root to TreeMap makes the written order follow sorted keys, so a comes
        // before b.
        xs.alias("root", TreeMap.class);
        assertEquals("<root>\n  <a>1</a>\n  <b>2</b>\n</root>", xs.toXML(new TreeMap<>(Map.of("a", "1", "b", "2"))));
    }
}
