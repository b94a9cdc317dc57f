// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the only result
// here is SERVICE_MISSING, since no YouTube service exists on this machine.
package com.google.android.youtube.player;

/**
 * The real enum has SUCCESS and more failures.
 */
public enum YouTubeInitializationResult {
	SERVICE_MISSING
}
