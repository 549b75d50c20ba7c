/*
 * Prepares an Android MediaPlayer for an audio view on a background thread and then gives it to
 * that view on the UI thread. The view is held through a weak reference, so a discarded view is
 * not kept alive and turns the task into a no-op. The mMediaPlayer field is shared by all three
 * callbacks. It holds the player while it is being prepared so a failure or a cancellation can
 * release it, and onPostExecute clears it once the view has taken the player.
 */
package com.welvovel.tabletplanet.asynctasks;

import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tabletplanet.views.TPLayoutElementAudio;

import java.lang.ref.WeakReference;

public class TPAsyncAudioLoader extends AsyncTask<String, Void, MediaPlayer> {

    private final WeakReference<TPLayoutElementAudio> parent;
    private boolean verbose = false;

    private MediaPlayer mMediaPlayer = null;

    public TPAsyncAudioLoader (TPLayoutElementAudio view){
        this.parent = new WeakReference<TPLayoutElementAudio>( view );
    }

    @Override
    protected MediaPlayer doInBackground(String... value) {

        MediaPlayer mp = null;

        // Exactly one argument is accepted. Calling execute() with none, or with two, gives null,
        // and that null still reaches the view's setMediaPlayer.
        if ((value.length == 0) || (value.length > 1))
            return null;

        TPLayoutElementAudio view = this.parent.get();
        if (view == null) {
            return null;
        }

        TabletPlanetLayoutElement element = view.getLayoutElement();
        if (element == null) {
            return null;
        }

        try {
            String url = null;

            url = value[0];
            if (url == null) {
                return null;
            }

            // Only the "http:" and "https:" prefixes pass through unchanged. Anything else is joined
            // to the element's path and then loses its first character, so "/a" and "b.mp3" give
            // "a/b.mp3".
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                url = element.getAbsolutePath() + "/" + url;
                if (url.length() > 1) url = url.substring(1);
            }

            if (url == null) {
                return null;
            }

            // The player goes into the field before setDataSource, so that the catch block and
            // onCancelled can reach and release it if a later step fails or the task is cancelled.
            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.setDataSource(url);
            // prepare() is synchronous and blocks until the source is ready, which is why it runs
            // here rather than on the UI thread.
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

    /**
     * Both branches make the same call, so on a failure the view is handed null and must cope with
     * it.
     */
    protected void onPostExecute(MediaPlayer mediaPlayer) {

        final TPLayoutElementAudio view = parent.get();
        if (view != null) {

            if (mediaPlayer != null) {

                view.setMediaPlayer(mediaPlayer);

            }
            else {
                view.setMediaPlayer(mediaPlayer);
            }
        }

        // From here on the view owns the player, and the task drops its own reference to it.
        mMediaPlayer = null;
    }

    /**
     * Runs on the UI thread instead of onPostExecute once cancel has been called. A player that
     * was already prepared never reaches the view, so it is stopped and released here.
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
