/*
 * Runs once at application start to give the DataStore singleton its cache directory, document
 * directory and application context, then creates the tracking singleton with this Application.
 */
package com.welvovel.tpviewer.app;

import android.app.Application;

import com.welvovel.tpviewer.analytics.RRTPVTrackingManager;
import com.welvovel.tpviewer.core.DataStore;

import java.io.File;

public class TPViewerAppDelegate extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// init Cache, in internal storage while external storage is unavailable
		File cacheDir = getExternalCacheDir();
		File docDir = getExternalFilesDir(null);
		// Each getExternal call returns null when external storage is not mounted, so the path
		// comes from internal storage in that case.
		DataStore.shared().setCacheDir((cacheDir != null ? cacheDir : getCacheDir()).getAbsolutePath());
		DataStore.shared().setDocDir((docDir != null ? docDir : getFilesDir()).getAbsolutePath());
		// Application.onCreate runs before any activity, so DataStore paths and context are set
		// before screens read them.
		DataStore.shared().setAppContext(getApplicationContext());
		
		// inicializa Singletons
		RRTPVTrackingManager.shared(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	
}
