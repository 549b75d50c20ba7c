/*
 * Draws a vector image named by the element's "url" in two stages. First a single bitmap is
 * rendered by TPAsyncVectorRenderer when the view is attached; then drawWithRect can request a
 * sharper tiled rendering. The renderers call back into setImageBitmap, finishTile and
 * finishHQRender, which redraw only while the view has a parent. dispatchDraw paints the tiles
 * once hq is set and the bitmap before that. Tiles are borrowed from the shared
 * WelvovelTiledViewManager and freed again whenever the tiled render is reset: on uncentering, on
 * cleanup, and when the requested rect, scale or offsets change.
 */
package com.welvovel.tabletplanet.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.welvovel.ios.CGRect;
import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.asynctasks.TPAsyncTiledVectorRenderer;
import com.welvovel.tabletplanet.asynctasks.TPAsyncVectorRenderer;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tiledview.WelvovelTiledViewBitmapHolder;
import com.welvovel.tiledview.WelvovelTiledViewManager;
import com.welvovel.tpviewer.core.DataStore;

import java.util.ArrayList;

public class TPLayoutElementVectorImageView extends TPLayoutElementView{
    /**
     * The first bitmap delivered is kept and later ones are ignored until cleanUp recycles it.
     */
    private Bitmap bitmap                       = null;
    private TPAsyncVectorRenderer task          = null;
    private TPAsyncTiledVectorRenderer hiRenderer = null;
    /**
     * Grid size of the current tiled render. dispatchDraw draws tiles only when tiles.size()
     * equals rows*cols.
     */
    private int rows                            = 0;
    private int cols                            = 0;
    private RectF mRectF                        = new RectF();
    private RectF tileRectF                     = new RectF();
    private boolean verbose                     = true;
    private boolean hq                          = false;
    private boolean async                       = false;
    /**
     * lastRect, lastScale and the offsets record the last tiled request, so that drawWithRect can
     * skip an identical one.
     */
    private CGRect lastRect                     = null;
    private float  lastScale                    = 0;
    private int yOffset                         = 0;
    private int xOffset                         = 0;
    private ArrayList<WelvovelTiledViewBitmapHolder> tiles = null;

    public TPLayoutElementVectorImageView(Context context) {
        super(context);
        tiles = new ArrayList<WelvovelTiledViewBitmapHolder>();
        debug = false;
    }

    @Override
    public String getLayoutDescription() {
        String path             = element.getValueForKey("url");
        // Returns the part after the last '/': "a/b/c" gives "c". A path without '/' is returned
        // whole, and no path gives "none".
        if (path == null)
            return "none";
        return path.substring(path.lastIndexOf('/')+1);
    }

    //called by the ASYNCTASK
    public void setImageBitmap(Bitmap pic) {
        // Clearing task lets loadBackground start again. A bitmap that arrives after detachment is
        // not stored.
        task = null;
        if(getParent() != null) {
            if(bitmap == null){
                bitmap = pic;
                invalidate();
            }
        }

    }

    public void finishTile(){
        if(getParent() != null){
            invalidate();
        }
    }

    public void finishHQRender(){
        // Marks the tiled render as complete, which switches dispatchDraw from the bitmap to the
        // tiles.
        hiRenderer = null;
        hq = true;
        if(getParent() != null){
            invalidate();
        }
    }
    @Override
    public void setLayoutElement(TabletPlanetLayoutElement element) {
        super.setLayoutElement(element);
    }

