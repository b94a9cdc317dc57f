// Stand-in for the YouTube Android Player API's YouTubePlayer interface and the nested types the
// app uses (Provider, OnInitializedListener, PlayerStyle). No player is ever handed out here.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void setFullscreen(boolean fullscreen);

	void setShowFullscreenButton(boolean show);

	void setPlayerStyle(PlayerStyle style);

	void loadVideo(String videoId);

	void play();

	/**
	 * The real PlayerStyle also has DEFAULT and CHROMELESS.
	 */
	enum PlayerStyle {
		MINIMAL
	}

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
