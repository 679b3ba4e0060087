/*
 * Loads the map's home point, zoom limits and heading from app resources once, in its only
 * constructor. The two boolean methods return fixed values.
 */
package com.caltavik.android.core.tabs;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.caltavik.android.R;

public class MapDetails {

	private LatLng homeGeoPoint;
	/**
	 * These initial values are always overwritten by the resource values in the constructor.
	 */
	private int homeZoomLevel = 8;
	private int maxZoomLevel = 15;
	private String title;

	public MapDetails(Context context){
		
		String homeString = context.getString(R.string.home_geopoint);
		// The string must be "lat,lng" in decimals. For example, "40.5, -80.1" becomes
		// LatLng(40.5, -80.1), since parseDouble trims spaces. A string with no comma throws
		// ArrayIndexOutOfBoundsException.
		String[] homeParts = homeString.split(",");
		homeGeoPoint = new LatLng(Double.parseDouble(homeParts[0]),
			Double.parseDouble(homeParts[1]));

		title = context.getString(R.string.mapscreen_heading);
		homeZoomLevel = context.getResources().getInteger(R.integer.home_zoom_level);
		maxZoomLevel = context.getResources().getInteger(R.integer.max_zoom_level);
	}
	
	public LatLng getHomeGeoPoint() {
		return homeGeoPoint;
	}

	public int getHomeZoomLevel() {
		return homeZoomLevel;
	}

	public void setHomeZoomLevel(int homeZoomLevel) {
		this.homeZoomLevel = homeZoomLevel;
	}
	
	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}
	
	/**
	 * The minimum zoom is the home zoom, so setHomeZoomLevel moves the minimum as well.
	 */
	public int getMinZoomLevel() {
		return getHomeZoomLevel();
	}
	
	public String getTitle() {
		return title;
	}

	public boolean isPlaceHintVisible() {
		return true;
	}

	public boolean shouldSwitchLegendAndHomeButtons() {
		return true;
	}

}
