/*
 * Keeps a process-wide pool of ARGB bitmaps used as tiles. getTile() hands out the first free,
 * unblocked holder in the cache; otherwise it allocates a new bitmap at the current tile size. The
 * cache only grows, and a holder becomes reusable after setFree(true) is called on it. The count
 * helpers and logTiles() report pool use when verbose is on.
 */
package com.welvovel.tiledview;

import android.graphics.Bitmap;

import com.welvovel.ios.CGSize;
import com.welvovel.ios.NSLog;

import java.util.ArrayList;

public class WelvovelTiledViewManager {

	private static WelvovelTiledViewManager shared = null;

	private boolean verbose = false;
	
	private CGSize tileSize = null;
	
	private ArrayList<WelvovelTiledViewBitmapHolder> tileCache = null;
	

	/**
	 * Singleton class constructor
	 */
	private WelvovelTiledViewManager() {
		// The default tile is 256 by 256 pixels.
		tileSize = new CGSize(256.0F, 256.0F);
		tileCache = new ArrayList<WelvovelTiledViewBitmapHolder>();
	}

	
	
	/**
	 * @return the tileSize
	 */
	public CGSize getTileSize() {
		return tileSize;
	}



	/**
	 * @param tileSize the tileSize to set
	 */
	public void setTileSize(CGSize tileSize) {
		// Only later allocations use the new size; tiles already cached keep their bitmaps, and
		// getTile() still hands them out.
		this.tileSize = tileSize;
	}



	public static WelvovelTiledViewManager shared() {

		// The first call creates the instance.
		if (shared == null)
			shared = new WelvovelTiledViewManager();

		return shared;

	}
	
	public synchronized  WelvovelTiledViewBitmapHolder getTile() {

		// reuse the first free, unblocked tile
		for (WelvovelTiledViewBitmapHolder bh: tileCache) {
			
			
			// A blocked holder is skipped even when it is free.
			if(bh.isFree() && !bh.isBlocked()) {
				bh.setFree(false);
				
				if(verbose)
					logTiles();
				
				return bh;
			}
		}

		// Width and height are truncated to int; ARGB_8888 uses 4 bytes per pixel, which is 256 KB
		// for a 256x256 tile.
		Bitmap bitmap = Bitmap.createBitmap((int)tileSize.width, (int)tileSize.height, Bitmap.Config.ARGB_8888);
		
		// DENSITY_NONE keeps the bitmap from being scaled for screen density when it is drawn.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		
		CGSize size = new CGSize(tileSize);
		// Created as not free because it is handed out immediately.
		WelvovelTiledViewBitmapHolder newTile = new WelvovelTiledViewBitmapHolder(bitmap, size, false);
		tileCache.add(newTile);

		if(verbose)
			logTiles();
		
		return newTile;
	}
	
	int countFreeTiles() {

		int i=0;
		for (WelvovelTiledViewBitmapHolder bh: tileCache) {

			if(bh.isFree()) 
				++i;
		}
		return i;
	}
	
	int countUsedTiles() {
		
		int i=0;
		for (WelvovelTiledViewBitmapHolder bh: tileCache) {
			
			
			if(!bh.isFree()) 
				++i;
		}
		return i;
	}
	
	int countBlockedTiles() {
		int i=0;
		for (WelvovelTiledViewBitmapHolder bh: tileCache) {
			// Counts only blocked tiles that are also free, so the result is a subset of
			// countFreeTiles().
			if(bh.isBlocked() && bh.isFree()) 
				++i;
		}
		return i;
	}
	
	
	
	public void logTiles() {
		
		int free=countFreeTiles();
		int used=countUsedTiles();
		int blocked=countBlockedTiles();
		
		// The estimate assumes 4 bytes per pixel at the current tile size: 256*256*4/1024/1024 =
		// 0.25, so 8 tiles report 2.0MB.
		if(verbose)
			
		NSLog.log(this,"memory used:"+(tileSize.width*tileSize.height*4.0F*tileCache.size()/1024.0F/1024.0F )+"MB on "+tileCache.size()+" tiles"
				+"[F:"+free+"U:" +used+"B:" +blocked+"]"
				);
		
	}
	

}
