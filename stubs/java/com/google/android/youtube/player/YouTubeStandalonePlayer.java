/*
 * Stand-in for the YouTube player API (see YouTubePlayer). There is no YouTube app to hand a video
 * to, so no intent is made.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {

	private YouTubeStandalonePlayer() {
	}

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis,
			boolean autoplay, boolean lightboxMode) {
		return null;
	}
}
