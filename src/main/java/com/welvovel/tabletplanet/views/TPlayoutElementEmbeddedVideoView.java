/*
 * Plays one video inside a FrameLayout, configured from a layout element's key/value settings,
 * with an optional poster image underneath. Measuring the view creates a TextureView, and when its
 * texture becomes available a Surface is kept. A play request either starts the ready MediaPlayer
 * or starts a TPAsyncVideoLoader with the element's url, and setMediaPlayer takes in a player and
 * marks media ready. The shouldPlayOnReady flag records a pending start, so whichever of surface
 * arrival or player arrival comes last begins playback. Local broadcasts show or hide the view by
 * element id, page lifecycle callbacks pause, rewind and restart it, and detaching releases the
 * player, surface and receiver.
 */
package com.welvovel.tabletplanet.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.asynctasks.TPAsyncVideoLoader;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tpviewer.core.DataStore;

@SuppressLint("DrawAllocation") public class TPlayoutElementEmbeddedVideoView extends FrameLayout implements TextureView.SurfaceTextureListener, TPLayoutElementViewInterface {
	protected TabletPlanetLayoutElement element = null;
	private boolean verbose = false;
	private String layerID = null;
	
	private TextureView textureView = null;
	public Surface surface = null;
	private MediaPlayer mMediaPlayer = null; 
	/**
	 * True while a loader is running, so repeated play requests start only one loader.
	 */
	private boolean addingMediaPlayer = false;
	
	
	private boolean removing = false;
	private boolean paused = false;
	/**
	 * stoped and paused start false only after a real start, and stopVideo and pauseVideo act only
	 * when both are false, so at most one of them pauses a playing video.
	 */
	private boolean stoped = true;
	private boolean shouldResume = false;
	private boolean completed = false;
	private boolean mediaReady = false;
	/**
	 * Pending start: set when play is asked for before the player is ready, and read when the
	 * surface or the player arrives.
	 */
	private boolean shouldPlayOnReady = false;
	
	protected String viewBackground = null;
	protected boolean visibleAtLaunch = true;
	private boolean autoplay = false;
	private boolean rewindOnFinish = false;
	private boolean closeOnFinish = false;
	private boolean loop = false;
	private boolean fillWithoutAspect = false;
	private float fadeTime = 1;
	private TPAsyncVideoLoader task = null;
	private boolean async = true;
	
	//check if the video has been played for first time
	private boolean firstStarted = false;

	//Poster
	public String poster = null;
	
	TPLayoutElementAsyncImageView posterImage = null;
	private final String kVideoTag = "kVideoTag";
	
	@Override
	public String getLayoutDescription() { 
		String url = element.getValueForKey("url"); 
		// Keeps only the last path segment, so "videos/intro.mp4" gives "intro.mp4"; with no
		// slash, lastIndexOf gives -1, so the whole url is returned.
		return url.substring(url.lastIndexOf('/') + 1);
	}
	
	@Override
	public void setLayoutElement(TabletPlanetLayoutElement element) { 
		this.element = element;
		
		String _autoplay = this.element.getValueForKey("autoplay");
		// Each flag changes only when its key is present, and any value other than exactly "true"
		// sets it to false.
		if (_autoplay != null) {
			autoplay = _autoplay.equals("true");
		}
		
		String _background = this.element.getValueForKey("background");
		if (_background != null) {
			viewBackground = _background;
		}
		
		String _visibleAtLaunch = this.element.getValueForKey("visibleAtLaunch");
		if (_visibleAtLaunch != null) {
			visibleAtLaunch = _visibleAtLaunch.equals("true");
		}
		
		String _rewindOnFinish = this.element.getValueForKey("rewindOnFinish");
		if (_rewindOnFinish != null) {
			rewindOnFinish = _rewindOnFinish.equals("true");
		}
		
		String _closeOnFinish = this.element.getValueForKey("closeOnFinish");
		if (_closeOnFinish != null) {
			closeOnFinish = _closeOnFinish.equals("true");
		}
		
		String _loop = this.element.getValueForKey("loop");
		if (_loop != null) {
			loop = _loop.equals("true");
		}
		
		String _fillWithoutAspect = this.element.getValueForKey("fillWithoutAspect");
		if (_fillWithoutAspect != null) {
			fillWithoutAspect = _fillWithoutAspect.equals("true");
		}
		
		String _fadeTime = this.element.getValueForKey("fadeTime");
		if (_fadeTime != null) {
			// Read as seconds, since onCompleteVideo multiplies it by 1000 for the fade duration,
			// so "0.5" gives a 500 ms fade.
			fadeTime = Float.parseFloat(_fadeTime);
		}
		
		String _poster = this.element.getValueForKey("poster");
		if (_poster != null) {
			poster = _poster;
		}
		
		if (viewBackground != null) {
			try {
				setBackgroundColor(Color.parseColor(viewBackground));
			} catch (Exception e) {
				NSLog.log(this, "Error parsing color:" + viewBackground);
			}
		}
		
		if (poster != null) {
			this.element.addValueForKey(poster, "hi");
			posterImage = new TPLayoutElementAsyncImageView(getContext());
			// The 1024 by 768 size holds only until onMeasure replaces it with the measured size.
			posterImage.setLayoutParams(new LayoutParams(1024, 768,Gravity.TOP));
			posterImage.setAsync(true);
			posterImage.setLayoutElement(this.element);
			this.addView(posterImage);
		}
		
	}
	
