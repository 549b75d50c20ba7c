/*
 * Model of one layout: its type, visible area and size, page thumbnail, base path, background
 * colour, empty flag, and the ordered list of elements it shows. Sizes can be given as CGSize
 * objects or as strings parsed by the CGSize string constructor. addLayoutElement copies the
 * layout's absolute path onto each element as it is added. So setAbsolutePath has to be called
 * before elements are added, and a later path change does not reach elements already in the list.
 */
package com.welvovel.tabletplanet.baseobjects;

import com.welvovel.ios.CGSize;

import java.util.ArrayList;

/**
 * Classe di tipo modello che rappresenta un layout, cioè l'organizzazione e la sistemazione degli elementi
 * grafici all'interno di una sezione.
 * Un layout è caratterizzato da un tipo, dalle dimensioni e, ovviamente, dagli elementi
 * grafici che deve visualizzare.
 */
public class TabletPlanetLayout {

	private String type = null;
	private CGSize visibleArea = null;
	private CGSize size = null;
	private String pageThumb = null;
	private String absolutePath = null;
	/**
	 * Defaults to black; TabletPlanetSectionForScroll sets it to null for the wrapper layouts it
	 * builds.
	 */
	private String backgroundColor = "#000000";
	private boolean emptyLayout = false;

	private ArrayList<TabletPlanetLayoutElement> layoutElements = null;

	public TabletPlanetLayout () {
		this.layoutElements = new ArrayList<TabletPlanetLayoutElement>();
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public void setLayoutElements(ArrayList<TabletPlanetLayoutElement> layoutElements) {
		this.layoutElements = layoutElements;
	}

	public ArrayList<TabletPlanetLayoutElement> getLayoutElements() {
		return layoutElements;
	}

	/**
	 * Null is ignored. The element's setAbsolutePath also passes the path down to its nested
	 * elements.
	 */
	public void addLayoutElement(TabletPlanetLayoutElement element) {
		if (element != null)  {
			element.setAbsolutePath(this.absolutePath);
			this.layoutElements.add(element);
		}
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public CGSize getVisibleArea() {
		return visibleArea;
	}
	public void setVisibleArea(CGSize visibleArea) {
		this.visibleArea = visibleArea;
	}
	public void setVisibleArea(String string) {
		CGSize size = new CGSize(string);
		this.visibleArea = size;
	}
	public CGSize getSize() {
		return size;
	}
	public void setSize(CGSize size) {
		this.size = size;
	}
	public void setSize(String string) {
		this.size = new CGSize(string);
	}
	public String getPageThumb() {
		return pageThumb;
	}
	public void setPageThumb(String pageThumb) {
		this.pageThumb = pageThumb;
	}

	/**
	 * Set to true on the placeholder layouts that TabletPlanetSection creates when no layout was
	 * loaded.
	 */
	public boolean isEmptyLayout() {
		return emptyLayout;
	}

	public void setEmptyLayout(boolean emptyLayout) {
		this.emptyLayout = emptyLayout;
	}

}
