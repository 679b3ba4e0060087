/*
 * Mutable holder for one streetlight record, filled field by field through setters. Nothing is
 * validated, so status keeps whatever integer was set, and fields never set stay null or 0.
 */
package com.caltavik.android.core.tabs.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A streetlight from the streetlight outage service. Status 1 is working, 2 is a reported outage.
 */
public class Streetlight {

	private String lightId;
	/**
	 * Latitude and longitude travel together as one Maps LatLng value.
	 */
	private LatLng coordinate;
	private int status;
	private String poleNumber;
	private int orgId;

	public String getLightId() {
		return lightId;
	}

	public void setLightId(String lightId) {
		this.lightId = lightId;
	}

	public LatLng getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(LatLng coordinate) {
		this.coordinate = coordinate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPoleNumber() {
		return poleNumber;
	}

	public void setPoleNumber(String poleNumber) {
		this.poleNumber = poleNumber;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
}
