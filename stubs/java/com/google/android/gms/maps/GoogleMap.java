// Google Maps stand-in (a renderer that needs Play services); see README.md
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (a renderer that needs Play services): keeps its markers,
 * camera and listeners, and draws nothing.
 */
public final class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng cameraTarget;
	private float cameraZoom;
	private boolean myLocationEnabled;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Jumps at once rather than animating, and keeps target and zoom for the getters.
	 */
	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	/** A tap on the map stand-in: a marker's tap when it is near one, else a map tap. */
	void tap(LatLng at) {
		for (Marker marker : markers) {
			if (markerClickListener != null && Math.abs(marker.getPosition().latitude - at.latitude) < 1e-4
					&& Math.abs(marker.getPosition().longitude - at.longitude) < 1e-4) {
				// The return value is ignored; on false Google Maps shows the marker's info
				// window.
				markerClickListener.onMarkerClick(marker);
				return;
			}
		}
		if (mapClickListener != null) {
			mapClickListener.onMapClick(at);
		}
	}
}
