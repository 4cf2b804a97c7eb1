/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps is served only from 17.0.0,
 * which has no getMap()): a support Fragment whose view is a plain placeholder and whose getMap()
 * hands back the GoogleMap stand-in that keeps what it is given.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View placeholder = new View(getActivity());
		placeholder.setBackgroundColor(Color.rgb(0xA5, 0xD6, 0xA7));
		return placeholder;
	}
}
