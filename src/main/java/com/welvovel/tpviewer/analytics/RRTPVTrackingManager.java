/*
 * A process-wide singleton that records screen and section events by writing each one through
 * NSLog. It keeps no state other than its instance.
 */
package com.welvovel.tpviewer.analytics;

import android.content.Context;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetSection;

/**
 * Tracks screens and sections. No analytics service is reachable, so each event is only logged.
 */
public class RRTPVTrackingManager {

	private static RRTPVTrackingManager shared;

	private RRTPVTrackingManager() {
	}

	/**
	 * The context is ignored; both accessors return the same instance.
	 */
	public static RRTPVTrackingManager shared(Context context) {
		return shared();
	}

	public static RRTPVTrackingManager shared() {
		if (shared == null) {
			shared = new RRTPVTrackingManager();
		}
		return shared;
	}

	public void centerSection(TabletPlanetSection section) {
		NSLog.log(this, "section:" + section.getId());
	}

	public void onResumeActivity(String name) {
		NSLog.log(this, "resume:" + name);
	}

	public void onStopActivity(String name) {
		NSLog.log(this, "stop:" + name);
	}
}
