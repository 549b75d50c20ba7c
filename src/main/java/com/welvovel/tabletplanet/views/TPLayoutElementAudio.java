/*
 * Plays a sound for a layout element using a MediaPlayer that a background loader builds from the
 * element's "url" value and hands back through setMediaPlayer. Start requests made before the
 * player exists are remembered in shouldPlayOnReady and honoured when it arrives; otherwise the
 * new player is rewound. The host drives playback through onStop and onResume, onCenter and
 * onUnCenter, and inScreen and outScreen. The flags stoped, paused, completed and firstStarted
 * carry state between those calls. Detaching cancels the loader and stops and releases the player.
 */
package com.welvovel.tabletplanet.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;

import com.welvovel.tabletplanet.asynctasks.TPAsyncAudioLoader;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;

public class TPLayoutElementAudio extends TPLayoutElementView  {
		
	private boolean stopOtherAudios = true;
	
	/**
	 * Set while a loader is in flight, so a repeated attach does not start a second one.
	 */
	private boolean addingMediaPlayer = false;
	private MediaPlayer mMediaPlayer = null;
	private boolean mediaReady = false;
	private boolean shouldPlayOnReady = false;	
	private boolean paused = false; 
	/**
	 * Starts true, so stopAudio and pauseAudio do nothing until startAudio has started playback
	 * once.
	 */
	private boolean stoped = true;
	private boolean shouldResume = false;
	private boolean completed = false;
	private boolean autoplay = false;
	private boolean firstStarted = false;
	
	private TPAsyncAudioLoader task = null;
	private boolean async = true;
	
	public TPLayoutElementAudio(Context context) {
		super(context);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		addMediaPlayer();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		this.cleanUp();
		super.onDetachedFromWindow();
	}
	
	public void cleanUp()
	{
		if (this.task!=null)
		{
			this.task.cancel(true);
			this.task = null;
		}
		
		if (this.mMediaPlayer != null)
		{
			this.mMediaPlayer.stop();
			this.mMediaPlayer.release();
			this.mMediaPlayer = null;
		}
	}

	@Override
	public void setLayoutElement(TabletPlanetLayoutElement el) {
		// Only the exact text "true" enables an option; a missing key keeps the default, with
		// stopping other audio on and autoplay off.
		this.element = el;
		
		String stopOtherAudios = this.element.getValueForKey("stopOtherAudios");
		if (stopOtherAudios != null)
		{
			this.stopOtherAudios = stopOtherAudios.equals("true");
		}
		
		String autoplay = this.element.getValueForKey("autoplay");
		if (autoplay != null)
		{
			this.autoplay = autoplay.equals("true");
		}		
	}
	
	/**
	 * Toggles play and pause once ready; before that, a tap queues a start for when the player
	 * arrives.
	 */
	public boolean onClick()
	{
		if (this.getMediaReady())
		{
			if (mMediaPlayer.isPlaying())
			{
				this.stopAudio();
			}
			else 
			{
				this.startAudio();
			}
		}
		else
		{
			this.startAudio();
		}
		
		return true;
	}
	
	public void onStop() {		
		// Remembers that playback was interrupted, so onResume restarts it.
		if (this.mMediaPlayer != null && this.mMediaPlayer.isPlaying())
		{
			this.pauseAudio();
			this.shouldResume = true;
		}
	}
	
	public void onResume() {		
		if (this.shouldResume && this.mMediaPlayer != null)
		{
            this.startAudio();   
            this.shouldResume = false;
		}
	}
	
	public void onCenter()
	{
		if (this.visibleAtLaunch)
		{
			if (this.getVisibility() == View.GONE)
			{
				this.setVisibility(View.VISIBLE);
				this.setAlpha(1f);
			}
		}
	}
	
	public void onUnCenter()
	{
		// Clearing both flags lets autoplay fire again on the next inScreen.
		this.completed = false;
		this.firstStarted = false;
		this.stopAudio();
		this.rewindAudio();
	}
	
