/*
 * Routes the app between its main screens by starting activities from a caller-supplied Context.
 * It keeps no state of its own and is used through one lazily created shared instance. The screen
 * chosen depends on the static app type in RCustomGetter. For the test app type, it also depends
 * on a navigation mode stored in DataStore. The widget methods open the same activity and pass
 * either a publication path or a publication ID as an intent extra.
 */
package com.welvovel.tpviewer.core;

import android.content.Context;
import android.content.Intent;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tabletplanet.widgetviewer.TabletPlanetActivity;
import com.welvovel.tpexplorer.activities.TPExplorerActivity;
import com.welvovel.tpviewer.activities.KioskActivity;
import com.welvovel.tpviewer.enterprise.EnterpriseKioskActivity;

public class SceneManager {
	
	private static SceneManager shared;
	
	private SceneManager(){
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static SceneManager shared() {
		
		if (shared == null) {
			
			shared = new SceneManager();
			
		}
		
		return shared;
		
	}
	
	@SuppressWarnings("deprecation")
	public void goToKioskFromSplash(Context context){
		
		// Any app type other than explorer or enterprise, including the test type, falls through
		// to the kiosk.
		if (RCustomGetter.appType == DataStore.AppType.TP_EXPLORER) {

			goToExplorer(context);
			
		}else if (RCustomGetter.appType == DataStore.AppType.TP_ENTERPRISE) {
			
			goToEnterprise(context);
			
		} else {
			goToKiosk(context);
			
		}

		
	}
		
	@SuppressWarnings("deprecation")
	public void returnToKiosk(Context context){
		
		// An app type that matches none of these four branches starts no activity here.
		if (RCustomGetter.appType == DataStore.AppType.TP_QUIOSK) {

			goToKiosk(context);
			
		}else if (RCustomGetter.appType == DataStore.AppType.TP_EXPLORER) {

			goToExplorer(context);
			
		}else if (RCustomGetter.appType == DataStore.AppType.TP_ENTERPRISE) {
			
			goToEnterprise(context);
			
		}else if (RCustomGetter.appType == DataStore.AppType.TP_TEST) {
			
			// A NONE mode is stored as QUIOSK before the kiosk opens, so later returns take the
			// QUIOSK branch. Any other unmatched mode also goes to the kiosk.
			if (DataStore.shared().getNavigationType() == DataStore.Navigation.NONE) {
				
				DataStore.shared().setNavigationType(DataStore.Navigation.QUIOSK);
				
				goToKiosk(context);
				
			}else if (DataStore.shared().getNavigationType() == DataStore.Navigation.QUIOSK) {
				
				goToKiosk(context);
				
			}else if (DataStore.shared().getNavigationType() == DataStore.Navigation.EXPLORER) {
				
				goToExplorer(context);
				
			}else {
				
				goToKiosk(context);
				
			}
			
		}

		
	}
	
	public void goToEnterprise(Context context){
		
		Intent intent = new Intent(context, EnterpriseKioskActivity.class);
		context.startActivity(intent);
		
	}
	
	public void goToKiosk(Context context){
		
		Intent intent = new Intent(context, KioskActivity.class);
		context.startActivity(intent);
		
	}

	public void goToExplorer(Context context){
		
		Intent intent = new Intent(context, TPExplorerActivity.class);
		context.startActivity(intent);
		
	}
	
	/**
	 * The path goes in the "publicationPath" extra, while goToWidgetWithID puts the ID in
	 * "publicationID" for the same activity.
	 */
	public void goToWidgetWithPath(Context context, String path){
		
		Intent intent = new Intent(context, TabletPlanetActivity.class);
	    intent.putExtra("publicationPath", path);
	    context.startActivity(intent);
		
	}

	public void goToWidgetWithID(Context context, String widgetID){
		
		Intent intent = new Intent(context, TabletPlanetActivity.class);
	    intent.putExtra("publicationID", widgetID);
	    context.startActivity(intent);
		
	}
	

}
