/*
 * Embeds a YouTube player for one layout element, whose keys give the video id, autoplay,
 * background colour and launch visibility. The constructor builds and initializes the player view.
 * On success the player loads the video when it should play, otherwise it only cues it, and a
 * fullscreen request releases it and starts the standalone player activity. Local broadcasts
 * naming the element id show or hide the view. Hiding, detaching and a pinch start tear the player
 * down through cleanUp, and showObject or onScaleEnd rebuild it, restoring the playing state and
 * position saved at pinch start.
 */
package com.welvovel.tabletplanet.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tabletplanet.widgetviewer.TabletPlanetActivity;
import com.welvovel.tpviewer.core.DataStore;

public class TPLayoutElementYoutubeView extends FrameLayout implements YouTubePlayer.OnInitializedListener , TPLayoutElementViewInterface {
	
	private static final int REQ_START_STANDALONE_PLAYER = 1;
	private YouTubePlayerView youTubeView = null;
	private YouTubePlayer youTubePlayer = null;
	private TabletPlanetLayoutElement element = null;
	private String viewBackground = "#000000";
	private boolean autoplay = false;
    private boolean visibleAtLaunch = true;
    /**
     * True until the first measure pass sizes the player view; after that, a rebuilt player view
     * takes the frame's current width and height directly in loadYoutubeView.
     */
    private boolean starting = true;
    private boolean verbose = true;
    private boolean fullscreen = false;
    /**
     * When true, the next successful initialization calls loadVideo, which starts playback,
     * instead of cueVideo; it is reset to autoplay by setLayoutElement and cleanUp(true), and set
     * from isPlaying at pinch start.
     */
    private boolean shouldPlayAfterScale = false;
    /**
     * Position saved at pinch start; onPlaying seeks to it once if it is above zero, then sets it
     * to zero so later plays are not rewound.
     */
    private int currentMilliseconds = -1;
	
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	String message = intent.getStringExtra("message");
        	
