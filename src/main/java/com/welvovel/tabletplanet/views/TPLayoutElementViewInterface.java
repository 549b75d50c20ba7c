/*
 * Declares what each layout element view offers: access to its bound layout element, layer id,
 * background colour and launch visibility, plus lifecycle hooks for stop, resume, centring, screen
 * entry or exit, and cleanup.
 */
package com.welvovel.tabletplanet.views;

import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;

public interface TPLayoutElementViewInterface {

	void setLayerID(String id);
	
	String getLayerID();
	
	void setDebug(boolean val);
	
	void cleanUp();
	
	void onStop();
	
	void onResume();
	
	void onCenter();
	
	void onUnCenter();
	
	TabletPlanetLayoutElement getLayoutElement();
	
	void setLayoutElement(TabletPlanetLayoutElement layoutelement);
	
	String getLayoutDescription();

	void setViewBackground(String backgroundColor);
	
	String getViewBackground();
	
	void setVisibleAtLaunch(boolean val);
	
	void outScreen();
	
	void inScreen();
	
	void removing();
	
	boolean getVisibleAtLaunch();
}
