/*
 * Stand-in for the YouTube player API (see YouTubePlayer): a plain placeholder view, a dark red box
 * labelled with the video it was told to show, and a player that keeps what it is told (video,
 * position, playing, full screen) without playing anything.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final TextView label;

	public YouTubePlayerView(Context context) {
		super(context);
		setBackgroundColor(0xFF7A1010);
		label = new TextView(context);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		label.setText("YouTube");
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Answers on a later turn of the main loop, as the real service does once it is bound. */
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
			}
		});
	}

	private class Player implements YouTubePlayer {
		private String videoId;
		private int millis;
		private boolean playing;
		private boolean fullscreen;
		private OnFullscreenListener fullscreenListener;
		private PlaybackEventListener playbackListener;

		public void setFullscreenControlFlags(int flags) {
		}

		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}

		public void setPlaybackEventListener(PlaybackEventListener listener) {
			playbackListener = listener;
		}

		public void loadVideo(String id) {
			cueVideo(id);
			playing = true;
			if (playbackListener != null) {
				playbackListener.onPlaying();
			}
		}

		public void cueVideo(String id) {
			videoId = id;
			millis = 0;
			playing = false;
			label.setText("YouTube " + id);
		}

		public void seekToMillis(int newMillis) {
			millis = newMillis;
			if (playbackListener != null) {
				playbackListener.onSeekTo(newMillis);
			}
		}

		public int getCurrentTimeMillis() {
			return millis;
		}

		public boolean isPlaying() {
			return playing;
		}

		public void setFullscreen(boolean value) {
			if (fullscreen != value) {
				fullscreen = value;
				if (fullscreenListener != null) {
					fullscreenListener.onFullscreen(value);
				}
			}
		}

		public void release() {
			playing = false;
			videoId = null;
			fullscreenListener = null;
			playbackListener = null;
		}
	}
}
