package com.welvovel.tpviewer.app;

import android.app.Application;

import com.welvovel.tpviewer.analytics.RRTPVTrackingManager;
import com.welvovel.tpviewer.core.DataStore;

public class TPViewerAppDelegate extends Application {

	@Override
	public void onCreate() {
		// Runs once per process before any activity, so DataStore paths and context are set before
		// tasks read the cache dir.
		super.onCreate();
		
		// init Cache
		DataStore.shared().setCacheDir(getExternalCacheDir().getAbsolutePath());						
		DataStore.shared().setDocDir(getExternalFilesDir(null).getAbsolutePath());		
		DataStore.shared().setAppContext(getApplicationContext());
		
		// inicializa Singletons
		RRTPVTrackingManager.shared(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	
}
