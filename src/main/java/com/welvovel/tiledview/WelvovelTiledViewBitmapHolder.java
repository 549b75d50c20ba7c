package com.welvovel.tiledview;

import android.graphics.Bitmap;

import com.welvovel.ios.CGSize;

/**
 * One pooled tile bitmap with its size and pool state. A free holder can be handed out again,
 * unless it is also blocked.
 */
public class WelvovelTiledViewBitmapHolder {

	
	private Bitmap bitmap = null;
	private CGSize size = null;
	private boolean free = true;
	private boolean blocked = false;
	private boolean ready = false;
	

	public WelvovelTiledViewBitmapHolder(Bitmap bitmap,CGSize size,boolean free) {
		this.bitmap = bitmap;
		this.size = size;
		this.free = free;
		
	}

	/**
	 * @return the bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * @param bitmap the bitmap to set
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * @return the free
	 */
	public synchronized boolean isFree() {
		return free;
	}

	/**
	 * @param free the free to set
	 */
	public synchronized void setFree(boolean free) {
		// Freeing clears ready, so a tile handed out again always starts as not ready.
		this.free = free;
		
		if(this.free){
			this.ready = false;
		}
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * @return the size
	 */
	public CGSize getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(CGSize size) {
		this.size = size;
	}

	/**
	 * @return the ready
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * @param ready the ready to set
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
	}


	
}