        	if(action != null)
        	{
        		if (action.equals("RRShowElementWithKeyNotification")) {
        			// The element must be set through setLayoutElement before any broadcast
        			// arrives; only a message equal to this element's id triggers the change.
        			if (element.getId() != null && element.getId().equals(message)) {
        				if (verbose) NSLog.log(this, "show object" + element.getId());
        				showObject();
        			}
        		}
        		else if (action.equals("RRHideElementWithKeyNotification")){
        			if (element.getId() != null && element.getId().equals(message)) {
        				if (verbose)
        					NSLog.log(this, "hide object" + element.getId());
        				hideObject();
        			}
        		}
        		else {
        			if (verbose)
        				NSLog.log(this, "unknow action");
        		}
        	}
        }
    };

    @Override
	protected void onAttachedToWindow ()
	{		
		// The same receiver is registered once per action; the single unregister on detach removes
		// it for both filters.
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver,
				new IntentFilter("RRShowElementWithKeyNotification"));
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver,
				new IntentFilter("RRHideElementWithKeyNotification"));
		super.onAttachedToWindow();
	}
	
    @Override
	protected void onDetachedFromWindow()
	{
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(mMessageReceiver);
		// Detaching also releases the player and removes its view, so a reattached view shows no
		// player until loadYoutubeView runs again.
		cleanUp();
		super.onDetachedFromWindow();
	}
	
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs once: the first measure gives the player view the exact spec sizes, so for example
        // a 640 by 360 spec yields a centred 640 by 360 child.
        if(youTubeView != null && starting == true)
        {
        	starting = false;
        	youTubeView.setLayoutParams(new FrameLayout.LayoutParams(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec), Gravity.CENTER));
        }
	}
    
	public TPLayoutElementYoutubeView(Context context) {
		super(context);
		loadYoutubeView();
	}
	
	private void loadYoutubeView()
	{
        if(youTubeView == null)
        { 
    		youTubeView = new YouTubePlayerView(getContext());
    		// The result is reported through this view's OnInitializedListener callbacks,
    		// onInitializationSuccess or onInitializationFailure.
    		youTubeView.initialize("YOUR_YOUTUBE_API_KEY",this);
            // After the first measure, a rebuilt view takes this frame's current size instead of
            // waiting for onMeasure.
            if(starting == false)
            {
            	youTubeView.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight(), Gravity.CENTER));
            }
            this.addView(youTubeView);
        }
	}
	
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		;
	}
	
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

		youTubePlayer = player;
		// Asks the player to enter fullscreen whenever the device is in landscape.
		youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
		youTubePlayer.setOnFullscreenListener(new com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener() {
			
			@Override
			public void onFullscreen(boolean value) {
				
				if (value) {
					// show fullscreen player
	    			Intent intent = YouTubeStandalonePlayer.createVideoIntent((TabletPlanetActivity) TPLayoutElementYoutubeView.this.getContext(), "YOUR_YOUTUBE_API_KEY", element.getValueForKey("youtubeID"), youTubePlayer.getCurrentTimeMillis(), autoplay, false);
	    			if (intent != null) {
	    				// The embedded player is released before launching, and the reset drops
	    				// the saved position and restores the autoplay setting.
	    				cleanUp(true);
	    				((TabletPlanetActivity)(TPLayoutElementYoutubeView.this.getContext())).startActivity(intent);
	    			}
				}
			}
		});
		
        // The flag is consumed here, so only the first initialization after a pinch or an autoplay
        // setting plays the video; for example, a video playing at pinch start is loaded and
        // played, while a paused one is only cued.
        if(shouldPlayAfterScale)
        {
			shouldPlayAfterScale = false;
        	youTubePlayer.loadVideo(element.getValueForKey("youtubeID"));
        }
        else
        {
        	youTubePlayer.cueVideo(element.getValueForKey("youtubeID"));
        }

		youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
			
			@Override
			public void onStopped() 
			{
				;
			}
			
			@Override
			public void onSeekTo(int millis) {
				;
			}
			
			@Override
			public void onPlaying() 
			{
				// reprend la lecture a la position memorisee avant le redimensionnement
				if(currentMilliseconds > 0)
				{
					youTubePlayer.seekToMillis(currentMilliseconds);
					currentMilliseconds = 0;
				}
			}
			
			@Override
			public void onPaused() {
				;
			}
			
			@Override
			public void onBuffering(boolean isBuffering) {
				;
			}
		});
	}
	
   private void showObject()
   {
      if(getVisibility() != View.VISIBLE)
      {
    	  setAlpha(1.0f);
    	  setVisibility(View.VISIBLE);
    	  // Rebuilds the player only if cleanUp removed it, because loadYoutubeView does nothing
    	  // while a view exists.
    	  loadYoutubeView();
      }
   }
   
   private void hideObject()
   {
	   if(getVisibility() != View.GONE)
	   {
		   setAlpha(0.0f);
		   setVisibility(View.GONE);
	   }
	   // cleanUp runs even when the view is already hidden, so each hide message releases the
	   // player.
	   cleanUp();
   }
	
	@Override
	public void setLayerID(String id) {
	}

	@Override
	public String getLayerID() {
		return null;
	}

	@Override
	public void setDebug(boolean val) {
	}

	@Override
	public void setViewBackground(String background) {
		viewBackground = background;
	}
	
	@Override
	public String getViewBackground() {
		return viewBackground;
	}
	
	@Override
	public void setVisibleAtLaunch(boolean val) {
		visibleAtLaunch = val;
	}

	@Override
	public boolean getVisibleAtLaunch() {
		return visibleAtLaunch;
	}

	@Override
	public TabletPlanetLayoutElement getLayoutElement() {
		return element;
	}

	@Override
	public void setLayoutElement(TabletPlanetLayoutElement layoutElement)
	{		
		element = layoutElement;
		
		// Values are strings; only the exact text true enables autoplay or launch visibility, and
		// absent keys keep the current defaults.
		String v = element.getValueForKey("autoplay");
	    if(v != null)
	    	autoplay = v.equals("true");
	    
	    v = element.getValueForKey("background");
	    if(v != null)
	    	viewBackground = v;
	    
	    v = element.getValueForKey("visibleAtLaunch");
	    if(v != null)
	    	visibleAtLaunch = v.equals("true");
	    
	    // viewBackground defaults to black, so a colour is applied unless setViewBackground stored
	    // null; Color.parseColor throws IllegalArgumentException on an unparseable string.
	    if(viewBackground != null)
	    	this.setBackgroundColor(Color.parseColor(viewBackground));
	    
	    // Makes the next player initialization load the video instead of cueing it when autoplay
	    // is on.
	    shouldPlayAfterScale = autoplay;
	}

	@Override
	public String getLayoutDescription() {
		return null;
	}

	@Override
	public void removing() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onCenter() {
	}

	@Override
	public void onUnCenter() {
	}

	@Override
	public void cleanUp() 
	{
		cleanUp(true);
	}
	
	// libere le lecteur et retire la vue ; reset remet l'etat de lecture a zero
	private void cleanUp(boolean reset) 
	{
		if(reset)
		{
			// Reset makes the next initialization follow the element's autoplay setting and drops
			// any saved position; onScaleBegin passes false to keep what it just saved.
			shouldPlayAfterScale = autoplay;
			currentMilliseconds = 0;
		}
		
		if(youTubePlayer != null)
		{
			try {
                // Fullscreen is left before release; any exception is swallowed, and the reference
                // is cleared either way.
                youTubePlayer.setFullscreen(false);
				youTubePlayer.release();
			} catch (Exception e) {
			}
			finally
			{
				youTubePlayer = null;
			}
		}
		
		if(youTubeView != null)
		{
			// Removing the view lets loadYoutubeView build a fresh one, since it only acts when
			// youTubeView is null.
			this.removeView(youTubeView);
			youTubeView = null;
		}
	}

	public void onScaleBegin(ScaleGestureDetector detector) 
	{
		if(youTubePlayer != null)
		{
			try {
				// Both values are read before cleanUp(false), which keeps them; for example,
				// playing at 42000 ms gives shouldPlayAfterScale true and a seek to 42000 once the
				// new player plays.
				shouldPlayAfterScale = youTubePlayer.isPlaying();
				currentMilliseconds = youTubePlayer.getCurrentTimeMillis();
			} catch (Exception e) {
			}
		}
		cleanUp(false);
	}

	public void onScale(ScaleGestureDetector detector) {
		;
	}

	public void onScaleEnd(ScaleGestureDetector detector) 
	{
		// Rebuilds the player torn down in onScaleBegin; the guard avoids adding a second view if
		// one was already created.
		if(youTubeView == null)
		{
			loadYoutubeView();
		}
	}

	@Override
	public void outScreen() {
		;
	}

	@Override
	public void inScreen() {
		;
	}
}