	public boolean getLoop(){
		return loop;
	}
	@Override
	public TabletPlanetLayoutElement getLayoutElement() {
		return this.element;
	}

	@Override
	public void setViewBackground(String value) {
		this.viewBackground = value;
	}

	@Override
	public String getViewBackground() {
		return viewBackground;
	}

	@Override
	public void setVisibleAtLaunch(boolean value) {
		this.visibleAtLaunch = value;
	}

	@Override
	public boolean getVisibleAtLaunch() {
		return visibleAtLaunch;
	}

	@Override
	public void setLayerID(String layerid) {
		layerID = layerid;
	}

	@Override
	public String getLayerID() { 
		return layerID;
	}
	
	@Override
	public void setDebug(boolean debug) { 
	}
	
	public TPlayoutElementEmbeddedVideoView(Context context) {
		super(context);
	}
	
	private void showObject() {
		// Acts only on a change from hidden to shown, rewinding first so a shown video starts from
		// the beginning when autoplay is on.
		if (getVisibility() != VISIBLE) {
			setAlpha(1.0f);
			setVisibility(VISIBLE);
			rewindVideo();
			if (autoplay) {
				startVideo();
			}
		}
	}
	
	private void hideObject() {
		if (getVisibility() != GONE) {
			setVisibility(GONE);
			setAlpha(0.0f);
			stopVideo();
		}
	}
	
	private synchronized void setShouldPlayOnReady(boolean value){
		shouldPlayOnReady = value;
	}
	private synchronized boolean getShouldPlayOnReady(){
		return shouldPlayOnReady;
	}
	private synchronized void setMediaReady(boolean value){
		mediaReady = value;
	}
	
	private synchronized boolean getMediaReady(){
		// Returns false whenever there is no player, even if the ready flag is still set, for
		// example after cleanUp has dropped the player.
		if (mMediaPlayer != null){
			return mediaReady;
		}else{
			return false;
		}
	}
	
	public String getPoster() { 
		return poster;
	}
	
	//With autoplay on, only elements of type "embeddedVideo" react to clicks
	private boolean shouldStopWithClick(){
		if (this.element != null){
			return this.element.getType().equals("embeddedVideo")?true:false;
		}else{
			return false;
		}
	}
	
	public boolean onClick() { 
		
		// Returning false leaves the click unhandled, so an autoplaying element of another type
		// ignores taps.
		if (this.autoplay && !shouldStopWithClick()) { return false;}
		
		if (getMediaReady()) {
			if (mMediaPlayer.isPlaying()) {
				stopVideo();
			} else {
				startVideo();
			}
		} else {
			// A click before the player is ready queues a start instead of toggling.
			startVideo();
		}
		return true;
	}
	
	@Override
	public void removing() {
		removing = true; // in process of destroying view
	}
	
	@Override
	public void inScreen() {
		
		// Autoplays only when no start is pending, it has not started since the last outScreen,
		// and it has not finished unless looping.
		if ((!getShouldPlayOnReady()) && autoplay && !firstStarted && (!completed || getLoop())) {
			startVideo();
		}
	}
	
