/*
 * Shows one image on its own page, and lends its static download helper to other pages such as
 * HomeView. newInstance stores the URL in the fragment's arguments, and onCreateView reads it back
 * and calls showDownloaded. That method fetches the bitmap through MessageBoardView.downloadBitmap
 * on an AsyncTask and sets it on the view back on the main thread.
 */
package com.lorvevo.lorvevo;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows a message's image, downloaded off the main thread.
 */
public class ImageViewer extends Fragment {

	ImageView imageView;

	public static final ImageViewer newInstance(String imageURL) {
		ImageViewer imageViewer = new ImageViewer();
		// Kept in the arguments, which the system hands back to a fragment it recreates.
		Bundle arguments = new Bundle();
		arguments.putString("imageURL", imageURL);
		imageViewer.setArguments(arguments);
		return imageViewer;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_viewer, container, false);
		imageView = (ImageView) rootView.findViewById(R.id.image);
		// This runs on every view creation, including after the screen turns, so each time the
		// image is downloaded again rather than kept.
		showDownloaded(imageView, getArguments().getString("imageURL"));
		return rootView;
	}

	/**
	 * Downloads the image off the main thread and shows it in the view; on failure the view keeps
	 * what it shows.
	 */
	static void showDownloaded(final ImageView view, String url) {
		// Only onPostExecute, which AsyncTask runs on the main thread, touches the view;
		// doInBackground only downloads.
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				return MessageBoardView.downloadBitmap(params[0]);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null)
					view.setImageBitmap(bitmap);
			}
		}.execute(url);
	}
}