	public void inScreen()
	{
		// Autoplays only when no start is queued, playback has not started during this visit, and
		// the clip has not played to its end.
		if (!this.getShouldPlayOnReady() && autoplay && !this.firstStarted && !this.completed)
		{
			this.startAudio();			
		}
	}
	
	public void outScreen()
	{
		// Leaving the screen allows a fresh autoplay on return, unless the clip completed.
		this.firstStarted = false;
		this.pauseAudio();
	}
	
	private void addMediaPlayer()
	{
        if (!this.addingMediaPlayer && this.mMediaPlayer==null)
        {
            this.addingMediaPlayer =  true;
            
            this.task = new TPAsyncAudioLoader(this);
            if (async)
            {
            	this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.element.getValueForKey("url")});
            }
            else
            {
            	this.task.execute(new String[]{this.element.getValueForKey("url")});
            }
        }
	}
	
	public void setMediaPlayer(MediaPlayer mediaPlayer)
	{
		if (mediaPlayer != null)
		{
			this.mMediaPlayer = mediaPlayer;
			this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
                    // Ends reported while paused or before the player is ready are ignored.
                    if (TPLayoutElementAudio.this.mMediaPlayer!=null && TPLayoutElementAudio.this.mediaReady && !TPLayoutElementAudio.this.paused) {
                        TPLayoutElementAudio.this.onCompleteAudio();
                    }
				}
			});
			this.setMediaReady(true);
			if (this.getShouldPlayOnReady())
			{
				startAudio();
			}
			else
			{
				rewindAudio();
			}
		}
        // Cleared even for a null player, so a later attach can try loading again.
        this.addingMediaPlayer = false;
	}
	
	synchronized private void setShouldPlayOnReady(boolean value)
	{
		this.shouldPlayOnReady = value;
	}
	
	synchronized private boolean getShouldPlayOnReady()
	{
		return this.shouldPlayOnReady;
	}
	
	synchronized private void setMediaReady(boolean value)
	{
		this.mediaReady = value;
	}
	
	synchronized private boolean getMediaReady()
	{
		// Ready needs both a player and the flag; the player is null again after cleanUp.
		return this.mMediaPlayer != null && this.mediaReady;
	}

	public void onCompleteAudio() {
		setShouldPlayOnReady(false);
		// Marks the clip finished, so inScreen will not autoplay it again until onUnCenter.
		this.completed = true;
		
        this.rewindAudio();
	}
	
	public void rewindAudio() {
        if (this.getMediaReady() && this.mMediaPlayer!=null) {
        	this.mMediaPlayer.seekTo(0);
        }   
	}
    
    public void stopAudio()
    {
        // Stop and pause both only pause the player and differ in the flags they leave; neither
        // rewinds, which onUnCenter does separately. Both drop a start still pending.
        this.setShouldPlayOnReady(false);
        if (!this.stoped && !this.paused) {

            if (this.getMediaReady() && this.mMediaPlayer.isPlaying()) {
            	
                this.stoped = true;
                this.paused = false;
                this.mMediaPlayer.pause();
            }
        }
    }
    
    
    public void pauseAudio()
    {
        this.setShouldPlayOnReady(false);
        if (!this.stoped && !this.paused) {

            if (this.getMediaReady() && this.mMediaPlayer.isPlaying()) {
                this.stoped = false;
                this.paused = true;
                this.mMediaPlayer.pause();                
            }
        }
    }
    
    public void startAudio()
    {
        // Does nothing while the inherited removing flag is set.
        if (!this.removing) {
            if (this.getMediaReady()) {
                if (!this.mMediaPlayer.isPlaying()) {
                	this.mMediaPlayer.start();
                    this.paused = false;
                    this.stoped = false;
                }
            }
            else {
                // Without a player, the start is queued and setMediaPlayer performs it.
                this.setShouldPlayOnReady(true);
            }
            
            // Set even when the start was only queued, which keeps inScreen from starting it a
            // second time.
            this.firstStarted = true;
        }
    }

}
