// Google Maps stand-in (a renderer that needs Play services); see README.md
package com.google.android.gms.maps.model;

/** Stand-in for Google Maps (a renderer that needs Play services): a map position. */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Not clamped or wrapped, unlike Google Maps.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
