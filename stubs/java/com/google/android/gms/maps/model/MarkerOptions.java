// Google Maps stand-in (a renderer that needs Play services); see README.md
package com.google.android.gms.maps.model;

/** Stand-in for Google Maps: what a new marker holds. */
public final class MarkerOptions {
	LatLng position;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
