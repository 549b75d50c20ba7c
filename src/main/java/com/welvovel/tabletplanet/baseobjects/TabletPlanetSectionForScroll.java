/*
 * Section built in memory from a single layout element rather than from XML files: the loading
 * methods do nothing and both orientations return the same layout.
 * TabletPlanetLayoutElement.getView uses it to feed a scrollView's child element to a
 * WidgetViewer.
 */
package com.welvovel.tabletplanet.baseobjects;

import com.welvovel.ios.CGSize;

/**
 * Voglio evitare la logica di lettura da file dei layout XML e quindi ridefinisco alcune funzioni 
 */
public class TabletPlanetSectionForScroll extends TabletPlanetSection {

	private static final long serialVersionUID = 1L;
	
	public TabletPlanetSectionForScroll () {
		
	}
	
	@Override
	public void loadLayouts() {

	}

	@Override
	public TabletPlanetLayout readLayoutOnFile(String path) {
		return null;

	}
	
	/**
	 * Wraps the element in a transparent layout sized to its frame. A null element leaves the
	 * layout null, with no placeholder.
	 */
	public void setLayoutElement(TabletPlanetLayoutElement element, float yOffsetForScroll) {
	
		if (element != null)  {
			TabletPlanetLayout l = new TabletPlanetLayout(); 
			l.setAbsolutePath(element.getAbsolutePath());
						
			l.addLayoutElement(element);
			element.addOffsetForScrollItems(yOffsetForScroll);
			l.setSize(new CGSize(element.getFrame().width, element.getFrame().height));		
			l.setBackgroundColor(null);	
			this.landscapeLayout = l;
		}
	}
	
	@Override
	public TabletPlanetLayout getLandscapeLayout() {
		return this.landscapeLayout;
	}

	@Override
	public TabletPlanetLayout getPortraitLayout() {
		return this.landscapeLayout;
	}
}
