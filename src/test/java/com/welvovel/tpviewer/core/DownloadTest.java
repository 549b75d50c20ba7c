/*
 * Tests DataStore's download flow against the stub backend. They check the codes returned by
 * `downloadPublicationWithID`, the files written under an issue's folder, and the status
 * broadcasts. They also check pausing and resuming, cancelling, and reloading saved issues when
 * the documents folder is set again. A last test covers the fallback to internal storage.
 */
package com.welvovel.tpviewer.core;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import com.welvovel.testsupport.AppTestCase;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublication;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class DownloadTest extends AppTestCase {

	/**
	 * Taken when the test object is built; the tests later reset the app and documents folder
	 * through this same reference.
	 */
	private final DataStore store = DataStore.shared();

	/**
	 * Asserts that the download was accepted, then waits until the issue reports it is downloaded.
	 */
	private TabletPlanetPublication downloadWhole(final int id) throws Exception {
		assertEquals(0, store.downloadPublicationWithID(id));
		final TabletPlanetPublication issue = store.getPublication(id);
		waitFor(() -> issue.isDownloaded());
		return issue;
	}

	@Test
	public void downloadsAnIssueWholeWithItsProgress() throws Exception {
		loadServerApp();
		List<String> progress = listen("kIssueDownloadingStatusChange");

		assertEquals(0, store.downloadPublicationWithID(101));
		// A second start for the same id, while the first is running, must not start another
		// download.
		assertEquals("a running download answers -10", -10, store.downloadPublicationWithID(101));
		final TabletPlanetPublication issue = store.getPublication(101);
		waitFor(() -> issue.isDownloaded());

		File dir = issueDir(101);
		assertTrue(new File(dir, "publication.xml").isFile());
		assertTrue(new File(dir, "data.d").isFile());
		assertTrue(new File(dir, "sections/s1/layout_portrait.xml").isFile());
		assertTrue(new File(dir, "sections/s2/page.png").isFile());
		assertEquals(1f, issue.getProgress(), 0f);
		// Each status broadcast carries the issue id, and a whole download sends at least three of
		// them.
		assertTrue(progress.size() >= 3);
		assertTrue(progress.stream().allMatch("101"::equals));
		assertSame(issue, store.getLocalPublication(101));
		// 3 is the answer once the issue is fully downloaded, as opposed to 0 when a download is
		// accepted.
		assertEquals(3, store.downloadPublicationWithID(101));
	}

	@Test
	public void anUnknownIssueAnswers12AndTheBackendsErrorDropsTheIssue() throws Exception {
		// Before `loadServerApp` the store has no issue list, so even a real id gives 12, the same
		// code as the unknown id 999.
		assertEquals(12, store.downloadPublicationWithID(101));
		loadServerApp();
		assertEquals(12, store.downloadPublicationWithID(999));

		// the issue exists in the app but its XML answers <error>
		final TabletPlanetPublication issue = store.getPublication(101);
		// Reusing the issue under id 998 makes the app know it while the backend does not. The
		// start is accepted, but the download then stops without leaving a local copy or a folder.
		issue.setId(998);
		store.getApp().addPublication(issue);
		assertEquals(0, store.downloadPublicationWithID(998));
		waitFor(() -> !issue.isDownloading());
		assertNull(store.getLocalPublication(998));
		assertFalse(issueDir(998).exists());
	}

	@Test
	public void aPausedDownloadGoesOnWhenAskedAgain() throws Exception {
		loadServerApp();
		assertEquals(0, store.downloadPublicationWithID(102));
		TabletPlanetPublication issue = store.getPublication(102);
		// Paused right after it starts, the issue is neither downloading nor downloaded, yet it
		// stays the local publication.
		store.pauseDownloadingForPublication(issue);
		assertTrue(issue.isPaused());
		assertFalse(issue.isDownloading());
		assertFalse(issue.isDownloaded());
		assertSame(issue, store.getLocalPublication(102));

		downloadWhole(102);
		assertTrue(new File(issueDir(102), "sections/s2/layout_landscape.xml").isFile());
	}

	@Test
	public void cancellingRemovesTheFilesAndTheLocalCopy() throws Exception {
		loadServerApp();
		TabletPlanetPublication issue = downloadWhole(101);
		List<String> changes = listen("kIssueDownloadingStatusChange");

		// The folder and the local entry are removed before this call returns, while the status
		// broadcast comes later.
		store.cancelDownloadingForPublication(101);
		assertFalse(issueDir(101).exists());
		assertNull(store.getLocalPublication(101));
		// With no local issues left, the JSON listing is null rather than an empty array.
		assertNull(store.getLocalPublicationsAsJSON());
		assertFalse(issue.isDownloaded());
		assertEquals(0, issue.getAmountDownloaded());
		waitFor(() -> changes.contains("101"));

		// and it can be downloaded again
		downloadWhole(101);
	}

	@Test
	public void aSavedIssueIsFoundWhenTheAppStartsAgain() throws Exception {
		loadServerApp();
		downloadWhole(101);

		// a new start on the same documents folder, before the backend answers
		store.setApp(null);
		store.setDocDir(store.getDocDir());
		TabletPlanetPublication saved = store.getPublication(101);
		assertNotNull(saved);
		assertTrue(saved.isDownloaded());
		assertEquals("Spring issue", saved.getTitle());
		assertEquals(1, store.getLocalPublicationsAsJSON().getJSONArray("publications").length());
		assertEquals(3, store.downloadPublicationWithID(101));
	}

	@Test
	public void aDownloadCutShortByTheEndOfTheAppIsPausedOnTheNextStart() throws Exception {
		loadServerApp();
		TabletPlanetPublication issue = downloadWhole(102);
		// Saving the issue as still downloading mimics an app that ended during the download. The
		// reload must turn that into paused, and a new start must finish it.
		issue.setDownloading(true);
		store.writeSecuredPublicationToPath(issue, issueDir(102) + "/data.d");

		store.setDocDir(store.getDocDir());
		TabletPlanetPublication saved = store.getLocalPublication(102);
		assertTrue(saved.isPaused());
		assertFalse(saved.isDownloading());
		assertEquals(0, store.downloadPublicationWithID(102));
		waitFor(() -> saved.isDownloaded());
	}

	@Test
	public void withoutExternalStorageTheAppStartsAndKeepsItsIssuesInternally() throws Exception {
		// With external storage unknown, running `onCreate` again makes the store fall back to the
		// app's internal files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		((Application) app).onCreate();
		assertEquals(app.getFilesDir().getAbsolutePath(), store.getDocDir());
		loadServerApp();
		downloadWhole(101);
		assertTrue(new File(app.getFilesDir(), "101/publication.xml").isFile());
	}
}
