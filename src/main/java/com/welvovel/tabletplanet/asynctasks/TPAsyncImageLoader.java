/*
 * Decodes an image file from a local path into a Bitmap off the UI thread and hands it to a view
 * through TPLayoutElementAsyncImageViewInterface. Every failure gives a null result, and
 * onPostExecute still passes that null to setImageBitmap. Failures include a wrong argument count,
 * a collected view, a missing file, an open or decode error, or any other exception.
 */
package com.welvovel.tabletplanet.asynctasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageViewInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class TPAsyncImageLoader extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<TPLayoutElementAsyncImageViewInterface> parent;
    private int densityDpi = 0;
    private boolean verbose = false;

    public TPAsyncImageLoader (TPLayoutElementAsyncImageViewInterface view){
        this.parent = new WeakReference<TPLayoutElementAsyncImageViewInterface>( view );
    }

    @Override
    protected Bitmap doInBackground(String... value) {

        try {
            if ((value.length == 0) || (value.length > 1))
                return null;

            TPLayoutElementAsyncImageViewInterface view = this.parent.get();
            if (view == null){
                return null;
            }

            // With inScaled false the bitmap keeps the file's pixel size whatever the screen
            // density, so a 1024x768 file gives a 1024x768 bitmap. The 32 KB array is the
            // decoder's scratch buffer.
            BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
            bmfOptions.inPurgeable = true;
            bmfOptions.inInputShareable = true;
            bmfOptions.inTempStorage = new byte[32 * 1024];
            bmfOptions.inDither = false;
            bmfOptions.inScaled = false;

            // Checking here lets a task cancelled before it started skip the file access and
            // decoding.
            if (isCancelled()) {return null;}

            String sfpath = value[0];
            File file = new File(sfpath);
            if (!file.exists()){
                return null;
            }

            Bitmap bm = null;

            FileInputStream fs = null;

            try {
                fs = new FileInputStream(file);
            } catch (Exception ex) {
                return bm;
            }

            try {
                // decodeFileDescriptor returns null for data it cannot decode. The finally block
                // closes the stream on every path after it opened, including the IOException
                // return.
                bm = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bmfOptions);
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    if (fs != null) {
                        fs.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return bm;

        }
        catch (Exception e){}

        return null;
    }

    /**
     * Not called after cancellation, because AsyncTask calls onCancelled instead, so a cancelled
     * load leaves the view's current image untouched.
     */
    protected void onPostExecute(Bitmap result) {

        final TPLayoutElementAsyncImageViewInterface view = parent.get();
        if (view == null){
            return;
        }

        view.setImageBitmap(result);
    }

    protected void onCancelled(){
        if (this.verbose) {
            NSLog.log(this, "onCancelled");
        }
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }
}
