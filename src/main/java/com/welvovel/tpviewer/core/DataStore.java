package com.welvovel.tpviewer.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tpviewer.asyncTasks.PublicationAsyncDownloader;
import com.welvovel.tpviewer.baseObjects.GooglePlayPurchaseReceipt;
import com.welvovel.tpviewer.baseObjects.TabletPlanetApp;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublication;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublicationResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's store: folders, settings, the server's app, the downloaded issues and their
 * downloads, and the subscriptions state.
 */
public class DataStore {

	public enum AppType {TP_QUIOSK, TP_EXPLORER, TP_ENTERPRISE, TP_TEST}

	public enum Navigation {NONE, QUIOSK, EXPLORER}

	// Ajustes: nombre del fichero y claves
	public static final String SETTINGS = "settings";
	public static final String SERVER_URL_KEY = "serverURL";
	public static final String APP_DOMAIN_KEY = "appDomain";
	public static final String LOG_KEY = "log";
	private static final String DEFAULT_SERVER_URL = "https://content.example:8181/ViewerBE/";
	private static final String DEFAULT_APP_DOMAIN = "evoque";

	private static final String PUBLICATION_FILE = "data.d";

	private static DataStore shared;

	public boolean retina = false;
	public float verticalScrollMark = 0f;
	public String selectedSectionID = null;
	public Typeface miriadBold = null;
	public Typeface miriadRegular = null;

	private Context appContext = null;
	private String cacheDir = null;
	private String docDir = null;
	private Navigation navigationType = Navigation.NONE;

	private TabletPlanetApp app = null;
	private LinkedHashMap<Integer, TabletPlanetPublication> localPublications = new LinkedHashMap<Integer, TabletPlanetPublication>();
	private HashMap<Integer, PublicationAsyncDownloader> downloaders = new HashMap<Integer, PublicationAsyncDownloader>();

	private ArrayList<TabletPlanetPublicationResource> subscriptions = null;
	private ArrayList<GooglePlayPurchaseReceipt> receipts = new ArrayList<GooglePlayPurchaseReceipt>();
	private String purchasingKey = null;

	private DataStore() {
	}

	public static synchronized DataStore shared() {
		if (shared == null) {
			shared = new DataStore();
		}
		return shared;
	}

	//***************************************************************
	///	Contexto y pantalla
	//***************************************************************

	public Context getAppContext() {
		return appContext;
	}

	public void setAppContext(Context context) {
		appContext = context;
		retina = getDensityDpi() >= 320;
		miriadBold = Typeface.create("sans-serif", Typeface.BOLD);
		miriadRegular = Typeface.create("sans-serif", Typeface.NORMAL);
	}

