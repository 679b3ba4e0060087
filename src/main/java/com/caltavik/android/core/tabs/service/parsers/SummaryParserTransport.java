/*
 * Carries the result of parsing one summary document: the totals, the generation time and an error
 * text, with the areas split across two vectors. superSummaries is a public field that starts as
 * an empty Vector. summaries has no initial value and stays null until setSummaries is called, so
 * readers must allow for null there.
 */
package com.caltavik.android.core.tabs.service.parsers;

import com.caltavik.android.core.tabs.model.Summary;

import java.util.Vector;

/**
 * What SummaryParser reads from a summary document. summaries holds the leaf areas, and
 * superSummaries the areas that contain other areas.
 */
public class SummaryParserTransport {

	public Vector<Summary> superSummaries = new Vector<Summary>();

	private String error;
	private String totalCustomers;
	private String totalOutages;
	private String dateGenerated;
	private Vector<Summary> summaries;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getTotalCustomers() {
		return totalCustomers;
	}

	public void setTotalCustomers(String totalCustomers) {
		this.totalCustomers = totalCustomers;
	}

	public String getTotalOutages() {
		return totalOutages;
	}

	public void setTotalOutages(String totalOutages) {
		this.totalOutages = totalOutages;
	}

	public String getDateGenerated() {
		return dateGenerated;
	}

	public void setDateGenerated(String dateGenerated) {
		this.dateGenerated = dateGenerated;
	}

	public Vector<Summary> getSummaries() {
		return summaries;
	}

	public void setSummaries(Vector<Summary> summaries) {
		this.summaries = summaries;
	}
}
