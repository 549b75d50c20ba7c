/*
 * Renders a vector file for a view into a single bitmap sized from the layout element's frame,
 * then hands it to the view's setImageBitmap. With diskBased false it draws in memory at 0.65
 * scale. Otherwise it renders a PNG beside the source at 1.5 scale and decodes that PNG, reusing a
 * PNG that already exists. Every failure returns null, and that null is still passed to the view.
 */
package com.welvovel.tabletplanet.asynctasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.nativecore.TabletPlanetVectorRenderEngine;
import com.welvovel.tabletplanet.views.TPLayoutElementVectorImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class TPAsyncVectorRenderer extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<TPLayoutElementVectorImageView> parent;
    private int densityDpi = 0;
    private boolean verbose = false;
    private boolean diskBased = false;

    public TPAsyncVectorRenderer (TPLayoutElementVectorImageView view){
        this.parent = new WeakReference<TPLayoutElementVectorImageView>( view );
    }

    @Override
    protected Bitmap doInBackground(String... value) {

        Bitmap bm = null;

        try {
            if ((value.length == 0) || (value.length > 1))
                return null;

            TPLayoutElementVectorImageView view = this.parent.get();
            if (view == null) {
                return null;
            }

            int x = 0;
            int y = 0;
            // The frame size is truncated to int. A missing layout element throws here and is
            // turned into a null result by the outer catch.
            int w = (int) view.getLayoutElement().getFrame().width;
            int h = (int) view.getLayoutElement().getFrame().height;

            if (isCancelled()) {
                return null;
            }

            String sfpath = value[0];
            File file = new File(sfpath);
            if (!file.exists()) {
                return null;
            }

            if (!this.diskBased){

                float scale = 0.65f;

                // A frame of 800x600 gives a 520x390 bitmap. A frame side below 2 truncates to 0,
                // and createBitmap then throws, which ends in a null result.
                bm = Bitmap.createBitmap((int) (w * scale), (int) (h * scale), Bitmap.Config.ARGB_8888);
                // Density 0 is Bitmap.DENSITY_NONE, so the bitmap is drawn without density
                // scaling.
                bm.setDensity(0);


                // x and y are 0, so the whole frame is drawn from the document's origin into the
                // scaled bitmap.
                TabletPlanetVectorRenderEngine.render(sfpath, bm, (int) (x * scale), (int) (y * scale), (int) (w * scale), (int) (h * scale), scale);

                // This log does not depend on verbose; it is written for every in-memory render of
                // an element that has an id.
                if (view.getLayoutElement().getId() != null) {
                    NSLog.log(this, "Render:" + view.getLayoutElement().getId() +
                            " {{" + (int) (x * scale) + "," + (int) (y * scale) + "},{" + (int) (w * scale) + "," + (int) (h * scale) + "}}" +
                            " scale:" + scale);
                }

                return bm;
            }



            // On disk the output is larger: the same 800x600 frame is rendered as a 1200x900 PNG.
            float scale = 1.5f;

            FileInputStream fs = null;

            BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
            bmfOptions.inPurgeable = true;
            bmfOptions.inInputShareable = true;
            bmfOptions.inTempStorage = new byte[32 * 1024];
            bmfOptions.inDither = false;
            bmfOptions.inScaled = false;

            // Only a lowercase ".pdf" at the end is replaced, so "doc/page.pdf" becomes
            // "doc/page.png". For any other name the path stays the same, the existing source file
            // counts as the cached image, and the source itself is decoded.
            String newSFPath = sfpath.replaceAll("\\.pdf$", ".png");

            File diskFile = new File(newSFPath);
            // An existing PNG is reused without re-rendering, even if the frame size has changed
            // since it was written.
            if (!diskFile.exists()){
                String cwpath = newSFPath;

                TabletPlanetVectorRenderEngine.renderToDisk(sfpath, cwpath, (int) (x * scale), (int) (y * scale), (int) (w * scale), (int) (h * scale), scale);

                diskFile = new File(cwpath);
            }

            if (isCancelled()) {
                return null;
            }

            // The native render may not produce a file, and a missing output is treated as a
            // failure.
            if (!diskFile.exists()){
                return null;
            }

            try {
                fs = new FileInputStream(diskFile);
            } catch (Exception e) {
                return null;
            }

            try {
                // decodeFileDescriptor returns null for undecodable data, and that null is
                // returned below. The finally block closes the stream whether or not decoding
                // succeeded.
                bm = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bmfOptions);
                if (fs == null){
                    return bm;
                }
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

        }
        catch (Exception e){
            if (this.verbose){
                NSLog.log(this, "Error drawing vector:" + e.getLocalizedMessage());
            }
            return null;
        }

        return bm;
    }

    protected void onPostExecute(Bitmap result) {

        final TPLayoutElementVectorImageView view = parent.get();
        if (view == null){
            return;
        }

        view.setImageBitmap(result);
    }

    /**
     * Runs instead of onPostExecute after cancel, so a cancelled render leaves the view's current
     * image in place.
     */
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
