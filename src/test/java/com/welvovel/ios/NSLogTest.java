/*
 * Checks that NSLog.log writes one line, under a tag that carries the caller's class name, only
 * when the saved log preference, the verbose flag and the app type all allow it. Starting from a
 * setup that logs, the test turns one switch at a time against it and expects silence each time.
 * restore puts the static switches back after each test, since they outlive it.
 */
package com.welvovel.ios;

import static org.junit.Assert.*;

import android.content.Context;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tpviewer.core.DataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NSLogTest {

	@After
	public void restore() {
		// verbose and appType are static, so without this reset the next test in the same process
		// would inherit them.
		RCustomGetter.verbose = false;
		RCustomGetter.appType = DataStore.AppType.TP_QUIOSK;
	}

	private boolean logs() {
		// Cleared first so the count reflects only this call; exactly one entry counts as logged.
		ShadowLog.clear();
		NSLog.log(this, "hello");
		return ShadowLog.getLogsForTag("NSLOG[NSLogTest]").size() == 1;
	}

	@Test
	public void logsOnlyWhenEverySwitchAllows() {
		RuntimeEnvironment.getApplication().getSharedPreferences(DataStore.SETTINGS, Context.MODE_PRIVATE).edit()
			.putBoolean(DataStore.LOG_KEY, true).commit();
		RCustomGetter.verbose = true;
		RCustomGetter.appType = DataStore.AppType.TP_TEST;
		// Preference on, verbose on, TP_TEST: one line is expected.
		assertTrue(logs());

		RCustomGetter.appType = DataStore.AppType.TP_QUIOSK;
		// Same switches but the kiosk app type: nothing is logged.
		assertFalse(logs());
		RCustomGetter.appType = DataStore.AppType.TP_EXPLORER;
		RCustomGetter.verbose = false;
		// Explorer type with verbose off stays silent.
		assertFalse(logs());
		RCustomGetter.verbose = true;
		RuntimeEnvironment.getApplication().getSharedPreferences(DataStore.SETTINGS, Context.MODE_PRIVATE).edit()
			.putBoolean(DataStore.LOG_KEY, false).commit();
		// Verbose back on but the preference now false: silent as well.
		assertFalse(logs());
	}
}