	@Override
	public void outScreen() {
		// Clearing this lets the next inScreen autoplay again.
		firstStarted = false;
		pauseVideo();
	}

	@Override
	public void onStop() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			pauseVideo();
			// Remembered only if it was actually playing, so onResume never starts a video the
			// user had stopped.
			shouldResume = true;
		}
	}

	@Override
	public void onResume() {
		if (shouldResume && mMediaPlayer != null) {
			 startVideo();
			 shouldResume = false;
		}
	}

	@Override
	public void onCenter() {
		if (visibleAtLaunch && getVisibility() == GONE) {
			setVisibility(VISIBLE);
			setAlpha(1.0f);
		}
	}
	
	@Override
	public void onUnCenter() {
		firstStarted = false;
		// Resetting completed lets an autoplay video play again when the page returns.
		completed = false;
		stopVideo();
		rewindVideo();
		if (!visibleAtLaunch) {
			setVisibility(GONE);
		}
	}
	
	public void rewindVideo() {
		if(getMediaReady()){
			mMediaPlayer.seekTo(0);
		}
	}
	
	public void stopVideo(){
		// Clears any pending start even when the player is not ready or was never started, so a
		// load in progress will not start playback.
		setShouldPlayOnReady(false);
		// Differs from pauseVideo only in the flags it sets; paused stays false here, so the
		// completion listener still runs onCompleteVideo.
		if (!stoped && !paused){
			if (getMediaReady() && mMediaPlayer.isPlaying()){
					stoped = true;
					paused = false;
					mMediaPlayer.pause();
			}
		}
	}
	
	public void pauseVideo(){
		setShouldPlayOnReady(false);
		if (!stoped && !paused){
			if (getMediaReady() && mMediaPlayer.isPlaying()){
					stoped = false;
					paused = true;
					mMediaPlayer.pause();
			}
		}
	}
	
	public void startVideo() {
		if (!removing) {
			if (getMediaReady()) {
				if (!mMediaPlayer.isPlaying()){
						mMediaPlayer.start();
						paused = false;
						stoped = false;
				}
			} else {
				// Without a surface the load waits; onSurfaceTextureAvailable starts it when it
				// sees the pending flag.
				if (surface != null) {
					addMediaPlayer();
				}
				setShouldPlayOnReady(true);
			}
			// Set even when the start is only queued, so inScreen does not queue it again.
			firstStarted = true;
		}
	}
	
	public void setMediaPlayer(final MediaPlayer pp){
		if (pp != null) {
			mMediaPlayer = pp;
			// With loop on, no completion listener is set here, so onCompleteVideo is not run by
			// it.
			if(!loop){
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								  
				   @Override
				   public void onCompletion(MediaPlayer mp) {
					   // A paused player skips the completion handling.
					   if(mMediaPlayer != null && mediaReady && !paused){								
						   onCompleteVideo();
					   }	
				   }
				});
			}
			setMediaReady(true);
			// A queued start plays at once; otherwise the player is left at the beginning.
			if (getShouldPlayOnReady()) {
				startVideo();
			} else {
				rewindVideo();
			}
		}
		// Cleared even for a null player, so a later startVideo can try loading again.
		addingMediaPlayer = false;
	}
	
	 public void adjustAspectRatio(int videoWidth, int videoHeight) {
		 // Letterboxes inside the texture view; for example a 1000x1000 view with a 1920x1080
		 // video gives ratio 0.5625 and height 562, so the scale is (1.0, 0.562) with yoff
		 // (1000-562)/2 = 219. textureView must already exist from onMeasure.
		 if(!fillWithoutAspect){
	        int viewWidth = textureView.getWidth();
	        int viewHeight = textureView.getHeight();
	        double aspectRatio = (double)videoHeight / videoWidth;

	        int newWidth, newHeight;
	        if (viewHeight > (int) (viewWidth * aspectRatio)) {
	            // limited by narrow width; restrict height
	            newWidth = viewWidth;
	            newHeight = (int) (viewWidth * aspectRatio);
	        } else {
	            // limited by short height; restrict width
	            newHeight = viewHeight;
	            newWidth = (int) (viewHeight / aspectRatio);
	        }
	        int xoff = (viewWidth - newWidth) / 2;
	        int yoff = (viewHeight - newHeight) / 2;

	        Matrix txform = new Matrix();
	        textureView.getTransform(txform);
	        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
	        txform.postTranslate(xoff, yoff);
	        textureView.setTransform(txform);
		 }
	    }


	 private void addMediaPlayer(){
			if (!addingMediaPlayer && mMediaPlayer == null){
				addingMediaPlayer = true;
				task = new TPAsyncVideoLoader(this);
				if(async){
					// The thread pool executor lets this load run alongside other async tasks
					// instead of queuing behind them on the serial default executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, element.getValueForKey("url"));
				}else{
					task.execute(element.getValueForKey("url"));
				}
			}
	    }

	 private void addTextureView(int width, int height){
		 	// The texture view is created once and only when the element has a url; later measures
		 	// only resize it.
		 	if (textureView == null){
		 		String path = element.getValueForKey("url");
				if (path != null) {
					
					textureView = new TextureView(getContext());
					textureView.setScaleX(1.00001f);
					textureView.setLayoutParams(new LayoutParams(width, height,Gravity.TOP));
					textureView.setSurfaceTextureListener(this);
					// The tag lets other code find the video child by tag.
					textureView.setTag(kVideoTag);
					this.addView(textureView);
				}
		 	}
		 	else{
		 		textureView.setLayoutParams(new LayoutParams(width, height,Gravity.TOP));
		 	}
	 }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(posterImage != null){
			// The poster is resized on every measure to fill the measured spec size.
			posterImage.setLayoutParams(new LayoutParams(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec),Gravity.TOP));
		}
		// Being added after the poster, the texture view is drawn over it.
		addTextureView(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

	}
	
    @Override
	protected void onAttachedToWindow() {
    	// The same receiver is registered for both actions; the single unregisterReceiver on
    	// detach removes both filters.
    	LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver((mMessageReceiver),
			      new IntentFilter("RRShowElementWithKeyNotification")
			    );
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver((mMessageReceiver),
			      new IntentFilter("RRHideElementWithKeyNotification")
			    );
		super.onAttachedToWindow();
	}
    
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			String message=intent.getStringExtra("message");

			if (action != null) {
				if (action.equals("RRShowElementWithKeyNotification")) {
					// Only a broadcast whose "message" extra equals this element's id shows or
					// hides it.
					if (element.getId() != null && element.getId().equals(message)) {
						if(verbose) NSLog.log(this, "show object" +element.getId());
						showObject();
					}
				} else if (action.equals("RRHideElementWithKeyNotification")) {
					if (element.getId() != null && element.getId().equals(message)) {
						if(verbose) NSLog.log(this, "hide object"+element.getId());
						hideObject();
					}
				} else {
					if(verbose) NSLog.log(this, "unknow action");
				}
			}
		}
	};
	
	@Override
	public void cleanUp(){
		if(task != null){
			// Cancels a load still in progress so it cannot hand a player to a detached view.
			task.cancel(true);
			task = null;
		}
		
		if(verbose) NSLog.log(this, "detachedFromWindow()");
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			// The surface is released only when a player existed.
			surface.release();
			surface = null;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {		
		
		cleanUp();
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(mMessageReceiver);
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
		if(verbose) NSLog.log(this, "onSurfaceTextureAvailable()");
		// Each new texture gets a fresh Surface, and any previous one is released before it is
		// replaced.
		Surface s = new Surface(st);
		if (surface != null) {
			surface.release();
		}
		surface = s;
		// Picks up a start requested before the surface existed.
		if (getShouldPlayOnReady()) {
			addMediaPlayer();
		}
	}
	
	public void onCompleteVideo(){
		setShouldPlayOnReady(false);
		// completed keeps inScreen from autoplaying again unless looping.
		completed = true;
		// closeOnFinish takes precedence over rewindOnFinish; with fadeTime 1 the view fades out
		// over 1000 ms and is then hidden.
		if (closeOnFinish) {
			animate()
	        .setDuration((long)(fadeTime*1000))
	        .alpha(0)
	        .setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	                setVisibility(GONE);
	                stopVideo();
	            }
	        });
		} else if (rewindOnFinish) {
			rewindVideo();
		}
	}
	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		
		// Returning true lets TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
											int width, int height) {
		
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		
	}
	
	
}
