// Stand-in for the YouTube Android Player API's YouTubePlayerFragment (a platform Fragment).
// There is no YouTube service here, so initialize reports onInitializationFailure with
// SERVICE_MISSING at once and the fragment shows nothing.
package com.google.android.youtube.player;

import android.app.Fragment;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		// Always fails; the real fragment can succeed.
		listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
	}
}
