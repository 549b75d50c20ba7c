/*
 * Shows issues as covers in a scrolling grid, in one of two modes: the store, with the server's
 * issues, and the library, with DataStore's local ones. showStore starts an IssuesAsyncDownloader
 * on the server URL. The answer returns through parseIssues, the IssueLoadingDelegate callback,
 * which keeps the parsed app in DataStore. libraryMode is the shared switch: an answer that
 * arrives after the user moved to the library is stored but not drawn, and the
 * "kUpdateLibraryView" broadcast redraws only the library. onDestroy releases the receiver and any
 * running request.
 */
package com.welvovel.tpviewer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvovel.tpviewer.asyncTasks.IssueLoadingDelegate;
import com.welvovel.tpviewer.asyncTasks.IssuesAsyncDownloader;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublication;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.core.SceneManager;
import com.welvovel.tpviewer.customUI.KioskCoverGrid;
import com.welvovel.tpviewer.customUI.KioskCoverView;
import com.welvovel.tpviewer.store.StoreEnabledActivity;
import com.welvovel.tpviewer.xml.KioskServerResponse;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The kiosk: the store lists the backend's issues, the library the downloaded ones, each as a
 * cover in a grid.
 */
public class KioskActivity extends StoreEnabledActivity implements IssueLoadingDelegate {

	private KioskCoverGrid grid = null;
	private TextView message = null;
	/**
	 * True while the library is shown. Read by parseIssues, by the receiver and by each cover as
	 * it is built.
	 */
	private boolean libraryMode = false;
	/**
	 * The store request in flight, or null. It is kept so that a new request or onDestroy can
	 * cancel it.
	 */
	private IssuesAsyncDownloader task = null;

	private BroadcastReceiver libraryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (libraryMode) {
				showLibrary();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DataStore.shared().setNavigationType(DataStore.Navigation.QUIOSK);

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);

		LinearLayout buttons = new LinearLayout(this);
		Button store = new Button(this);
		store.setText("TIENDA");
		store.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStore();
			}
		});
		Button library = new Button(this);
		library.setText("BIBLIOTECA");
		library.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLibrary();
			}
		});
		buttons.addView(store);
		buttons.addView(library);
		content.addView(buttons);

		message = new TextView(this);
		message.setTextColor(0xFFFFFFFF);
		message.setTextSize(18f);
		message.setPadding(20, 20, 20, 20);
		content.addView(message);

		ScrollView scroll = new ScrollView(this);
		grid = new KioskCoverGrid(this);
		scroll.addView(grid);
		// A height of 0 with weight 1 gives the scroll view whatever space is left below the
		// buttons and the message.
		content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(content);

		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(libraryReceiver, new IntentFilter("kUpdateLibraryView"));

		// The store is the first view shown.
		showStore();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(libraryReceiver);
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	private void showMessage(String text) {
		message.setText(text);
		// A null text hides the message row, so it takes no space above the grid.
		message.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	private void showStore() {
		libraryMode = false;
		grid.removeAllViews();
		showMessage(null);
		// Cancelling the earlier request keeps two answers from adding covers to the same grid.
		if (task != null) {
			task.cancel(true);
		}
		task = new IssuesAsyncDownloader(this);
		// The domain comes from settings or DataStore's default. The user and pass parameters are
		// sent empty.
		task.execute(DataStore.shared().getServerURL() + "?command=getAppByDomain&params=" + DataStore.shared().getAppDomain() + "&user=&pass=");
	}

	private void showLibrary() {
		libraryMode = true;
		grid.removeAllViews();
		List<TabletPlanetPublication> publications = DataStore.shared().getLocalPublications();
		// The message appears only when there are no local issues. getStringResource supplies the
		// resource ID that getString resolves.
		showMessage(publications.isEmpty() ? getString(DataStore.shared().getStringResource("kEmptyLibraryErrorMessage")) : null);
		showCovers(publications);
	}

	@Override
	public void parseIssues(String result) {
		// Cleared first, so that showStore and onDestroy do not cancel a request that has already
		// ended.
		task = null;
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			KioskServerResponse response = new KioskServerResponse();
			reader.setContentHandler(response);
			reader.parse(new InputSource(new StringReader(result)));
			// A response without an app takes the same path as a parse error, so both show the
			// no-connection message.
			if (response.getApp() == null) {
				throw new Exception("no app in the response");
			}
			DataStore.shared().setApp(response.getApp());
			if (!libraryMode) {
				showCovers(Arrays.asList(response.getApp().getPublications()));
			}
		} catch (Exception e) {
			// In library mode a failed store answer shows nothing, because the grid holds local
			// issues.
			if (!libraryMode) {
				showMessage(getString(DataStore.shared().getStringResource("kNoConnectionErrorMessage")));
			}
		}
	}

	private void showCovers(List<TabletPlanetPublication> publications) {
		// The orientation is read once and picks the landscape or portrait cover URLs for every
		// cover in this pass.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		for (TabletPlanetPublication publication : publications) {
			KioskCoverView cover = new KioskCoverView(this);
			cover.setTitle(publication.getTitle());
			cover.setSubtitle(publication.getSubtitle());
			cover.setCoverUrl(publication.getCoverURL(landscape));
			cover.setCoverURLRetina(publication.getRetinaCoverURL(landscape));
			cover.setLibraryMode(libraryMode);
			cover.setPublicationID(publication.getId());
			grid.addView(cover);
		}
	}

	/**
	 * Takes the issue ID as a string and lets SceneManager open the reader for it.
	 */
	public void goToWidget(String id) {
		SceneManager.shared().goToWidgetWithID(this, id);
	}
}
