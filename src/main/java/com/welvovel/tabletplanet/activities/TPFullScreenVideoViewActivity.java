/*
 * Plays the video given by the intent extra "url" full screen on a black FrameLayout. A spinner
 * shows until the player is prepared, and the activity finishes when playback completes. Each
 * lifecycle callback reports to RRTPVTrackingManager. onStop pauses a playing video and sets
 * shouldResume, so that onResume restarts it.
 */
package com.welvovel.tabletplanet.activities;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.welvovel.tpviewer.analytics.RRTPVTrackingManager;

public class TPFullScreenVideoViewActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private VideoView videoView = null;
    private FrameLayout layout = null;
    /**
     * Set only by onStop when it paused a video that was playing. onResume reads it and clears it.
     */
    private boolean shouldResume = false;
    /**
     * Lets showSpiner find an existing spinner and skip adding a second one, and lets hideSpinner
     * find the one to remove.
     */
    private String kioskSpinnerTag = "kioskSpinnerTag";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // With no extras or no url, no views are built, so the screen stays empty. videoView then
        // stays null, which onResume and onStop check for.
        if ( this.getIntent().getExtras() != null ) {
            String url = this.getIntent().getExtras().getString("url");
            if ( url != null){
                videoView = new VideoView(this);
                layout = new FrameLayout(this);
                layout.setBackgroundColor(Color.BLACK);
                layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
                layout.addView(videoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
                this.setContentView(layout);
                // Called after layout is set up, because showSpiner looks the spinner up in
                // layout. Being added after the video view, the spinner draws on top of it.
                this.showSpiner();
                videoView.setMediaController(new MediaController(this));
                // onCompletion closes the activity, and onPrepared removes the spinner.
                videoView.setOnCompletionListener(this);
                videoView.setOnPreparedListener(this);
                videoView.setVideoURI(Uri.parse(url));
                videoView.start();
            }
        }
    }
    
    @Override
    public void onResume() {
        RRTPVTrackingManager.shared().onResumeActivity("TPFullScreenVideoViewActivity");
        // Only a video that onStop paused is restarted. One the user paused through the
        // MediaController was not playing at onStop, so it stays paused.
        if ( videoView != null && shouldResume) {
            videoView.start();
        }
        
        shouldResume = false;
        super.onResume();
    }
    
    @Override
    public void onStop() {
        RRTPVTrackingManager.shared().onStopActivity("TPFullScreenVideoViewActivity");
        if ( videoView != null && videoView.isPlaying()) {
            shouldResume = true;
            videoView.pause();
        }
        
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        // Drops the view references; onResume and onStop skip their work while videoView is null.
        videoView = null;
        layout = null;
        super.onDestroy();
    }
    
    private void showSpiner() {
        ProgressBar spinner = (ProgressBar)layout.findViewWithTag(kioskSpinnerTag);
        if ( spinner == null) {
            spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
            spinner.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            spinner.setIndeterminate(true);
            spinner.setVisibility(View.VISIBLE);
            spinner.setTag(kioskSpinnerTag);
            layout.addView(spinner);
        }
    }
    
    private void hideSpinner() {
        ProgressBar spinner = (ProgressBar)layout.findViewWithTag(kioskSpinnerTag);
        if ( spinner != null) {
            layout.removeView(spinner);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.finish();
    }

    /**
     * Runs once the media is ready to play, which is when the spinner is removed.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        this.hideSpinner();
    }
}
