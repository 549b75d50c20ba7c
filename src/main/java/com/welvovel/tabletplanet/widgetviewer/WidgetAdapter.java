/*
 * Adapts a TabletPlanetWidget's sections to the viewer. A position is a section index, an item ID
 * equals its position, and getView builds the section's view. indexForSectionID turns a section ID
 * into that position, for callers that navigate by ID.
 */
package com.welvovel.tabletplanet.widgetviewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvovel.tabletplanet.baseobjects.TabletPlanetWidget;
import com.welvovel.tabletplanet.views.TPSectionView;

/**
 * Feeds a WidgetViewer with one TPSectionView per section of the widget.
 */
public class WidgetAdapter extends BaseAdapter {

	private final Context context;
	private final TabletPlanetWidget widget;

	public WidgetAdapter(Context context, TabletPlanetWidget widget) {
		this.context = context;
		this.widget = widget;
	}

	@Override
	public int getCount() {
		return widget.sectionCount();
	}

	@Override
	public Object getItem(int position) {
		return widget.sectionAtIndex(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call builds and fills a new TPSectionView.
		TPSectionView view = new TPSectionView(context);
		view.setSection(widget.sectionAtIndex(position));
		return view;
	}

	public int indexForSectionID(String sectionID) {
		return widget.indexOfSectionWithID(sectionID);
	}
}