	public int getDensityDpi() {
		return appContext.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * The reader's zoom that fits a section of the layouts' size (768 x 1024, or 1024 x 768 in
	 * landscape) to the screen.
	 */
	public float getScaleForReader() {
		DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		return Math.min(shortSide / 768f, longSide / 1024f);
	}

	/**
	 * The R.string id of that name, 0 when there is none.
	 */
	public int getStringResource(String name) {
		return appContext.getResources().getIdentifier(name, "string", appContext.getPackageName());
	}

	public Navigation getNavigationType() {
		return navigationType;
	}

	public void setNavigationType(Navigation navigationType) {
		this.navigationType = navigationType;
	}

	public void postNotification(String name, String message) {
		Intent intent = new Intent(name);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	//***************************************************************
	///	Ajustes
	//***************************************************************

	private SharedPreferences getSettings() {
		return appContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	}

	public String getServerURL() {
		return getSettings().getString(SERVER_URL_KEY, DEFAULT_SERVER_URL);
	}

	public String getAppDomain() {
		return getSettings().getString(APP_DOMAIN_KEY, DEFAULT_APP_DOMAIN);
	}

	public boolean logEnabled() {
		return appContext != null && getSettings().getBoolean(LOG_KEY, false);
	}

	//***************************************************************
	///	Carpetas
	//***************************************************************

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	public String getCacheDir() throws Exception {
		return cacheDir;
	}

	/**
	 * Sets the documents folder and loads the issues saved there, so downloads survive a restart.
	 */
	public synchronized void setDocDir(String docDir) {
		this.docDir = docDir;
		localPublications.clear();
		downloaders.clear();
		File[] dirs = new File(docDir).listFiles();
		if (dirs == null) {
			return;
		}
		for (File dir : dirs) {
			File saved = new File(dir, PUBLICATION_FILE);
			if (!saved.isFile()) {
				continue;
			}
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved));
				try {
					TabletPlanetPublication publication = (TabletPlanetPublication) in.readObject();
					// A download cut short by the end of the app goes on when asked again.
					if (publication.isDownloading() || publication.isStartingDownload()) {
						publication.setDownloading(false);
						publication.setStartingDownload(false);
						publication.setPaused(true);
					}
					localPublications.put(publication.getId(), publication);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getDocDir() {
		return docDir;
	}

	public String getDownloadsTempDir() throws Exception {
		File dir = new File(cacheDir, "downloads");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public String getDirForPublicationWithID(int id) {
		return new File(docDir, Integer.toString(id)).getAbsolutePath();
	}

	public String getDirForPublication(TabletPlanetPublication publication) throws Exception {
		File dir = new File(getDirForPublicationWithID(publication.getId()));
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public void deleteDirectory(File dir) throws Exception {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		dir.delete();
	}

	//***************************************************************
	///	Publicaciones
	//***************************************************************

	public void setApp(TabletPlanetApp app) throws Exception {
		this.app = app;
	}

	public TabletPlanetApp getApp() throws Exception {
		return app;
	}

	/**
	 * The local copy where there is one, else the server's.
	 */
	public synchronized TabletPlanetPublication getPublication(int id) {
		TabletPlanetPublication publication = localPublications.get(id);
		if (publication == null && app != null) {
			publication = app.getPublicationWithID(id);
		}
		return publication;
	}

	public synchronized TabletPlanetPublication getLocalPublication(int id) throws Exception {
		return localPublications.get(id);
	}

	public synchronized ArrayList<TabletPlanetPublication> getLocalPublications() {
		return new ArrayList<TabletPlanetPublication>(localPublications.values());
	}

	/**
	 * {"publications": [...]} with each local issue, or null when there is none.
	 */
	public synchronized JSONObject getLocalPublicationsAsJSON() throws Exception {
		if (localPublications.isEmpty()) {
			return null;
		}
		JSONArray list = new JSONArray();
		for (TabletPlanetPublication publication : getLocalPublications()) {
			list.put(publication.toJSON().put("local", true));
		}
		return new JSONObject().put("publications", list);
	}

	/**
	 * {"publications": [...]} with each issue of the server's app, in its current state.
	 */
	public synchronized JSONObject getServerPublicationsAsJSON() throws Exception {
		JSONArray list = new JSONArray();
		for (TabletPlanetPublication publication : app.getPublications()) {
			list.put(getPublication(publication.getId()).toJSON());
		}
		return new JSONObject().put("publications", list);
	}

	public synchronized void writeSecuredPublicationToPath(TabletPlanetPublication publication, String path) throws Exception {
		// A cancelled issue is not saved again by a download that is still ending.
		if (localPublications.get(publication.getId()) != publication) {
			return;
		}
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
		try {
			out.writeObject(publication);
		} finally {
			out.close();
		}
	}

	//***************************************************************
	///	Descargas
	//***************************************************************

	/**
	 * 0 when the download starts (or goes on after a pause), -10 while it runs, 3 when the issue
	 * is downloaded, 12 when there is no issue with that id.
	 */
	public synchronized int downloadPublicationWithID(int id) {
		TabletPlanetPublication publication = getPublication(id);
		if (publication == null) {
			return 12;
		}
		if (publication.isDownloading() || publication.isStartingDownload()) {
			return -10;
		}
		if (publication.isDownloaded()) {
			return 3;
		}
		if (publication.getDownloads() == null) {
			publication.setStartingDownload(true);
		}
		localPublications.put(id, publication);
		PublicationAsyncDownloader downloader = new PublicationAsyncDownloader(publication);
		downloaders.put(id, downloader);
		downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, publication.getMainXMLPath());
		postNotification("kIssueDownloadingStatusChange", String.valueOf(id));
		return 0;
	}

	private void stopDownloader(int id) {
		PublicationAsyncDownloader downloader = downloaders.remove(id);
		if (downloader != null) {
			downloader.cancel(true);
		}
	}

	/**
	 * Stops the download and keeps what is done, so a later download goes on from there.
	 */
	public synchronized void pauseDownloadingForPublication(TabletPlanetPublication publication) throws Exception {
		if (publication == null || !publication.isDownloading()) {
			return;
		}
		stopDownloader(publication.getId());
		publication.setDownloading(false);
		publication.setStartingDownload(false);
		publication.setPaused(true);
		if (publication.getDownloads() != null) {
			writeSecuredPublicationToPath(publication, getDirForPublication(publication) + "/" + PUBLICATION_FILE);
		}
		postNotification("kIssueDownloadingStatusChange", String.valueOf(publication.getId()));
	}

	public void cancelDownloadingForPublication(int id) {
		TabletPlanetPublication publication = getPublication(id);
		if (publication != null) {
			cancelDownloadingForPublication(publication);
		}
	}

	/**
	 * Stops the download and removes the files and its local copy.
	 */
	public synchronized void cancelDownloadingForPublication(TabletPlanetPublication publication) {
		int id = publication.getId();
		stopDownloader(id);
		localPublications.remove(id);
		publication.setDownloading(false);
		publication.setStartingDownload(false);
		publication.setPaused(false);
		publication.setDownloads(null);
		publication.setAmountDownloaded(0);
		try {
			deleteDirectory(new File(getDirForPublicationWithID(id)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		postNotification("kIssueDownloadingStatusChange", String.valueOf(id));
	}

	/**
	 * Called when a download ends: "OK" when every section is on disk, null when it failed. A
	 * failure keeps the sections done as a paused download, or drops the issue when none is.
	 */
	public synchronized void finishDownloadPublication(String result, TabletPlanetPublication publication) {
		int id = publication.getId();
		if (downloaders.get(id) != null && downloaders.get(id).getPublication() == publication) {
			downloaders.remove(id);
		}
		publication.setDownloading(false);
		publication.setStartingDownload(false);
		if (result == null && publication.getDownloads() == null) {
			cancelDownloadingForPublication(publication);
			return;
		}
		publication.setPaused(result == null);
		try {
			writeSecuredPublicationToPath(publication, getDirForPublication(publication) + "/" + PUBLICATION_FILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		postNotification("kIssueDownloadingStatusChange", String.valueOf(id));
		postNotification("kUpdateLibraryView", String.valueOf(id));
	}

	//***************************************************************
	///	Tienda
	//***************************************************************

	public boolean getInAppSubscriptionsEnabled() {
		return RCustomGetter.billing;
	}

	public ArrayList<TabletPlanetPublicationResource> getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(ArrayList<TabletPlanetPublicationResource> subscriptions) {
		this.subscriptions = subscriptions;
	}

	public String getPurchasingKey() {
		return purchasingKey;
	}

	public void setPurchasingKey(String purchasingKey) {
		this.purchasingKey = purchasingKey;
	}

	public synchronized void resetReceipts() {
		receipts.clear();
	}

	/**
	 * Keeps a receipt whose developer payload is the purchasing key, or any while restoring; warns
	 * of a foreign payload or of one already kept.
	 */
	public synchronized void checkAndStoreReceipt(GooglePlayPurchaseReceipt receipt, boolean restoring) {
		String payload = receipt.getDeveloperPayload();
		if (!restoring && (payload == null || !payload.equals(purchasingKey))) {
			postNotification("K_SHOW_DIALOG_KEY", "kStoredPayloadMismach");
			return;
		}
		for (GooglePlayPurchaseReceipt stored : receipts) {
			if (stored.getProductID().equals(receipt.getProductID()) && payload != null && payload.equals(stored.getDeveloperPayload())) {
				postNotification("K_SHOW_DIALOG_KEY", "kDoublePayloadStored");
				return;
			}
		}
		receipts.add(receipt);
	}

	/**
	 * True when a kept receipt is for one of the subscriptions.
	 */
	public synchronized boolean checkActiveSubscription() throws Exception {
		if (subscriptions == null) {
			return false;
		}
		for (GooglePlayPurchaseReceipt receipt : receipts) {
			for (TabletPlanetPublicationResource subscription : subscriptions) {
				if (receipt.getProductID().equals(subscription.getUrl())) {
					return true;
				}
			}
		}
		return false;
	}
}
