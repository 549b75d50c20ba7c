/*
 * Broadcast receiver that can hold an Activity reference set through setActivity. Its onReceive
 * ignores every incoming intent.
 */
package com.welvovel.tpviewer.custom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActivityBroadcastReceiver extends BroadcastReceiver {
	
	private Activity activity = null;

	@Override
	public void onReceive(Context context, Intent intent) {


	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

}
