/*
 * Tests the web-page kiosk. The app starts through the splash screen with TP_ENTERPRISE, and the
 * kiosk activity loads an asset page in a WebView. The tests call the JavaScript interface
 * registered as `TPEngine` directly, as that page would. Synchronous actions return a JSON string.
 * Asynchronous ones return an acceptance JSON and later deliver the result by evaluating the
 * callback script with `%@` filled in. `decode` unpacks that payload from the last evaluated
 * script.
 */
package com.welvovel.tpviewer.enterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tabletplanet.widgetviewer.TabletPlanetActivity;
import com.welvovel.testsupport.AppTestCase;
import com.welvovel.testsupport.Views;
import com.welvovel.tpviewer.activities.SplashActivity;
import com.welvovel.tpviewer.core.DataStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class EnterpriseKioskTest extends AppTestCase {

	private EnterpriseKioskActivity kiosk;
	private ShadowWebView page;
	private JSInterface bridge;

	/** The app from its launcher with TP_ENTERPRISE, and the bridge its page talks to. */
	private void startEnterpriseKiosk() throws Exception {
		RCustomGetter.appType = DataStore.AppType.TP_ENTERPRISE;
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_MS));
		Intent next = shadowOf(splash).getNextStartedActivity();
		kiosk = Robolectric.buildActivity(EnterpriseKioskActivity.class, next).setup().get();
		page = shadowOf(Views.first(kiosk.findViewById(android.R.id.content), WebView.class));
		assertEquals("file:///android_asset/kiosk.html", page.getLastLoadedUrl());
		bridge = (JSInterface) page.getJavascriptInterface("TPEngine");
	}

	private JSONObject sync(String action, String args) throws Exception {
		return new JSONObject(bridge.doSync(action, args));
	}

	/** Calls an asynchronous action and waits for the answer the page gets through its callback. */
	private JSONObject async(String action, String args) throws Exception {
		// For "getmagazines" this gives `TPKiosk.ongetmagazines('%@')`.
		String callback = "TPKiosk.on" + action + "('%@')";
		// Kept so the wait below ends only when a new script has been evaluated.
		String before = page.getLastEvaluatedJavascript();
		// Splices the callback in before the closing brace: "{}" becomes
		// `{"TPEngineCallBack":"..."}`, and `{"magazine":"2"}` gets it after a comma. `replace`
		// changes every "}", so args must be a flat object with one closing brace.
		JSONObject accepted = new JSONObject(bridge.doAsync(action, args.replace("}", (args.equals("{}") ? "" : ",") + "\"TPEngineCallBack\":\"" + callback + "\"}")));
		assertEquals("ok", accepted.getString("status"));
		waitFor(() -> page.getLastEvaluatedJavascript() != null && !page.getLastEvaluatedJavascript().equals(before));
		return decode(page.getLastEvaluatedJavascript());
	}

	private static JSONObject decode(String script) throws Exception {
		// The payload lies between the first "('" and the last "')". It is Base64 of UTF-8 JSON.
		String base64 = script.substring(script.indexOf("('") + 2, script.lastIndexOf("')"));
		return new JSONObject(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
	}

	@Test
	public void listsTheServerIssuesAndRefusesASecondListingWhileOneIsPending() throws Exception {
		startEnterpriseKiosk();
		assertEquals(DataStore.Navigation.QUIOSK, DataStore.shared().getNavigationType());
		// Two listings without waiting; the second is refused during `doAsync` itself, since its
		// callback is already the last script on the next line.
		bridge.doAsync("getserverissues", "{\"TPEngineCallBack\":\"first('%@')\"}");
		bridge.doAsync("getserverissues", "{\"TPEngineCallBack\":\"second('%@')\"}");
		assertTrue(page.getLastEvaluatedJavascript().startsWith("second("));
		JSONObject busy = decode(page.getLastEvaluatedJavascript());
		assertEquals(2, busy.getJSONObject("error").getInt("errNumber"));
		assertEquals("engine is busy", busy.getJSONObject("error").getString("localizedDescription"));

		// The first request's answer arrives later, through its own callback.
		waitFor(() -> page.getLastEvaluatedJavascript().startsWith("first("));
		JSONObject issues = decode(page.getLastEvaluatedJavascript());
		assertEquals("ok", issues.getString("status"));
		assertEquals(2, issues.getJSONArray("publications").length());
		assertEquals("Spring issue", issues.getJSONArray("publications").getJSONObject(0).getString("title"));

		// The magazine filter "2" narrows the listing to one issue.
		JSONObject specials = async("getserverissues", "{\"magazine\":\"2\"}");
		assertEquals(1, specials.getJSONArray("publications").length());
		assertEquals("Summer special", specials.getJSONArray("publications").getJSONObject(0).getString("title"));
	}

	@Test
	public void listsTheMagazines() throws Exception {
		startEnterpriseKiosk();
		JSONObject magazines = async("getmagazines", "{}");
		assertEquals("ok", magazines.getString("status"));
		assertEquals("Monthly", magazines.getJSONArray("magazines").getJSONObject(0).getString("name"));
		assertEquals(1, magazines.getJSONArray("magazines").getJSONObject(1).getInt("downloads"));
	}

	@Test
	public void downloadsReadsAndDeletesAnIssue() throws Exception {
		startEnterpriseKiosk();
		// Before any issue is downloaded, the local listing answers error 15.
		assertEquals(15, async("getlocalissues", "{}").getJSONObject("error").getInt("errNumber"));
		// Loads the server list first, so `downloadissue` knows id 101.
		async("getserverissues", "{}");

		assertEquals("ok", sync("downloadissue", "{\"id\":\"101\"}").getString("status"));
		// Flags come back as the strings "1" and "0", so the wait compares text.
		waitFor(() -> sync("getissue", "{\"id\":\"101\"}").getJSONObject("issue").getString("jsbDownloaded").equals("1"));
		JSONObject local = async("getlocalissues", "{}");
		assertEquals(1, local.getJSONArray("publications").length());
		assertTrue(local.getJSONArray("publications").getJSONObject(0).getBoolean("local"));
		assertEquals(3, sync("downloadissue", "{\"id\":\"101\"}").getJSONObject("error").getInt("errNumber"));

		assertEquals("ok", sync("readissue", "{\"id\":\"101\"}").getString("status"));
		Intent reader = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(TabletPlanetActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("101", reader.getStringExtra("publicationID"));

		// The action answers ok at once; the files are only removed after the dialog's OK and a
		// looper idle.
		assertEquals("ok", sync("deleteissue", "{\"id\":\"101\"}").getString("status"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to delete this issue?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(DataStore.shared().getDirForPublicationWithID(101)).exists());
		assertEquals("0", sync("getissue", "{\"id\":\"101\"}").getJSONObject("issue").getString("jsbDownloaded"));
		// Once deleted, the id is no longer found, and a second delete gives 12.
		assertEquals(12, sync("deleteissue", "{\"id\":\"101\"}").getJSONObject("error").getInt("errNumber"));
	}

	@Test
	public void pausesARunningDownload() throws Exception {
		startEnterpriseKiosk();
		async("getserverissues", "{}");
		assertEquals("ok", sync("downloadissue", "{\"id\":\"102\"}").getString("status"));
		// Paused right after starting, so `getissue` shows paused "1" and downloading "0".
		assertEquals("ok", sync("pausedownload", "{\"id\":\"102\"}").getString("status"));
		JSONObject issue = sync("getissue", "{\"id\":\"102\"}").getJSONObject("issue");
		assertEquals("1", issue.getString("paused"));
		assertEquals("0", issue.getString("downloading"));
	}

	@Test
	public void cachesAnImageAndAnswersItsLocalPath() throws Exception {
		startEnterpriseKiosk();
		JSONObject cached = async("cacheimage", "{\"id\":\"101\",\"url\":\"" + backend.getServerURL() + "issues/101/cover.png\",\"retina\":\"true\"}");
		assertEquals("101", cached.getString("id"));
		File image = new File(cached.getString("localPath"));
		assertTrue(image.isFile());
		assertTrue(image.length() > 0);

		// an image cut short on the way is fetched again next time, not taken from the cache
		byte[] cover = Files.readAllBytes(new File("stubs/backend/evoque/issues/101/cover.png").toPath());
		// The id and URL are reused, so the second call below must fetch again instead of reusing
		// the first, short file. The full file matches the stub's byte count.
		String args = "{\"id\":\"7\",\"url\":\"" + serveCutShortOnce(cover) + "cover\",\"retina\":\"false\"}";
		assertEquals(1, async("cacheimage", args).getJSONObject("error").getInt("errNumber"));
		assertEquals(cover.length, new File(async("cacheimage", args).getString("localPath")).length());

		// The backend has no cover for issue 9, which gives the same error 1 as the short read.
		JSONObject missing = async("cacheimage", "{\"id\":\"9\",\"url\":\"" + backend.getServerURL() + "issues/9/cover.png\",\"retina\":\"false\"}");
		assertEquals(1, missing.getJSONObject("error").getInt("errNumber"));
	}

	@Test
	public void showsAnAlertAndAnswersErrorsForUnknownActionsAndMissingIds() throws Exception {
		startEnterpriseKiosk();
		assertEquals("ok", sync("showalert", "{\"title\":\"Hello\",\"message\":\"From the page\"}").getString("status"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(alert).getTitle().toString());
		assertEquals("From the page", shadowOf(alert).getMessage().toString());

		// An unknown action answers -1 both ways; the asynchronous call returns the error directly
		// instead of "ok".
		assertEquals(-1, sync("fly", "{}").getJSONObject("error").getInt("errNumber"));
		assertEquals(-1, new JSONObject(bridge.doAsync("fly", "{}")).getJSONObject("error").getInt("errNumber"));
		// A missing id gives 4, while an id the app does not list gives 12.
		assertEquals(4, sync("getissue", "{}").getJSONObject("error").getInt("errNumber"));
		assertEquals(4, sync("downloadissue", "{}").getJSONObject("error").getInt("errNumber"));
		assertEquals(12, sync("getissue", "{\"id\":\"999\"}").getJSONObject("error").getInt("errNumber"));
	}
}