    private void loadBackground(){
        // At most one load task runs at a time, and none once a bitmap exists. The path is the
        // element's absolute path, a "/", and the url value.
        if(task == null && element != null) {
            if(bitmap == null){
                String path             = element.getValueForKey("url");
                if(path != null){
                    path             = element.getAbsolutePath() + "/" + path;
                    task = new TPAsyncVectorRenderer(this);
                    task.setDensityDpi(DataStore.shared().getDensityDpi());
                    // execute runs on AsyncTask's default serial executor, while async sends the
                    // task to the shared thread pool.
                    if(async) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
                    }else{
                        task.execute(path);
                    }
                }
            }   
        }  
    }

    @Override
    protected void onAttachedToWindow(){
        loadBackground();
        super.onAttachedToWindow();
    }

    @Override
    public void cleanUp(){
        // Tiles are reset, the pending load is cancelled and the bitmap is recycled, so the next
        // attachment loads it again.
        resetHQ();
        if(task != null){
            task.cancel(true);
            task = null;
        }
        if(bitmap != null){
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onDetachedFromWindow(){
        cleanUp();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas){

        super.dispatchDraw(canvas);
        mRectF.set(0,0,getWidth(),getHeight());
        // The bitmap is stretched to the view bounds and is hidden once the tiled render is
        // complete.
        if(bitmap != null && !hq){
            if(bitmap != null) {
                canvas.drawBitmap(bitmap,null,mRectF,null);
            }
        }
        // Tiles are laid out row by row from (xOffset, yOffset) as squares of the tile width. With
        // 3 columns, size 256 and xOffset 0 they go at x = 0, 256 and 512, then x returns to 0 and
        // y grows by 256. A tile that is not ready, or is blocked, is skipped but still advances
        // the position.
        if(hq && (cols > 0 && rows > 0) && tiles.size() == (cols*rows)){
            int cCol = 0;
            int size = (int)WelvovelTiledViewManager.shared().getTileSize().width;
            int x = xOffset;
            int y = yOffset;
            for(WelvovelTiledViewBitmapHolder bh : tiles){
                if(bh.isReady() && !bh.isBlocked()) {
                    tileRectF.set(x, y, x + size, y + size);
                    canvas.drawBitmap(bh.getBitmap(), null, tileRectF,null);
                }
                x+=size;
                cCol++;
                if(cCol >= cols){
                    cCol = 0;
                    x = xOffset;
                    y+=size;
                }
                // Outlines the tile rectangle and draws both diagonals in red, then restores the
                // paint colour.
                if (debug) {
                    int oldColor = debugPaint.getColor();
                    debugPaint.setColor(Color.RED);
                    canvas.drawLine(tileRectF.left, tileRectF.top + 1, tileRectF.right, tileRectF.top + 1, debugPaint);
                    canvas.drawLine(tileRectF.left, tileRectF.top + 1, tileRectF.left, tileRectF.bottom - 1, debugPaint);
                    canvas.drawLine(tileRectF.right, tileRectF.top + 1, tileRectF.right, tileRectF.bottom - 1, debugPaint);
                    canvas.drawLine(tileRectF.left, tileRectF.bottom - 1, tileRectF.right, tileRectF.bottom - 1, debugPaint);
                    canvas.drawLine(tileRectF.left, tileRectF.bottom - 1, tileRectF.right, tileRectF.top +1, debugPaint);
                    canvas.drawLine(tileRectF.left, tileRectF.top + 1, tileRectF.right, tileRectF.bottom - 1, debugPaint);
                    debugPaint.setColor(oldColor);
                }

            }
        }


    }

    private void removeAllTiles(){
        // The list is copied and cleared before the tiles are freed, so the view no longer holds
        // them when they go back to the pool.
        WelvovelTiledViewBitmapHolder[] tempTiles = tiles.toArray(new WelvovelTiledViewBitmapHolder[tiles.size()]);
        tiles.clear();
        for(int i = 0 ; i < tempTiles.length;i++){
            tempTiles[i].setFree(true);
        }
    }

    private void cancelHiRender(){
        if(hiRenderer != null){
            hiRenderer.cancel(true);
            hiRenderer = null;
        }
    }
    
    @Override
    public void onCenter(){

    }
    @Override
    public void onUnCenter(){
        resetHQ();
    }

    public void resetHQ(){
        // Redraws only if tiles were showing, since otherwise the picture does not change.
        boolean invalidate = hq;
        resetHQPrimitive();
        if(invalidate) {
            invalidate();
        }
    }

    private void resetHQPrimitive(){
        // The renderer is cancelled before its tiles are freed for reuse elsewhere.
        cancelHiRender();
        removeAllTiles();
        hq = false;
    }
    protected synchronized void drawWithRect(CGRect rect, float scale, int xOffset, int yOffset){
        // A request repeating the parameters of a completed render is skipped. Anything else
        // discards the current tiles and starts a new render, with the rect's y replaced by
        // yOffset.
        if(!hq || !rect.rectEquals(lastRect) || scale != lastScale || xOffset != this.xOffset || yOffset != this.yOffset) {
            rect.y = yOffset;
            if(verbose){
                NSLog.log(this,"DHQ:"+rect.toStringRounded() + " s:"+scale+ " xo:"+xOffset + " yo:"+yOffset);
            }
            resetHQPrimitive();
            lastRect    = rect;
            lastScale   = scale;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            String path = element.getValueForKey("url");
            if (path != null) {
                path = element.getAbsolutePath() + "/" + path;
                int width = (int) rect.width;
                int height = (int) rect.height;
                int x = (int) (rect.x);
                int y = (int) (rect.y);
                // Columns are the width divided by the tile width, rounded up. A width of 600 with
                // 256-pixel tiles gives 2.34, so 3 columns; the rows are computed the same way.
                int numberOfCols = (int) (width / WelvovelTiledViewManager.shared().getTileSize().width);
                float numberOfColsTotal = (width / WelvovelTiledViewManager.shared().getTileSize().width);
                if (numberOfColsTotal > numberOfCols) {
                    numberOfCols++;
                }
                int numberOfRows = (int) (height / WelvovelTiledViewManager.shared().getTileSize().height);
                float numberOfRowsTotal = (height / WelvovelTiledViewManager.shared().getTileSize().height);
                if (numberOfRowsTotal > numberOfRows) {
                    numberOfRows++;
                }
                if(verbose){
                    NSLog.log(this,"cols:"+numberOfCols+" rows:"+numberOfRows);
                }
                // One tile is borrowed per grid cell, so 3 columns by 2 rows takes 6 tiles.
                int totalTiles = numberOfCols * numberOfRows;
                WelvovelTiledViewBitmapHolder bh;
                for (int i = 0; i < totalTiles; i++) {
                    // Tiles come from the shared manager. The renderer gets an iterator over a copy
                    // of the list that dispatchDraw reads row by row, so clearing the list does
                    // not disturb it.
                    bh = WelvovelTiledViewManager.shared().getTile();
                    tiles.add(bh);
                }
                rows = numberOfRows;
                cols = numberOfCols;
                // The renderer gets the grid, the scale and the source rectangle's origin and
                // size, and is expected to fill the tiles in the same row-major order that
                // dispatchDraw uses.
                hiRenderer = new TPAsyncTiledVectorRenderer(this);
                hiRenderer.setIt(new ArrayList<WelvovelTiledViewBitmapHolder>(tiles).iterator());
                hiRenderer.setCols(numberOfCols);
                hiRenderer.setRows(numberOfRows);
                hiRenderer.setScale(scale);
                hiRenderer.setX(x);
                hiRenderer.setY(y);
                hiRenderer.setWidth(width);
                hiRenderer.setHeight(height);

                hiRenderer.execute(path);

            }
        }
    }

    /**
     * Takes effect only for a load started afterwards, so it must be set before the view is
     * attached.
     */
    public void setAsync(boolean value){
        async = value;
    }
}
