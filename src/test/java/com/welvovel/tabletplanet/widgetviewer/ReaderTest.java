/*
 * Drives the issue reader end to end under Robolectric. Most tests download the backend's sample
 * issue 101, open it through SceneManager as the kiosk does, then send touch events or lifecycle
 * steps and check the shown section, its element views and the media players. Time only moves when
 * a test moves it: settle and runFor step the main looper in 16 ms frames with the clock advanced,
 * and waitFor idles it until a condition holds. Element lookups search only the section on screen,
 * so views outside its tree come back as null.
 */
package com.welvovel.tabletplanet.widgetviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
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
import com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageView;
import com.welvovel.tabletplanet.views.TPLayoutElementAudio;
import com.welvovel.tabletplanet.views.TPLayoutElementButtonView;
import com.welvovel.tabletplanet.views.TPLayoutElementFloatingView;
import com.welvovel.tabletplanet.views.TPLayoutElementVectorImageView;
import com.welvovel.tabletplanet.views.TPSectionView;
import com.welvovel.tabletplanet.views.TPlayoutElementEmbeddedVideoView;
import com.welvovel.testsupport.AppTestCase;
import com.welvovel.testsupport.Views;
import com.welvovel.tpviewer.activities.KioskActivity;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.core.SceneManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class ReaderTest extends AppTestCase {

	/**
	 * Kept so tests can pause, stop, restart or recreate the reader; reader must be re-read from
	 * it after recreate.
	 */
	private ActivityController<TabletPlanetActivity> controller;
	private TabletPlanetActivity reader;

	/** Downloads the Spring issue and opens it as the kiosk does. */
	private TabletPlanetActivity openDownloadedIssue() throws Exception {
		downloadIssue();
		return openIssue();
	}

	private void downloadIssue() throws Exception {
		loadServerApp();
		// The test expects 0 from the download call, then waits up to ten seconds for the issue to
		// report it is on disk.
		assertEquals(0, DataStore.shared().downloadPublicationWithID(101));
		waitFor(() -> DataStore.shared().getPublication(101).isDownloaded());
	}

	private TabletPlanetActivity openIssue() throws Exception {
		// A plain activity serves as the context goToWidgetWithID starts from; the shadow records
		// the reader intent, which is then built with the controller.
		Activity kiosk = Robolectric.buildActivity(Activity.class).setup().get();
		SceneManager.shared().goToWidgetWithID(kiosk, "101");
		Intent intent = shadowOf(kiosk).getNextStartedActivity();
		controller = Robolectric.buildActivity(TabletPlanetActivity.class, intent).setup();
		reader = controller.get();
		settle();
		return reader;
	}

	private static void settle() {
		// 1000 ms in 16 ms frames is 63 frames (time 0 to 992), each running up to 50 queued
		// tasks.
		runFor(1000);
	}

	private WidgetViewer viewer() {
		// Taken as the reader's own pager. Sections also hold WidgetViewers (scroller, gallery),
		// so this relies on Views.first reaching the outer one first.
		return Views.first(reader.findViewById(android.R.id.content), WidgetViewer.class);
	}

	private TPSectionView shownSection() {
		// The cast fails with ClassCastException if the pager shows something other than a
		// section.
		return (TPSectionView) viewer().getDisplayedView();
	}

	private <T extends View> T element(Class<T> type, String id) {
		for (T view : Views.all(shownSection(), type)) {
			// Every view of the asked type is cast to TPLayoutElementViewInterface, so only
			// element view types can be looked up here.
			if (id.equals(((com.welvovel.tabletplanet.views.TPLayoutElementViewInterface) view).getLayoutElement().getId())) {
				return view;
			}
		}
		// null means no such element in the shown section's tree; the layer tests rely on this for
		// a hidden layer.
		return null;
	}

	private void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Running past the double-tap timeout lets a handler that waits to tell a single tap from
		// a double tap deliver it before the test checks.
		runFor(ViewConfiguration.getDoubleTapTimeout() + 50);
	}

	/** A tap on that element of the shown section, as the reader gets it. */
	private void tapOn(View element) {
		TPSectionView section = shownSection();
		// Coordinates are in the pager's frame: section offset plus element offset plus half its
		// size, e.g. section left 0, element left 30 and width 100 give x = 80.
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
		// The layout is designed at 768 wide. A 480-wide section gives scale 0.625, so the height
		// must be 640 within 1 and the vector runs from 25 to 212.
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
	public void onARetinaScreenAnImageShowsItsDoubleSizeFile() throws Exception {
		downloadIssue();
		Files.copy(new File("stubs/backend/evoque/issues/101/cover.png").toPath(), new File(issueDir(101), "sections/s1/page@2x.png").toPath());
		// Set before opening, since the image file is chosen when the section is built.
		DataStore.shared().retina = true;
		openIssue();
		waitFor(() -> ReflectionHelpers.getField(element(TPLayoutElementAsyncImageView.class, "page"), "bitmap") != null);
		Bitmap shown = ReflectionHelpers.getField(element(TPLayoutElementAsyncImageView.class, "page"), "bitmap");
		// 60 is the width the test expects from the copied @2x file, showing that the @2x name was
		// used rather than page.png.
		assertEquals(60, shown.getWidth());
	}

	@Test
	public void aNavToButtonAndAThumbnailEachGoToTheirSection() throws Exception {
		openDownloadedIssue();
		tapOn(element(TPLayoutElementButtonView.class, "toInside"));
		settle();
		assertEquals("s2", shownSectionID());
		// The new section is also stored in the shared DataStore, not only in the pager.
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
		// A lone ACTION_UP at (5, 5) within the thumbnail is enough, since the item acts on the
		// release.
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
		// ran starts at 1 to enter the loop. Each frame runs up to 50 tasks and then advances 16
		// ms; the loop ends at the first frame with no work and fails after 60 frames.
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
		// x is the scroller's centre and y is 5 px above its bottom, both in the pager's frame;
		// five moves of 10 px each drag the finger 50 px up.
		float y = shownSection().getTop() + scroller.getBottom() - 5;
		long now = SystemClock.uptimeMillis();
		viewer().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 5; step++) {
			viewer().dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y - step * 10, 0));
			runFor(16);
		}
		viewer().dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y - 50, 0));
		settle();
		// A negative top means the scroll content moved, while the section's unchanged top shows
		// the pager itself did not page.
		assertTrue(content.getTop() < 0);
		assertEquals(sectionTop, shownSection().getTop());
	}

	@Test
	public void aFlingOnAGalleryAtItsLeftEdgeGoesBackToTheSectionBefore() throws Exception {
		openDownloadedIssue();
		reader.navTo("s2");
		settle();
		WidgetViewer gallery = element(WidgetViewer.class, "gallery");
		// A left of 0 means the gallery is on its first page; a positive X velocity is a rightward
		// fling, asking for the page before.
		assertEquals(0, gallery.getDisplayedView().getLeft());
		gallery.onFling(null, null, 3000, 0);
		settle();
		assertEquals("s1", shownSectionID());
	}

	@Test
	public void layerButtonsShowAndHideTheirLayer() throws Exception {
		openDownloadedIssue();
		// The layer starts hidden, and a hidden layer's image is not in the section's tree.
		assertNull(element(com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageView.class, "infoImage"));
		tapOn(element(TPLayoutElementButtonView.class, "showInfo"));
		settle();
		assertNotNull(element(com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageView.class, "infoImage"));

		tapOn(element(TPLayoutElementButtonView.class, "hideInfo"));
		settle();
		assertNull(element(com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageView.class, "infoImage"));
	}

	@Test
	public void aShownLayerTakenOffItsSectionAndPutBackStillHidesAndShows() throws Exception {
		openDownloadedIssue();
		tapOn(element(TPLayoutElementButtonView.class, "showInfo"));
		settle();
		TPLayoutElementFloatingView info = element(TPLayoutElementFloatingView.class, "info");
		// The view is taken off and put back to check that show and hide still reach it
		// afterwards.
		shownSection().removeView(info);
		shownSection().addView(info);
		settle();
		tapOn(element(TPLayoutElementButtonView.class, "hideInfo"));
		settle();
		assertNull(element(TPLayoutElementAsyncImageView.class, "infoImage"));
		tapOn(element(TPLayoutElementButtonView.class, "showInfo"));
		settle();
		assertNotNull(element(TPLayoutElementAsyncImageView.class, "infoImage"));
	}

	@Test
	public void aLocalVideoButtonPlaysTheFileFullScreenUntilItEnds() throws Exception {
		openDownloadedIssue();
		tapOn(element(TPLayoutElementButtonView.class, "playVideo"));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(TPFullScreenVideoViewActivity.class.getName(), intent.getComponent().getClassName());
		// The extra holds a local file path inside the downloaded issue, not a remote address.
		String file = intent.getStringExtra("url");
		assertTrue(file, file.endsWith("/sections/s1/clip.mp4"));
		assertTrue(new java.io.File(file).isFile());

		TPFullScreenVideoViewActivity player = Robolectric.buildActivity(TPFullScreenVideoViewActivity.class, intent).setup().get();
		VideoView video = Views.first(player.findViewById(android.R.id.content), VideoView.class);
		assertEquals(file, shadowOf(video).getVideoURIString());
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertFalse(player.isFinishing());
		// A completion with a null player is enough to make the full-screen activity finish.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void mediaThatCannotBePreparedIsReleased() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer the app creates from here on is collected, so the test can check that
		// each one was released.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		openDownloadedIssue();
		TPlayoutElementEmbeddedVideoView film = element(TPlayoutElementEmbeddedVideoView.class, "film");
		// Called by hand with a 260x120 size so the film view has a surface to play on.
		film.onSurfaceTextureAvailable(new SurfaceTexture(false), 260, 120);
		tapOn(film);
		// No media info is registered for the film here, so the shadow cannot prepare it. The wait
		// ends when two players exist and the view's addingMediaPlayer flag is back to false.
		waitFor(() -> players.size() == 2 && ReflectionHelpers.getField(film, "addingMediaPlayer").equals(false));
		for (MediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}

	@Test
	public void audioFromASecureAddressPlaysAndMediaTheUserStoppedStaysStoppedWhenTheReaderComesBack() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Duration 60 000 ms and preparation delay 0 for the https sound address.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/sound.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		downloadIssue();
		File layout = new File(issueDir(101), "sections/s1/layout_portrait.xml");
		// The layout is rewritten so that the sound element points at the https address instead of
		// the local file.
		Files.write(layout.toPath(), new String(Files.readAllBytes(layout.toPath()), "UTF-8").replace("<url>sound.mp3</url>", "<url>https://media.example/sound.mp3</url>").getBytes("UTF-8"));
		openIssue();
		// Opening the issue creates only the sound's player; the film's player comes after its
		// surface and a tap.
		assertEquals(1, players.size());
		MediaPlayer sound = players.get(0);
		waitFor(() -> shadowOf(sound).getState() == ShadowMediaPlayer.State.PREPARED);
		// From here any source gets media info, so the film's player can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		TPlayoutElementEmbeddedVideoView film = element(TPlayoutElementEmbeddedVideoView.class, "film");
		film.onSurfaceTextureAvailable(new SurfaceTexture(false), 260, 120);
		tapOn(film);
		waitFor(() -> players.size() == 2 && players.get(1).isPlaying());
		MediaPlayer video = players.get(1);

		tapOn(element(TPLayoutElementAudio.class, "sound"));
		assertTrue(sound.isPlaying());
		controller.pause().stop();
		assertFalse(sound.isPlaying() || video.isPlaying());
		controller.restart().resume();
		// Media the user had not stopped resumes when the reader comes back.
		assertTrue(sound.isPlaying() && video.isPlaying());
		tapOn(element(TPLayoutElementAudio.class, "sound"));
		tapOn(film);
		// Both are now stopped by the user, so they must stay stopped across the pause-and-resume
		// that follows.
		assertFalse(sound.isPlaying() || video.isPlaying());
		controller.pause().stop();
		controller.restart().resume();
		assertFalse(sound.isPlaying() || video.isPlaying());
	}

	@Test
	public void aVideoAskedToPlayBeforeItLoadedDoesNotStartOnceItsSectionIsLeft() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		openDownloadedIssue();
		TPlayoutElementEmbeddedVideoView film = element(TPlayoutElementEmbeddedVideoView.class, "film");
		// The tap comes before the film has a surface, so it can only ask to play later.
		tapOn(film);
		reader.navTo("s2");
		settle();
		// The surface arrives only after the section has been left; no collected player may be
		// playing.
		film.onSurfaceTextureAvailable(new SurfaceTexture(false), 260, 120);
		settle();
		for (MediaPlayer player : players) {
			assertFalse(player.isPlaying());
		}
	}

	@Test
	public void aTapTogglesTheToolbarAndItsButtonReturnsToTheKiosk() throws Exception {
		openDownloadedIssue();
		View content = reader.findViewById(android.R.id.content);
		View page = element(com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageView.class, "page");
		// The tap lands 5 px in from the page image's bottom-right corner, a spot with no button,
		// so it reaches the reader's toggle.
		tap(viewer(), shownSection().getLeft() + page.getWidth() - 5, shownSection().getTop() + page.getHeight() - 5);
		assertNotNull(Views.first(content, TPCustomHeader.class));
		assertNotNull(Views.first(content, TPPageNavigator.class));

		tap(viewer(), shownSection().getLeft() + page.getWidth() - 5, shownSection().getTop() + page.getHeight() - 5);
		settle();
		assertNull(Views.first(content, TPCustomHeader.class));
		assertNull(Views.first(content, TPPageNavigator.class));

		reader.showHideToolbar();
		settle();
		// (5, 5) is in the header button's own frame. Returning starts KioskActivity and finishes
		// the reader.
		tap(Views.first(content, TPCustomHeaderButton.class), 5, 5);
		assertEquals(KioskActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());
	}

	@Test
	public void theHeaderShowsAgainAfterHidingAndTheKnobTappedTwiceExtendsTheToolbarOnce() throws Exception {
		openDownloadedIssue();
		// A fresh header outside the reader's layout, used to check its show, hide, show sequence
		// on its own.
		TPCustomHeader header = new TPCustomHeader(reader);
		header.showHeader();
		settle();
		header.hideHeader();
		settle();
		header.showHeader();
		settle();
		assertEquals(56f, header.getTranslationY(), 0f);

		reader.showHideToolbar();
		settle();
		TPPageNavigator navigator = Views.first(reader.findViewById(android.R.id.content), TPPageNavigator.class);
		float normal = navigator.getTranslationY();
		// The knob is pressed twice in a row: the first press extends the navigator and the second
		// returns it to its normal translation.
		knob(navigator);
		settle();
		float extended = navigator.getTranslationY();
		assertTrue(navigator.isExtended());
		knob(navigator);
		settle();
		assertEquals(normal, navigator.getTranslationY(), 0f);

		knob(navigator);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Tasks run one at a time until the extend animation has passed the midpoint between the
		// normal and extended translations.
		while (navigator.getTranslationY() > (normal + extended) / 2) {
			looper.runOneTask();
		}
		// A second press at that point ends extended at the full value rather than going back.
		knob(navigator);
		settle();
		assertTrue(navigator.isExtended());
		assertEquals(extended, navigator.getTranslationY(), 0f);
	}

	private static void knob(TPPageNavigator navigator) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN, 5 px in from the right edge and 5 px from the top, so the knob acts on
		// the press.
		navigator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, navigator.getWidth() - 5, 5, 0));
	}

	@Test
	public void theTestBuildReturnsWhereTheUserCameFrom() throws Exception {
		RCustomGetter.appType = DataStore.AppType.TP_TEST;
		openDownloadedIssue();
		SceneManager.shared().returnToKiosk(reader);
		assertEquals(KioskActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		// Returning to the kiosk also sets the navigation type to QUIOSK.
		assertEquals(DataStore.Navigation.QUIOSK, DataStore.shared().getNavigationType());

		DataStore.shared().setNavigationType(DataStore.Navigation.EXPLORER);
		// With the navigation type set to EXPLORER, the exit notification starts the explorer
		// instead of the kiosk.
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
		// The recreated reader must come back to s2, not to the first section.
		assertEquals("s2", shownSectionID());
	}

	@Test
	public void aMissingIssueFolderEndsTheReader() {
		Intent intent = new Intent(app, TabletPlanetActivity.class).putExtra("publicationPath", "/nowhere");
		// A path with no issue folder makes the reader finish during setup.
		assertTrue(Robolectric.buildActivity(TabletPlanetActivity.class, intent).setup().get().isFinishing());
	}
}
