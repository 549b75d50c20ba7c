package com.welvovel.tabletplanet.widgetviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.VideoView;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tabletplanet.activities.TPFullScreenVideoViewActivity;
import com.welvovel.tabletplanet.header.TPCustomHeader;
import com.welvovel.tabletplanet.header.TPCustomHeaderButton;
import com.welvovel.tabletplanet.pagenavigator.TPPageNavigationItem;
import com.welvovel.tabletplanet.pagenavigator.TPPageNavigator;
import com.welvovel.tabletplanet.views.TPLayoutElementButtonView;
import com.welvovel.tabletplanet.views.TPLayoutElementFloatingView;
import com.welvovel.tabletplanet.views.TPLayoutElementVectorImageView;
import com.welvovel.tabletplanet.views.TPSectionView;
import com.welvovel.testsupport.AppTestCase;
import com.welvovel.testsupport.Views;
import com.welvovel.tpviewer.activities.KioskActivity;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.core.SceneManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public class ReaderTest extends AppTestCase {

	private ActivityController<TabletPlanetActivity> controller;
	private TabletPlanetActivity reader;

	/** Downloads the Spring issue and opens it as the kiosk does. */
	private TabletPlanetActivity openDownloadedIssue() throws Exception {
		loadServerApp();
		assertEquals(0, DataStore.shared().downloadPublicationWithID(101));
		waitFor(() -> DataStore.shared().getPublication(101).isDownloaded());
		Activity kiosk = Robolectric.buildActivity(Activity.class).setup().get();
		SceneManager.shared().goToWidgetWithID(kiosk, "101");
		Intent intent = shadowOf(kiosk).getNextStartedActivity();
		controller = Robolectric.buildActivity(TabletPlanetActivity.class, intent).setup();
		reader = controller.get();
		settle();
		return reader;
	}

	private static void settle() {
		runFor(1000);
	}

	private WidgetViewer viewer() {
		return Views.first(reader.findViewById(android.R.id.content), WidgetViewer.class);
	}

	private TPSectionView shownSection() {
		return (TPSectionView) viewer().getDisplayedView();
	}

	private <T extends View> T element(Class<T> type, String id) {
		for (T view : Views.all(shownSection(), type)) {
			if (id.equals(((com.welvovel.tabletplanet.views.TPLayoutElementViewInterface) view).getLayoutElement().getId())) {
				return view;
			}
		}
		return null;
	}

	private void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		runFor(ViewConfiguration.getDoubleTapTimeout() + 50);
	}

	/** A tap on that element of the shown section, as the reader gets it. */
	private void tapOn(View element) {
		TPSectionView section = shownSection();
		tap(viewer(), section.getLeft() + element.getLeft() + element.getWidth() / 2f, section.getTop() + element.getTop() + element.getHeight() / 2f);
	}

	private String shownSectionID() {
		return shownSection().getSection().getId();
	}

	@Test
	public void opensAtTheFirstSectionWithItsElementsScaled() throws Exception {
		openDownloadedIssue();
		TPSectionView section = shownSection();
		assertEquals("s1", shownSectionID());
		assertEquals("s1", reader.getSelectedSectionID());
		float scale = section.getWidth() / 768f;
		assertTrue(scale < 1);
		assertEquals((int) (1024 * scale), section.getHeight(), 1);
		TPLayoutElementVectorImageView vector = element(TPLayoutElementVectorImageView.class, "vector");
		assertEquals((int) (40 * scale), vector.getLeft());
		assertEquals((int) (340 * scale), vector.getRight());
		assertEquals(14, section.getChildCount());
		assertNotNull(element(TPLayoutElementFloatingView.class, "info"));
		assertNotNull(element(WidgetViewer.class, "scroller"));
	}

	@Test
	public void aNavToButtonAndAThumbnailEachGoToTheirSection() throws Exception {
		openDownloadedIssue();
		tapOn(element(TPLayoutElementButtonView.class, "toInside"));
		settle();
		assertEquals("s2", shownSectionID());
		assertEquals("s2", DataStore.shared().selectedSectionID);

		reader.showHideToolbar();
		settle();
		TPPageNavigationItem first = null;
		for (TPPageNavigationItem item : Views.all(reader.findViewById(android.R.id.content), TPPageNavigationItem.class)) {
			if (item.getSection().getId().equals("s1")) {
				first = item;
			}
		}
		long now = SystemClock.uptimeMillis();
		first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
		assertEquals("s1", shownSectionID());
	}

	@Test
	public void backOnASectionWithAScrollViewTheReaderComesToRestAndTheScrollViewScrolls() throws Exception {
		openDownloadedIssue();
		reader.navTo("s2");
		settle();
		reader.navTo("s1");
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int frame = 0, ran = 1; ran > 0; frame++) {
			assertTrue("the reader still lays out after 60 frames", frame < 60);
			for (ran = 0; ran < 50 && !looper.isIdle(); ran++) {
				looper.runOneTask();
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		}
		assertEquals("s1", shownSectionID());

		// a drag up inside the scroll view scrolls its content, and only that
		WidgetViewer scroller = element(WidgetViewer.class, "scroller");
		View content = scroller.getDisplayedView();
		int sectionTop = shownSection().getTop();
		float x = shownSection().getLeft() + scroller.getLeft() + scroller.getWidth() / 2f;
		float y = shownSection().getTop() + scroller.getBottom() - 5;
		long now = SystemClock.uptimeMillis();
		viewer().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 5; step++) {
			viewer().dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y - step * 10, 0));
			runFor(16);
		}
		viewer().dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y - 50, 0));
		settle();
		assertTrue(content.getTop() < 0);
		assertEquals(sectionTop, shownSection().getTop());
	}

	@Test
	public void layerButtonsShowAndHideTheirLayer() throws Exception {
		openDownloadedIssue();
		assertNull(element(com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageView.class, "infoImage"));
		tapOn(element(TPLayoutElementButtonView.class, "showInfo"));
		settle();
		assertNotNull(element(com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageView.class, "infoImage"));

		tapOn(element(TPLayoutElementButtonView.class, "hideInfo"));
		settle();
		assertNull(element(com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageView.class, "infoImage"));
	}

	@Test
	public void aLocalVideoButtonPlaysTheFileFullScreenUntilItEnds() throws Exception {
		openDownloadedIssue();
		tapOn(element(TPLayoutElementButtonView.class, "playVideo"));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(TPFullScreenVideoViewActivity.class.getName(), intent.getComponent().getClassName());
		String file = intent.getStringExtra("url");
		assertTrue(file, file.endsWith("/sections/s1/clip.mp4"));
		assertTrue(new java.io.File(file).isFile());

		TPFullScreenVideoViewActivity player = Robolectric.buildActivity(TPFullScreenVideoViewActivity.class, intent).setup().get();
		VideoView video = Views.first(player.findViewById(android.R.id.content), VideoView.class);
		assertEquals(file, shadowOf(video).getVideoURIString());
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertFalse(player.isFinishing());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void aTapTogglesTheToolbarAndItsButtonReturnsToTheKiosk() throws Exception {
		openDownloadedIssue();
		View content = reader.findViewById(android.R.id.content);
		View page = element(com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageView.class, "page");
		tap(viewer(), shownSection().getLeft() + page.getWidth() - 5, shownSection().getTop() + page.getHeight() - 5);
		assertNotNull(Views.first(content, TPCustomHeader.class));
		assertNotNull(Views.first(content, TPPageNavigator.class));

		tap(viewer(), shownSection().getLeft() + page.getWidth() - 5, shownSection().getTop() + page.getHeight() - 5);
		settle();
		assertNull(Views.first(content, TPCustomHeader.class));
		assertNull(Views.first(content, TPPageNavigator.class));

		reader.showHideToolbar();
		settle();
		tap(Views.first(content, TPCustomHeaderButton.class), 5, 5);
		assertEquals(KioskActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());
	}

	@Test
	public void theTestBuildReturnsWhereTheUserCameFrom() throws Exception {
		RCustomGetter.appType = DataStore.AppType.TP_TEST;
		openDownloadedIssue();
		SceneManager.shared().returnToKiosk(reader);
		assertEquals(KioskActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertEquals(DataStore.Navigation.QUIOSK, DataStore.shared().getNavigationType());

		DataStore.shared().setNavigationType(DataStore.Navigation.EXPLORER);
		DataStore.shared().postNotification("RRExitWidgetViewer", null);
		settle();
		assertEquals(com.welvovel.tpexplorer.activities.TPExplorerActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aReaderCreatedAgainReturnsToTheSectionItShowed() throws Exception {
		openDownloadedIssue();
		reader.navTo("s2");
		settle();
		assertEquals("s2", shownSectionID());
		controller.recreate();
		reader = controller.get();
		settle();
		assertEquals("s2", shownSectionID());
	}

	@Test
	public void aMissingIssueFolderEndsTheReader() {
		Intent intent = new Intent(app, TabletPlanetActivity.class).putExtra("publicationPath", "/nowhere");
		assertTrue(Robolectric.buildActivity(TabletPlanetActivity.class, intent).setup().get().isFinishing());
	}
}
