/*
 * Static bindings to native rendering functions in the tabletPlanet library, which is loaded when
 * the class is initialized. Each method returns a boolean from native code.
 */
package com.welvovel.tabletplanet.nativecore;

import android.graphics.Bitmap;

public class TabletPlanetVectorRenderEngine {

	public native  static boolean render(String pdfPath,Bitmap bitmap,int pagenum, int width, int height,int flags,float pageWidth) ;
	public native static boolean closeResources();
	public native static boolean openDoc(String uri);
	
	static {
		// If the library cannot be loaded, class initialization throws UnsatisfiedLinkError and
		// none of these methods can run.
		System.loadLibrary("tabletPlanet");
	}
	public native  static boolean renderToDisk(String filepath_png,String filepath_xml, int from, int to, int flags,int channels,float scale) ;
	public native  static boolean renderTiles(String filepath_xml, Object[] tiles, int width, int height,int channels,int flags,float scale) ;
	public native  static boolean renderTilePrimitive(Bitmap bitmap,int from, int to, int flags,float scale) ;
	
	
}
