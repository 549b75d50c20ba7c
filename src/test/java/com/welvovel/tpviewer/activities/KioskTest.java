/*
 * Robolectric tests of the kiosk screen against the stub backend. The helpers search the window's
 * decor view by class to find the cover grid and its covers. They read a cover's download button
 * by its tag, take the screen's message from visible text, and press buttons by their label. The
 * tests cover splash routing, the store listing, a cover image reloaded after a short read, and
 * downloading, cancelling and deleting issues. They also check the message shown when the server
 * does not answer and a warning dialog raised by a notification.
 */
package com.welvovel.tpviewer.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.welvovel.tabletplanet.widgetviewer.TabletPlanetActivity;
import com.welvovel.testsupport.AppTestCase;
import com.welvovel.testsupport.Views;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.customUI.KioskCoverGrid;
import com.welvovel.tpviewer.customUI.KioskCoverView;
import com.welvovel.tpviewer.customUI.ProgressButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class KioskTest extends AppTestCase {

	private KioskActivity kiosk;

	private KioskActivity startKiosk() {
		kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
		return kiosk;
	}

	private List<KioskCoverView> covers() {
		// If the grid is not laid out yet, `Views.first` returns null and `Views.all` of null
		// gives an empty list, so waiting on a count never fails early.
		return Views.all(Views.first(kiosk.getWindow().getDecorView(), KioskCoverGrid.class), KioskCoverView.class);
	}

	private List<KioskCoverView> waitForCovers(final int count) throws Exception {
		// Needs exactly `count` covers; a larger count does not end the wait.
		waitFor(() -> covers().size() == count);
		return covers();
	}

	private static ProgressButton buttonOf(KioskCoverView cover) {
		// Looked up by tag, so it works on covers built in the test as well as those from the
		// grid.
		return (ProgressButton) cover.findViewWithTag("kButtonDownloadTag");
	}

	/**
	 * Button extends TextView, so buttons are skipped explicitly. `isShown` also needs every
	 * ancestor visible, so hidden message views are ignored. The tests read null as "no message on
	 * screen".
	 */
	private String shownMessage() {
		for (TextView text : Views.all(kiosk.findViewById(android.R.id.content), TextView.class)) {
			if (!(text instanceof Button) && text.isShown() && text.getText().length() > 0) {
				return text.getText().toString();
			}
		}
		return null;
	}

	private void press(String label) {
		// Searches the decor view, not only the content, and clicks the first button whose text
		// equals the label exactly.
		for (Button button : Views.all(kiosk.getWindow().getDecorView(), Button.class)) {
			if (button.getText().toString().equals(label)) {
				button.performClick();
				return;
			}
		}
		fail("no button " + label);
	}

	@Test
	public void theSplashOpensTheKiosk() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// Nothing may start before the splash delay has run.
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_MS));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(KioskActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void theStoreShowsACoverPerBackendIssue() throws Exception {
		startKiosk();
		List<KioskCoverView> covers = waitForCovers(2);
		assertEquals("Spring issue", covers.get(0).getTitle());
		assertEquals("July 2026", covers.get(1).getSubtitle());
		// The retina URL is the issue's cover path with the `@2x` suffix.
		assertTrue(covers.get(0).getCoverURLRetina().endsWith("/issues/101/cover@2x.png"));
		assertEquals("DOWNLOAD", buttonOf(covers.get(0)).getText().toString());
		assertEquals(DataStore.Navigation.QUIOSK, DataStore.shared().getNavigationType());
		assertNull(shownMessage());
	}

	@Test
	public void aCoverCutShortOnTheWayLoadsOnTheNextLayout() throws Exception {
		startKiosk();
		waitForCovers(2);
		// Read relative to the working directory, from the same stub files the backend serves.
		byte[] png = Files.readAllBytes(new File("stubs/backend/evoque/issues/101/cover.png").toPath());
		KioskCoverView cover = new KioskCoverView(kiosk);
		cover.setCoverURLRetina(serveCutShortOnce(png) + "cover@2x.png");
		// Adding the cover to the grid lays it out, which starts the first image fetch; the server
		// cuts this response short.
		Views.first(kiosk.getWindow().getDecorView(), KioskCoverGrid.class).addView(cover);
		runFor(100);
		// The private `task` field going back to null marks the end of the failed attempt.
		waitFor(() -> ReflectionHelpers.getField(cover, "task") == null);
		// A new layout starts another fetch, which this time is answered in full and fills
		// `bitmap`.
		cover.requestLayout();
		runFor(100);
		waitFor(() -> ReflectionHelpers.getField(cover, "bitmap") != null);
	}

	@Test
	public void theButtonDownloadsTheIssueShowingItsProgress() throws Exception {
		startKiosk();
		final KioskCoverView cover = waitForCovers(2).get(0);
		final List<String> progress = new ArrayList<String>();
		// On each status broadcast the receiver reads the cover's private `progressText` and keeps
		// only the non-null values.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String text = ReflectionHelpers.getField(cover, "progressText");
				if (text != null) {
					progress.add(text);
				}
			}
		}, new IntentFilter("kIssueDownloadingStatusChange"));

		buttonOf(cover).performClick();
		// The click must start the download before it returns, not on a later looper turn.
		assertTrue(DataStore.shared().getPublication(101).isDownloading());
		waitFor(() -> buttonOf(cover).getText().toString().equals("DOWNLOADED"));
		assertFalse(progress.isEmpty());
		// The last text must look like "3,50 de 12,00 MB"; either a dot or a comma is accepted as
		// the decimal mark.
		assertTrue(progress.get(progress.size() - 1), progress.get(progress.size() - 1).matches("\\d+[.,]\\d\\d de \\d+[.,]\\d\\d MB"));
		assertTrue(issueDir(101).isDirectory());

		// a downloaded issue's button opens the reader on it
		buttonOf(cover).performClick();
		Intent reader = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(TabletPlanetActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("101", reader.getStringExtra("publicationID"));
	}

	@Test
	public void theButtonWhileDownloadingAsksToCancelAndOKCancels() throws Exception {
		startKiosk();
		final KioskCoverView cover = waitForCovers(2).get(1);
		// The first click starts the download; the second, made while it runs, shows the cancel
		// dialog.
		buttonOf(cover).performClick();
		buttonOf(cover).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to cancel this download?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The local copy is gone as soon as the OK work has run. The button text and the folder
		// are then checked after waiting.
		assertNull(DataStore.shared().getLocalPublication(102));
		waitFor(() -> buttonOf(cover).getText().toString().equals("DOWNLOAD"));
		assertFalse(issueDir(102).exists());
	}

	@Test
	public void theLibraryShowsTheDownloadedIssuesAndALongPressDeletesOne() throws Exception {
		loadServerApp();
		// 0 is the code the tests expect when a download is accepted. It runs before the kiosk
		// opens, so the library has one issue to show.
		assertEquals(0, DataStore.shared().downloadPublicationWithID(101));
		waitFor(() -> DataStore.shared().getPublication(101).isDownloaded());
		startKiosk();
		waitForCovers(2);

		press("BIBLIOTECA");
		KioskCoverView cover = waitForCovers(1).get(0);
		assertTrue(cover.isLibraryMode());
		assertEquals("Spring issue", cover.getTitle());

		long now = SystemClock.uptimeMillis();
		// A down event with no up at (150, 100), inside the cover; idling 500 ms lets the
		// long-press timeout fire and put the cover in edit mode.
		cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotNull("edit mode shakes the cover", cover.getAnimation());

		// the close icon, top left
		cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// Deletion finishes asynchronously, so the wait is on the grid becoming empty.
		waitFor(() -> covers().isEmpty());
		assertNull(DataStore.shared().getLocalPublication(101));
		assertFalse(issueDir(101).exists());
		assertEquals("Your library is empty.", shownMessage());

		// Back in the store, both server covers return and the empty-library text is no longer
		// shown.
		press("TIENDA");
		waitForCovers(2);
		assertNull(shownMessage());
	}

	@Test
	public void aBackendThatDoesNotAnswerShowsTheConnectionMessage() throws Exception {
		// Stopped before the kiosk starts, so its first listing request fails.
		backend.stop();
		startKiosk();
		waitFor(() -> shownMessage() != null);
		assertEquals("There is no connection with the server.", shownMessage());
		assertTrue(covers().isEmpty());
	}

	@Test
	public void aWarningShowsItsStringInADialog() throws Exception {
		startKiosk();
		DataStore.shared().postNotification("K_SHOW_DIALOG_KEY", "kDoublePurchaseError");
		// The notification's dialog is only shown once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(dialog).getTitle().toString());
		assertEquals("A purchase is already in progress.", shadowOf(dialog).getMessage().toString());
	}
}
