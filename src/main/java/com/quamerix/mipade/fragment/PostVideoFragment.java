package com.quamerix.mipade.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActIntro;

/**
 * Plays the post-splash movie (argument "url"); when it ends, or cannot be played, the app goes on.
 */
public class PostVideoFragment extends Fragment {

	public static PostVideoFragment newInstance(String url) {
		PostVideoFragment fragment = new PostVideoFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		VideoView video = (VideoView) inflater.inflate(R.layout.fragment_post_video, container, false);
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				((ActIntro) getActivity()).runApp();
			}
		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				((ActIntro) getActivity()).runApp();
				return true;
			}
		});
		video.setVideoURI(Uri.parse(getArguments().getString("url")));
		video.start();
		return video;
	}
}
