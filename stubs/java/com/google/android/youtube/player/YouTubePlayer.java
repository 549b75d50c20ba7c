/*
 * Stand-in for the YouTube player API, whose library is not served by any registry here. Only the
 * members the reader calls; the player (see YouTubePlayerView) keeps what it is told and plays
 * nothing.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	void setFullscreenControlFlags(int flags);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void loadVideo(String videoId);

	void cueVideo(String videoId);

	void seekToMillis(int millis);

	int getCurrentTimeMillis();

	boolean isPlaying();

	void setFullscreen(boolean fullscreen);

	void release();
}
