/*
 * Plain holder for one area's outage figures, written and read through setters and getters with no
 * checks. Every field, the customer counts included, is kept as a String. Callers must parse
 * customersOut and totalCustomers before doing arithmetic, and any unset field reads as null.
 */
package com.caltavik.android.core.tabs.model;

/**
 * One area of the outage summary.
 */
public class Summary {

	private String areaName;
	private String utility;
	private String state;
	private String customersOut;
	private String totalCustomers;
	private String estimatedRestoration;

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getUtility() {
		return utility;
	}

	public void setUtility(String utility) {
		this.utility = utility;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCustomersOut() {
		return customersOut;
	}

	public void setCustomersOut(String customersOut) {
		this.customersOut = customersOut;
	}

	public String getTotalCustomers() {
		return totalCustomers;
	}

	public void setTotalCustomers(String totalCustomers) {
		this.totalCustomers = totalCustomers;
	}

	public String getEstimatedRestoration() {
		return estimatedRestoration;
	}

	public void setEstimatedRestoration(String estimatedRestoration) {
		this.estimatedRestoration = estimatedRestoration;
	}
}
