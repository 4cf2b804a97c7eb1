/*
 * Stand-in for Google Maps' GoogleMap: draws nothing, keeps the markers and camera moves it is
 * given so that they can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public boolean myLocationEnabled;
	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<CameraUpdate> cameraMoves = new ArrayList<CameraUpdate>();

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		cameraMoves.add(update);
	}
}
