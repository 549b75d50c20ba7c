/*
 * Prepares an Android MediaPlayer for an embedded video view on a background thread. The player
 * draws into the view's Surface and uses the view's loop setting. On success the view's aspect
 * ratio is adjusted to the video before the view receives the player. The mMediaPlayer field lets
 * the catch block and onCancelled release a player that never reached the view, and onPostExecute
 * clears it after handing the player over.
 */
package com.welvovel.tabletplanet.asynctasks;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.Surface;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tabletplanet.views.TPlayoutElementEmbeddedVideoView;

import java.lang.ref.WeakReference;

public class TPAsyncVideoLoader extends AsyncTask<String, Void, MediaPlayer> {

    private final WeakReference<TPlayoutElementEmbeddedVideoView> parent;
    private boolean verbose = false;

    private MediaPlayer mMediaPlayer = null;

    public TPAsyncVideoLoader (TPlayoutElementEmbeddedVideoView video){
        this.parent = new WeakReference<TPlayoutElementEmbeddedVideoView>( video );
    }

    @Override
    protected MediaPlayer doInBackground(String... value) {

        MediaPlayer mp = null;

        // Exactly one argument is accepted; any other count gives null, which onPostExecute passes
        // on to the view.
        if ((value.length == 0) || (value.length > 1))
            return null;

        TPlayoutElementEmbeddedVideoView view = this.parent.get();
        if (view == null) {
            return null;
        }

        TabletPlanetLayoutElement element = view.getLayoutElement();
        if (element == null) {
            return null;
        }

        // The surface is read from the view's field on the background thread. Without a surface no
        // player is created and the view receives null.
        Surface surface = view.surface;
        if (surface == null) {
            return null;
        }

        try {
            String url = null;

            url = value[0];
            if (url == null) {
                return null;
            }

            // Only the "http:" and "https:" prefixes pass through unchanged. Anything else is joined
            // to the element's path and loses its first character.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                url = element.getAbsolutePath() + "/" + url;
                if (url.length() > 1) url = url.substring(1);
            }

            if (url == null) {
                return null;
            }

            // Kept in the field before any step that can throw, so a failure or a cancellation can
            // release it.
            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.setDataSource(url);
            // The surface and the looping flag are set before prepare, so the prepared player
            // already draws into the view and repeats as the view asks.
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.setLooping(view.getLoop());
            mMediaPlayer.prepare();

            // only hand out the player once it is prepared
            mp = mMediaPlayer;

        } catch (Exception e) {
            if (this.verbose) {
                NSLog.log(this, "can't play file:" + e.getLocalizedMessage());
            }
            // A player that could not be prepared never reaches the view, so it is released here.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
        return mp;
    }

    protected void onPostExecute(MediaPlayer mediaPlayer) {

        final TPlayoutElementEmbeddedVideoView view = parent.get();
        if (view != null) {

            if (mediaPlayer != null) {

                // The video size is only known once the player is prepared. The view is resized
                // from it before it gets the player, so it does not start showing frames at the
                // wrong aspect ratio.
                view.adjustAspectRatio(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());

                view.setMediaPlayer(mediaPlayer);

            }
            else {
                // On a failure the view still gets a call, with null.
                view.setMediaPlayer(mediaPlayer);
            }
        }

        // Ownership has passed to the view, so the task drops its reference.
        mMediaPlayer = null;
    }

    /**
     * Called on the UI thread in place of onPostExecute after cancel. A prepared player is stopped
     * and released here because it never reaches the view.
     */
    protected void onCancelled() {
        if (this.verbose) {
            NSLog.log(this, "onCancelled");
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

}
