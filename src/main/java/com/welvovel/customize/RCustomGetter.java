/*
 * Hands out Android resource ids and holds static switches that other classes read at run time.
 * appType chooses between two sets of splash images. NSLog reads verbose and appType before it
 * prints anything.
 */
package com.welvovel.customize;

import com.jalnovo.evoque.android.R;
import com.welvovel.tpviewer.core.DataStore;

/**
 * Central source of resource ids and build switches; ids come from com.jalnovo.evoque.android.R, so
 * callers never import that package.
 */
public class RCustomGetter {
	
	/**
	 * Can be changed at run time. The splash getters compare against it on every call, so a change
	 * shows on the next call. While it equals TP_QUIOSK, NSLog prints nothing.
	 */
	public static DataStore.AppType appType = DataStore.AppType.TP_QUIOSK;
	public static boolean billing = false;
	/**
	 * First check in NSLog.log; while false, nothing is logged whatever the other checks say.
	 */
	public static boolean verbose = false;
	public static String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
	
	public static int getLogo() {
		return R.drawable.logo;
	}
	
	public static int getMosca() {
		return R.drawable.tablet_planet_for_app;
	}
	
	public static int getTitleForWarningMessage() {
		return R.string.kTitleForWarningMessages;
	}
	
	public static int getButtonOKTitle() {
		return R.string.kButtonOKTitle;
	}
	
	public static int getButtonCancelTitle() {
		return R.string.kButtonCancelTitle;
	}
	
	public static int getCancelDownloadMessage() {
		return R.string.kCancelDownloadMessage;
	}
	
	public static int getDeleteMessage() {
		return R.string.kDeleteMessage;
	}
	
	public static int getShowDetailButton() {
		return R.string.kShowDetailButton;
	}
	
	public static int getDeveloperWeb() {
		return R.string.web_developer;
	}
	
	/**
	 * Every appType other than TP_QUIOSK gets the explorer image, so any new AppType value lands
	 * on that branch as well.
	 */
	public static int getSplashLandscape() {
        return appType == DataStore.AppType.TP_QUIOSK ? R.drawable.splash_landscape_f : R.drawable.splash_landscape_tp_explorer;
    }
    
    public static int getSplashPortrait() {
        return appType == DataStore.AppType.TP_QUIOSK ? R.drawable.splash_portrait_f : R.drawable.splash_portrait_tp_explorer;
    }
    
    public static int getAnimShake() {
        return R.anim.shake;
    }
	
	public static int getRowLayoutForTPExplorer() {
		return R.layout.list_item;
    }
    
    public static int getRowSelectorForTPExplorer() {
        return R.drawable.row_selector;
    }
}
