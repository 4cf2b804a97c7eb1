/*
 * Stand-in for Google Maps' Marker: what a marker was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	public final LatLng position;
	public final String title;
	public final String snippet;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}
}
