/*
 * Renders a vector document into a grid of tile bitmaps that an iterator of
 * WelvovelTiledViewBitmapHolder supplies. setIt, setCols, setScale, setX and setY must be called
 * before execute, because doInBackground reads them. Each holder is blocked while its bitmap is
 * written and then marked ready. The tile origin advances one tile width per column and wraps to
 * the next row after cols tiles. onPostExecute tells the view to finish its high-quality render
 * whether the result is "OK" or null.
 */
package com.welvovel.tabletplanet.asynctasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.nativecore.TabletPlanetVectorRenderEngine;
import com.welvovel.tabletplanet.views.TPLayoutElementVectorImageView;
import com.welvovel.tiledview.WelvovelTiledViewBitmapHolder;
import com.welvovel.tiledview.WelvovelTiledViewManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class TPAsyncTiledVectorRenderer extends AsyncTask<String, String, String> {


    private final WeakReference<TPLayoutElementVectorImageView> parent;
    private Iterator<WelvovelTiledViewBitmapHolder> it = null;

    /**
     * These two flags pick the render mode. reuseResources is checked first and wins over
     * bachNativeProccess; the per-tile path is used when both are false.
     */
    private boolean bachNativeProccess = false;
    private boolean reuseResources = true;
    private  boolean verbose = false;

    private int rows = 0;
    private int cols = 0;


    public TPAsyncTiledVectorRenderer (TPLayoutElementVectorImageView view){
        this.parent = new WeakReference<TPLayoutElementVectorImageView>( view );
    }

    @Override
    protected String doInBackground(String... value) {
        try {

            if ((value.length == 0) || (value.length > 1))	{
                return null;
            }

            TPLayoutElementVectorImageView view = this.parent.get();
            if (view == null){
                return null;
            }

        String sfpath = value[0];
        File file = new File(sfpath);
        if (file.exists()){

            // Tiles are square: the side comes from the shared manager's tile width, truncated to
            // int, and is also used as the height.
            int tw = (int) WelvovelTiledViewManager.shared().getTileSize().width;
            int th = tw;
            int col = 0;
            // With x=0, y=0, tw=256 and cols=3, tiles land at (0,0), (256,0), (512,0), then
            // (0,256). The iterator must therefore yield holders row by row. If cols is 0 or less,
            // col>=cols holds after every tile and all tiles stack in one column.
            int tx = this.x;
            int ty = this.y;


            if (reuseResources){

                // In this mode the document is opened once and each tile is drawn from the open
                // document. Every exit from the loop through normal end or cancellation closes it
                // again.
                TabletPlanetVectorRenderEngine.openDoc(sfpath);

                while (it.hasNext()){
                    // The cancel check comes before the next holder is blocked, so no holder is
                    // left blocked when leaving here.
                    if (isCancelled()) { TabletPlanetVectorRenderEngine.closeResources(); return null;}

                    WelvovelTiledViewBitmapHolder bh = it.next();
                    bh.setBlocked(true);
                    Bitmap cB = bh.getBitmap();

                    TabletPlanetVectorRenderEngine.renderTilePrimitive(cB, tx, ty, tw, this.scale);

                    bh.setBlocked(false);
                    bh.setReady(true);

                    tx += tw;

                    col ++;

                    if (col >= cols){
                        tx = this.x;
                        ty += th;
                        col = 0;
                    }
                }

                TabletPlanetVectorRenderEngine.closeResources();

            }
            else if (bachNativeProccess){

                // Batch mode blocks every holder and gathers all bitmaps first. It then makes one
                // native call, so no tile becomes ready until the whole batch is drawn.
                ArrayList<Bitmap> bitmapArrayList = new ArrayList<Bitmap>();
                ArrayList<WelvovelTiledViewBitmapHolder> al = new ArrayList<WelvovelTiledViewBitmapHolder>();

                while (it.hasNext()){
                    if (isCancelled()) {
                        // The holders blocked so far are let go again.
                        for (WelvovelTiledViewBitmapHolder blocked: al){
                            blocked.setBlocked(false);
                        }
                        return null;
                    }

                    WelvovelTiledViewBitmapHolder bh = it.next();
                    bh.setBlocked(true);
                    bitmapArrayList.add(bh.getBitmap());
                    al.add(bh);
                }

                // the native side lays out all tiles starting from the origin, cols per row
                TabletPlanetVectorRenderEngine.renderTiles( sfpath,  bitmapArrayList.toArray(), tx, ty, tw, cols, this.scale);

                // Ready is set only after renderTiles returns, and for every tile at once.
                for (WelvovelTiledViewBitmapHolder bh: al){
                    bh.setBlocked(false);
                    bh.setReady(true);
                }
            }
            else{
                while (it.hasNext()){
                    // This mode keeps no open native document, so a cancelled task can simply
                    // return.
                    if (isCancelled()) { return null; }

                    WelvovelTiledViewBitmapHolder bh = it.next();
                    bh.setBlocked(true);
                    Bitmap cB = bh.getBitmap();

                    // Each call passes the file path, so the engine handles the document per tile.
                    // Both tw and th are passed.
                    TabletPlanetVectorRenderEngine.render( sfpath, cB, tx, ty, tw,th, this.scale);

                    bh.setBlocked(false);
                    bh.setReady(true);

                    tx += tw;

                    col ++;

                    if (col >= cols){
                        tx = this.x;
                        ty += th;
                        col = 0;
                    }
                }
            }
        }

		// "OK" is also returned when the file does not exist, in which case no tile is drawn and
		// no holder is touched.
		return "OK";

        }
        catch (Exception e){
        }

        // Any exception from the blocks above ends up here as a null result.
        return null;
	}


    /**
     * The result is not checked, so a null from a failure or missing input also triggers
     * finishHQRender.
     */
    protected void onPostExecute(String value) {
      final TPLayoutElementVectorImageView view = this.parent.get();
      if (view == null){
          return;
      }

      view.finishHQRender();
    }

    protected void onCancelled() {
        if (this.verbose) {
            NSLog.log(this, "onCancelled");
        }
    }

    /**
     * Runs on the UI thread for each publishProgress call and tells the view that a tile is done.
     */
    @Override
    protected void onProgressUpdate(String... value) {
     TPLayoutElementVectorImageView view  = this.parent.get();
     if (view == null){
         return;
     }
     view.finishTile();
    }


    private int densityDpi = 0;

    public int getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }


    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getCols() {
        return cols;
    }

    public void setCols(int cols) {
        this.cols = cols;
    }

    public Iterator<WelvovelTiledViewBitmapHolder> getIt() {
        return it;
    }

    /**
     * The iterator is consumed on the background thread and cannot be rewound, so each task run
     * needs a fresh one.
     */
    public void setIt(Iterator<WelvovelTiledViewBitmapHolder> it) {
        this.it = it;
    }

    private float scale = 0;

    public float getScale() {
        return scale;
    }

    /**
     * The same factor is passed to every native render call in all three modes.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * x and y are the origin of the first tile, and tx returns to x at the start of each row.
     * width and height are only stored and returned.
     */
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
