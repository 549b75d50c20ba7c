/*
 * Launches the app in Robolectric against the backend that AppTestCase starts, following the
 * manifest's launcher activity to the screen it opens next. For the WebView kiosk it calls the
 * JavaScript bridge directly and decodes the answer. For native screens it waits for covers, a
 * filled list or visible text. It then prints titles and texts and draws the window into a PNG.
 */
package com.welvovel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.testsupport.AppTestCase;
import com.welvovel.testsupport.Views;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.customUI.KioskCoverView;
import com.welvovel.tpviewer.enterprise.EnterpriseKioskActivity;
import com.welvovel.tpviewer.enterprise.JSInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app (README): the backend stand-in on 127.0.0.1, the launcher activity from the
 * manifest, then the start screen of -Dapp.type until it has its data; prints what it shows and
 * writes target/screen-<type>.png. Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		// valueOf throws IllegalArgumentException for a name that is not an AppType constant.
		RCustomGetter.appType = DataStore.AppType.valueOf(System.getProperty("app.type", "TP_QUIOSK"));
		if (RCustomGetter.appType == DataStore.AppType.TP_EXPLORER) {
			// explorerFolder downloads issue 101 and copies it into the documents directory as a
			// folder, so the explorer has something to list when it starts.
			explorerFolder(101, "Spring issue");
		}

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs the launcher through create, start, resume and becoming visible.
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		// Two seconds of main-looper time let the splash's delayed work run; the activity it
		// starts is only recorded by the shadow, not launched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The recorded intent is built into an activity of the class it names, receiving that same
		// intent.
		final Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("App type " + RCustomGetter.appType + ": " + screen.getClass().getSimpleName());

		final View content = screen.findViewById(android.R.id.content);
		if (screen instanceof EnterpriseKioskActivity) {
			// Robolectric's WebView runs no script: ask the bridge as the page does, and print its answer
			final ShadowWebView page = shadowOf(Views.first(content, WebView.class));
			System.out.println("Page: " + page.getLastLoadedUrl());
			((JSInterface) page.getJavascriptInterface(EnterpriseKioskActivity.ENGINE_NAME))
				.doAsync("getserverissues", "{\"TPEngineCallBack\":\"TPKiosk.onIssues('%@')\"}");
			// The bridge answers by evaluating its callback script, so the first evaluated script
			// marks the answer; waitFor idles the main looper for up to ten seconds.
			waitFor(() -> page.getLastEvaluatedJavascript() != null);
			// The greedy regex keeps the text between the last (' and the following '), e.g.
			// TPKiosk.onIssues('abc') gives abc.
			String base64 = page.getLastEvaluatedJavascript().replaceAll(".*\\('(.*)'\\).*", "$1");
			// The argument is Base64 of UTF-8 JSON whose publications array holds one object per
			// issue, each with a title and a subtitle.
			JSONArray issues = new JSONObject(new String(Base64.decodeBase64(base64), "UTF-8")).getJSONArray("publications");
			for (int i = 0; i < issues.length(); i++) {
				System.out.println("Issue: " + issues.getJSONObject(i).getString("title") + " / " + issues.getJSONObject(i).getString("subtitle"));
			}
		} else {
			// Any of three signs ends the wait: a cover view, a ListView with at least one row, or
			// shown text that is not a button.
			waitFor(() -> !Views.all(content, KioskCoverView.class).isEmpty() || Views.first(content, ListView.class) != null && Views.first(content, ListView.class).getChildCount() > 0 || shownText(content));
			for (KioskCoverView cover : Views.all(content, KioskCoverView.class)) {
				// A cover counts as ready once its private bitmap field has been set.
				waitFor(() -> ReflectionHelpers.getField(cover, "bitmap") != null);
			}
		}
		// Runs whatever the loads queued, so the views printed below are in their final state.
		shadowOf(Looper.getMainLooper()).idle();

		for (KioskCoverView cover : Views.all(content, KioskCoverView.class)) {
			// The download button is found inside each cover by its view tag, and its label is
			// printed next to the title.
			System.out.println("Cover: " + cover.getTitle() + " / " + cover.getSubtitle() + " [" + ((TextView) cover.findViewWithTag("kButtonDownloadTag")).getText() + "]");
		}
		for (TextView text : Views.all(content, TextView.class)) {
			// Only the direct parent is checked, so text sitting straight inside a cover is
			// skipped because it was printed with that cover.
			if (text.isShown() && text.getText().length() > 0 && !(text.getParent() instanceof KioskCoverView)) {
				System.out.println("Text: " + text.getText());
			}
		}

		View root = screen.getWindow().getDecorView();
		// The decor view's full size is used; createBitmap throws if either dimension is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, so the file lands under target in the working directory, one file per
		// app type.
		File png = new File("target/screen-" + RCustomGetter.appType + ".png");
		FileOutputStream out = new FileOutputStream(png);
		// Quality 100 has no effect on PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static boolean shownText(View content) {
		for (TextView text : Views.all(content, TextView.class)) {
			// Buttons don't count, so a screen that shows only buttons keeps the wait going.
			if (text.isShown() && text.getText().length() > 0 && !(text instanceof android.widget.Button)) {
				return true;
			}
		}
		return false;
	}
}
