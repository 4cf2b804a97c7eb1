/*
 * Plays one video on its own page. newInstance stores the URL in the fragment's arguments, and
 * onCreateView reads it back, attaches playback controls and starts playing. Because playback
 * starts in onCreateView, a recreated fragment plays the video again from its URL.
 */
package com.lorvevo.lorvevo;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a message's video from its URL.
 */
public class VideoPlayer extends Fragment {

	public static final VideoPlayer newInstance(String videoURL) {
		VideoPlayer videoPlayer = new VideoPlayer();
		// Kept in the arguments, which the system hands back to a fragment it recreates.
		Bundle arguments = new Bundle();
		arguments.putString("videoURL", videoURL);
		videoPlayer.setArguments(arguments);
		return videoPlayer;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_video_player, container, false);

		VideoView videoView = (VideoView) rootView.findViewById(R.id.video);
		// The controller is bound to the activity and gives play, pause and seek controls over the
		// video.
		videoView.setMediaController(new MediaController(getActivity()));
		videoView.setVideoURI(Uri.parse(getArguments().getString("videoURL")));
		videoView.start();

		return rootView;
	}
}
