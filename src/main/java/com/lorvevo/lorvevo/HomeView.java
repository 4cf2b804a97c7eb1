/*
 * Shows the sponsor record kept in the local Db_Sponsor store as an image that can be tapped.
 * onCreateView makes a tap open the record's targetURL with ACTION_VIEW, then calls
 * refreshSponsor. refreshSponsor reloads the record and, when it has an image URL, hands the
 * download to ImageViewer.showDownloaded. Other code may call refreshSponsor at any time, but it
 * does nothing until the view exists.
 */
package com.lorvevo.lorvevo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The first tab's page: shows the stored sponsor's image; tapping it opens the sponsor's targetURL.
 */
public class HomeView extends Fragment {

	ImageView sponsorImage;
	/**
	 * Set only by refreshSponsor and read by the tap listener when the tap happens, so the most
	 * recently fetched record decides where a tap goes.
	 */
	Sponsor sponsor;

	public static final HomeView newInstance(String param1, String param2) {
		return new HomeView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home_view, container, false);

		sponsorImage = (ImageView) rootView.findViewById(R.id.sponsorImage);
		sponsorImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sponsor.targetURL)));
			}
		});

		refreshSponsor();
		return rootView;
	}

	public void refreshSponsor() {
		// Before its view exists the page has nothing to show; onCreateView refreshes it then.
		if (sponsorImage == null)
			return;
		// The helper is opened and closed around this one fetch, so no database connection stays
		// open between refreshes.
		Db_Sponsor sponsorDbHelper = new Db_Sponsor(getActivity());
		sponsorDbHelper.open();
		sponsor = sponsorDbHelper.fetchSponsor();
		sponsorDbHelper.close();

		// With no image stored, the layout's default stands.
		if (!sponsor.imageURL.equals(""))
			ImageViewer.showDownloaded(sponsorImage, sponsor.imageURL);
	}
}
