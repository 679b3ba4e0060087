/*
 * Describes one outage: its name, description, map location, a style URL, an image URL and an
 * optional loaded Drawable. Identity rests only on the location, so two outages at the same point
 * count as one in sets and hash maps.
 */
package com.caltavik.android.core.tabs.model;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;

public class Outage {

	private String name;
	private String description;
	private LatLng geoPoint;

	private String styleUrl;

	private String imageURL;
	private Drawable imageDrawable;

	@Override
	public boolean equals(Object obj) {
		// Two outages are equal when their LatLng points are equal, whatever their names or
		// descriptions differ; hashCode uses the same point, so equal objects hash alike.
		Outage o = (Outage) obj;
		return getGeoPoint().equals(o.getGeoPoint());
	}

	@Override
	public int hashCode() {
		// A geo point must be set before the object is hashed or compared, since the getter's
		// result is used directly.
		return getGeoPoint().hashCode();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public String getDescription() {
		return this.description;
	}

	public void setGeoPoint(LatLng gp) {
		this.geoPoint = gp;
	}

	public LatLng getGeoPoint() {
		return this.geoPoint;
	}

	public void setStyleUrl(String url) {
		this.styleUrl = url;
	}

	public String getStyleUrl() {
		return this.styleUrl;
	}

	public void setImageURL(String url) {
		this.imageURL = url;
	}

	public String getImageURL() {
		return this.imageURL;
	}

	public void setImageDrawable(Drawable image) {
		this.imageDrawable = image;
	}

	public Drawable getImageDrawable() {
		return this.imageDrawable;
	}
}
