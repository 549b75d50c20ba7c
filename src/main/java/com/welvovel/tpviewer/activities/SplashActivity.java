/*
 * Launcher screen. It shows the app's splash image for the current orientation, stretched to fill
 * the view. After SPLASH_MS it hands over to SceneManager for the kiosk and finishes itself, so
 * Back does not return to it.
 */
package com.welvovel.tpviewer.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tpviewer.core.SceneManager;

/**
 * The launcher: shows the splash of the app type for the orientation, then opens the start screen.
 */
public class SplashActivity extends Activity {

	/**
	 * Time the splash stays up, in milliseconds.
	 */
	public static final int SPLASH_MS = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView splash = new ImageView(this);
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		splash.setImageResource(landscape ? RCustomGetter.getSplashLandscape() : RCustomGetter.getSplashPortrait());
		setContentView(splash);

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				SceneManager.shared().goToKioskFromSplash(SplashActivity.this);
				finish();
			}
		}, SPLASH_MS);
	}
}
