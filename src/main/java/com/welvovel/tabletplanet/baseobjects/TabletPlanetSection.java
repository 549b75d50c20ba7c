/*
 * Section of a widget that holds its id, category, title, description and directory, plus a
 * landscape and a portrait layout. The layouts are read from layout_landscape.xml and
 * layout_portrait.xml with a SAX parser and TPLayoutParser. The files are found through
 * getAbsoluteDir, which joins the owning widget's base dir with the section's baseDir. So
 * setWidget must run before loadLayouts, as TabletPlanetWidget.loadLayouts does. If loading fails
 * or never happens, the layout getters hand out empty placeholder layouts instead of null.
 */
package com.welvovel.tabletplanet.baseobjects;

import com.welvovel.ios.CGSize;
import com.welvovel.tabletplanet.xml.TPLayoutParser;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class TabletPlanetSection implements Serializable {

	private static final long serialVersionUID = 5L;
	
	private String id = null;
	private String category = null;
	private String title = null;
	private String description = null;
	private String baseDir = null;
	/**
	 * The section keeps only a weak reference so that it does not keep its widget alive, and it is
	 * not serialized. setWidget must be called before getWidget, because the reference starts as
	 * null.
	 */
	private transient WeakReference<TabletPlanetWidget> widget = null;
	private boolean pageScroll = false;
	
	/**
	 * Protected so that TabletPlanetSectionForScroll can install its own layout directly.
	 */
	protected TabletPlanetLayout landscapeLayout = null;
	protected TabletPlanetLayout portraitLayout = null;
		
	public TabletPlanetSection () {
	}
		
	/**
	 * The placeholder is 1024x768, flagged empty, and cached in the field, so later calls return
	 * the same object.
	 */
	public TabletPlanetLayout getLandscapeLayout() {
		if (landscapeLayout == null) {
			landscapeLayout =  new TabletPlanetLayout();
			landscapeLayout.setSize(new CGSize(1024.0f, 768.0f));
			landscapeLayout.setEmptyLayout(true);
		}
		return landscapeLayout;
	}
	
	public TabletPlanetLayout getPortraitLayout() {
		if (portraitLayout == null) {
			portraitLayout = new TabletPlanetLayout();
			portraitLayout.setSize(new CGSize(768.0f, 1024.0f));
			portraitLayout.setEmptyLayout(true);
		}
		return portraitLayout;
	}
	
	public void loadLayouts() {		
		String absoluteDir = this.getAbsoluteDir();
		if (absoluteDir != null) {
			String landscapeFilePath = "file://" + absoluteDir + "/layout_landscape.xml";
			String portraitFilePath = "file://" + absoluteDir + "/layout_portrait.xml";
			// A failed parse stores null here, which the getters then replace with a placeholder.
			this.landscapeLayout = this.readLayoutOnFile(landscapeFilePath);
			this.portraitLayout = this.readLayoutOnFile(portraitFilePath);
		}
	}
	
	public TabletPlanetLayout readLayoutOnFile(String path)   {
		
		TabletPlanetLayout layout = null;
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
		
			TPLayoutParser parser = new TPLayoutParser();
			parser.setAbsoutePath(getAbsoluteDir());
			sp.parse(path, parser);
			
			layout = parser.getLayout();
		} catch (Exception e) {
			
		}
		
		return layout;
	}

	public void setWidget(TabletPlanetWidget widget) {
		this.widget = new WeakReference<TabletPlanetWidget>(widget);	
	}

	public TabletPlanetWidget getWidget() {
		return this.widget.get();
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getBaseDir() {
		return baseDir;
	}
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}
	public String getAbsoluteDir() {
		String s = null;
		TabletPlanetWidget currentWidget = this.getWidget();
		if (currentWidget != null) {
			String widgetDir = currentWidget.getBaseDir();
			// Example: widget base dir /w/sections and baseDir s1 give /w/sections/s1, which
			// becomes /w/s1.
			s = (widgetDir + "/"  + baseDir).replaceAll("/sections/", "/");
		}
		return s;
	}

	public boolean isPageScroll() {
		return pageScroll;
	}

	public void setPageScroll(boolean pageScroll) {
		this.pageScroll = pageScroll;
	}
}
