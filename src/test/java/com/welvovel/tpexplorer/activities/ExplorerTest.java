/*
 * Robolectric tests of the explorer mode. Each test seeds issue folders in the documents directory
 * and starts the app from its launcher intent through the splash screen. It then drives the folder
 * list that the explorer shows. One test opens the reader from a row and returns to the explorer;
 * the other deletes a folder through the long-press dialog.
 */
package com.welvovel.tpexplorer.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tabletplanet.views.TPSectionView;
import com.welvovel.tabletplanet.widgetviewer.TabletPlanetActivity;
import com.welvovel.tabletplanet.widgetviewer.WidgetViewer;
import com.welvovel.testsupport.AppTestCase;
import com.welvovel.testsupport.Views;
import com.welvovel.tpviewer.activities.SplashActivity;
import com.welvovel.tpviewer.core.DataStore;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExplorerTest extends AppTestCase {

	private TPExplorerActivity explorer;
	private File spring;

	/** Two issue folders and one without main.xml, then the app from its launcher. */
	private ListView startExplorer() throws Exception {
		// Set before the launch, because the splash screen picks the explorer as its next activity
		// only for this app type.
		RCustomGetter.appType = DataStore.AppType.TP_EXPLORER;
		spring = explorerFolder(101, "Spring issue");
		explorerFolder(102, "summer");
		// The list counts of 2 in both tests depend on this folder being left out of the
		// explorer's rows.
		new File(DataStore.shared().getDocDir(), "notes").mkdirs();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// The splash starts nothing until SPLASH_MS has passed on the main looper, so the next
		// intent only exists after this idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_MS));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TPExplorerActivity.class.getName(), next.getComponent().getClassName());
		explorer = Robolectric.buildActivity(TPExplorerActivity.class, next).setup().get();
		ListView list = Views.first(explorer.findViewById(android.R.id.content), ListView.class);
		// Turns the adapter's items into child views; without it `getChildAt` in `row` returns
		// null.
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Treats the child at a position as the row itself and expects it to be a TextView. The child
	 * index equals the adapter position only while the list starts at item 0 with every row laid
	 * out.
	 */
	private static String row(ListView list, int position) {
		return ((TextView) list.getChildAt(position)).getText().toString();
	}

	@Test
	public void listsTheIssueFoldersAndARowOpensTheReaderOnOne() throws Exception {
		ListView list = startExplorer();
		assertEquals(2, list.getCount());
		assertEquals("Spring issue", row(list, 0));
		assertEquals("Summer special", row(list, 1));
		assertEquals(DataStore.Navigation.EXPLORER, DataStore.shared().getNavigationType());

		// The first row is the folder made by `explorerFolder(101, ...)`, so the intent must carry
		// that folder's absolute path as `publicationPath`.
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(explorer).getNextStartedActivity();
		assertEquals(spring.getAbsolutePath(), open.getStringExtra("publicationPath"));
		TabletPlanetActivity reader = Robolectric.buildActivity(TabletPlanetActivity.class, open).setup().get();
		// Gives the reader time to load the publication before its WidgetViewer is searched, which
		// should then show section `s1`.
		runFor(500);
		WidgetViewer viewer = Views.first(reader.findViewById(android.R.id.content), WidgetViewer.class);
		assertEquals("s1", ((TPSectionView) viewer.getDisplayedView()).getSection().getId());

		// the header's button goes back to the explorer
		DataStore.shared().postNotification("RRExitWidgetViewer", null);
		// Lets the posted notification be handled before checking that the reader started the
		// explorer and is finishing.
		runFor(100);
		assertEquals(TPExplorerActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());
	}

	@Test
	public void aLongPressAndOKDeleteAFolder() throws Exception {
		ListView list = startExplorer();
		// Calls the listener directly with position 0 and id 0 instead of simulating a touch, so
		// no long-press timeout is needed.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to delete this issue?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the dialog's OK button, so the folder is gone before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(spring.exists());
		// The adapter's rows changed after the delete, so the child views are rebuilt before
		// counting; only the second folder remains.
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		assertEquals("Summer special", row(list, 0));
	}
}
