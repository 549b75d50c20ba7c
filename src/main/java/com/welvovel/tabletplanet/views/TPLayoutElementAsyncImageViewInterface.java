/*
 * Callback through which an image loader hands a decoded bitmap to its view.
 */
package com.welvovel.tabletplanet.views;

import android.graphics.Bitmap;

public interface TPLayoutElementAsyncImageViewInterface {
	
	public void setImageBitmap(Bitmap pic);

}
