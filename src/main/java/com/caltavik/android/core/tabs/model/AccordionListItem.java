/*
 * Immutable row value: all three fields are set once by the constructor and only read afterwards,
 * so opening or closing a row means building a new item.
 */
package com.caltavik.android.core.tabs.model;

/**
 * A row of an accordion list: a title, and a body shown only while the row is open.
 */
public class AccordionListItem {

	private final String title;
	private final String body;
	private final boolean open;

	public AccordionListItem(String title, String body, boolean open) {
		this.title = title;
		this.body = body;
		this.open = open;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public boolean isOpen() {
		return open;
	}
}
