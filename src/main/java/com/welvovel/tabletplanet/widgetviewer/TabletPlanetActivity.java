/*
 * Opens one issue as a reader screen. onCreate finds the folder from the intent extras: a path is
 * used as given, and an ID is mapped to a folder through DataStore. It builds a TabletPlanetWidget
 * from that folder and hands it to a WidgetViewer through a WidgetAdapter. DataStore's
 * selectedSectionID and verticalScrollMark carry the reading position across a re-creation and are
 * reset on a fresh start. A local "RRExitWidgetViewer" broadcast returns to the kiosk and closes
 * the screen; its receiver is registered in onCreate and unregistered in onDestroy. Links come in
 * through navTo, and taps through showHideToolbar.
 */
package com.welvovel.tabletplanet.widgetviewer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.welvovel.tabletplanet.activities.TPFullScreenVideoViewActivity;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetWidget;
import com.welvovel.tabletplanet.header.TPCustomHeader;
import com.welvovel.tabletplanet.pagenavigator.TPPageNavigator;
import com.welvovel.tpviewer.analytics.RRTPVTrackingManager;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.core.SceneManager;

/**
 * The reader: shows the issue of the extra "publicationID" (a downloaded issue) or
 * "publicationPath" (an issue folder) one section at a time, with a toolbar a tap toggles.
 */
public class TabletPlanetActivity extends Activity {

	private static final String FULL_SCREEN_VIDEO = "fullScreenVideoURLLocal@";

	private TabletPlanetWidget widget = null;
	private WidgetViewer viewer = null;
	private TPCustomHeader header = null;
	private TPPageNavigator navigator = null;

	/**
	 * Registered on the application context's LocalBroadcastManager, so it stays registered until
	 * onDestroy removes it, whatever state this activity is in.
	 */
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SceneManager.shared().returnToKiosk(TabletPlanetActivity.this);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String dir = getIntent().getStringExtra("publicationPath");
		String id = getIntent().getStringExtra("publicationID");
		// The path extra wins when both extras are given. Integer.parseInt throws
		// NumberFormatException for an ID that is not a number.
		if (dir == null && id != null) {
			dir = DataStore.shared().getDirForPublicationWithID(Integer.parseInt(id));
		}
		widget = dir == null ? null : TabletPlanetWidget.createFromDir(dir);
		// Returning right after finish() keeps the rest of onCreate from using a null widget.
		if (widget == null) {
			Toast.makeText(this, DataStore.shared().getStringResource("kPublicationDirUnavaliable"), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The flag is set before setContentView, so the window starts without a status bar.
		if (!widget.isStatusBarVisible()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		viewer = new WidgetViewer(this);
		viewer.setAdapter(new WidgetAdapter(this, widget));
		// A non-null bundle means the activity is being rebuilt, so the shared position in
		// DataStore is still the one the user left.
		if (savedInstanceState != null) {
			// created again, as on rotation: back to the section and position it showed
			viewer.prepareForSection(DataStore.shared().selectedSectionID, DataStore.shared().verticalScrollMark);
		} else {
			DataStore.shared().selectedSectionID = null;
			DataStore.shared().verticalScrollMark = 0f;
		}
		setContentView(viewer);

		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(exitReceiver, new IntentFilter("RRExitWidgetViewer"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// viewer stays null when onCreate left early.
		if (viewer != null) {
			viewer.onResume();
		}
		RRTPVTrackingManager.shared().onResumeActivity("TabletPlanetActivity");
	}

	@Override
	protected void onStop() {
		if (viewer != null) {
			viewer.onStop();
		}
		RRTPVTrackingManager.shared().onStopActivity("TabletPlanetActivity");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

	public Point getDisplaySize() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	public String getSelectedSectionID() {
		return viewer.getSelectedSectionID();
	}

	/**
	 * Shows the header and the page navigator, or hides them when they show, where the issue has
	 * a toolbar.
	 */
	public void showHideToolbar() {
		if (!widget.isShowToolBar()) {
			return;
		}
		// header doubles as the shown or hidden state. Both views are built fresh on each show and
		// dropped on each hide, so the toolbar is rebuilt from the widget every time it appears.
		if (header == null) {
			header = new TPCustomHeader(this);
			navigator = new TPPageNavigator(this);
			navigator.buildToolbarForWidget(widget);
			header.showHeader();
			navigator.showToolbar();
		} else {
			header.hideHeader();
			navigator.hideToolbar();
			header = null;
			navigator = null;
		}
	}

	/**
	 * "fullScreenVideoURLLocal@file" plays that file full screen; anything else names a section.
	 */
	public void navTo(String parameter) {
		if (parameter.startsWith(FULL_SCREEN_VIDEO)) {
			Intent intent = new Intent(this, TPFullScreenVideoViewActivity.class);
			intent.putExtra("url", parameter.substring(FULL_SCREEN_VIDEO.length()));
			startActivity(intent);
		} else {
			// Any other parameter is taken as a section ID.
			viewer.goToSection(parameter);
		}
	}
}
