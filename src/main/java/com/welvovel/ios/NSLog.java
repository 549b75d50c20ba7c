/*
 * Writes a debug log tagged with the sender's simple class name. It does so only when verbose is
 * on, appType is not TP_QUIOSK, DataStore allows logging and both arguments are non-null.
 */
package com.welvovel.ios;

import android.util.Log;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tpviewer.core.DataStore;

public class NSLog {
	
	public static void log( Object sender, String log ) {
		if ( RCustomGetter.verbose && RCustomGetter.appType != DataStore.AppType.TP_QUIOSK &&DataStore.shared().logEnabled() && sender != null && log != null ) {
			Log.d("NSLOG[" + sender.getClass().getSimpleName() + "]", log);			
		}
	}
}
