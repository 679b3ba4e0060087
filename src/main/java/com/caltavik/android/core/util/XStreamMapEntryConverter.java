/*
 * XStream converter accepted for any Map type. marshal writes one child element per entry, named
 * by the key's toString(). unmarshal reads each direct child back as a name-to-text pair in a
 * HashMap<String, String>. Only one level is walked, so deeper elements are not read as entries,
 * and a repeated element name keeps only its last value.
 */
package com.caltavik.android.core.util;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a flat element such as {@code <root><directory>2024</directory></root>} as a map from each
 * child element's name to its text, and writes a map back the same way.
 */
public class XStreamMapEntryConverter implements Converter {

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		return type != null && Map.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
			writer.startNode(entry.getKey().toString());
			// A null value produces an element with no text.
			if (entry.getValue() != null) {
				writer.setValue(entry.getValue().toString());
			}
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Map<String, String> map = new HashMap<String, String>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			map.put(reader.getNodeName(), reader.getValue());
			reader.moveUp();
		}
		return map;
	}
}
