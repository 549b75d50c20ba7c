package com.welvovel.tpviewer.enterprise;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublication;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.core.SceneManager;
import com.welvovel.tpviewer.store.StoreEnabledActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The enterprise kiosk: the app's kiosk page in a WebView, driven through JSInterface. The
 * interface calls in on the JavaScript bridge's thread, so the UI work here is handed to the UI
 * thread.
 */
public class EnterpriseKioskActivity extends StoreEnabledActivity {

	public static final String KIOSK_PAGE = "file:///android_asset/kiosk.html";
	public static final String ENGINE_NAME = "TPEngine";

	private WebView webView = null;
	private final ExecutorService queue = Executors.newFixedThreadPool(2);

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DataStore.shared().setNavigationType(DataStore.Navigation.QUIOSK);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JSInterface(this), ENGINE_NAME);
		webView.loadUrl(KIOSK_PAGE);
		setContentView(webView);
	}

	@Override
	public void onDestroy() {
		queue.shutdownNow();
		super.onDestroy();
	}

	public void performJavaScript(final String script) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, null);
			}
		});
	}

	public int getWebviewWidth() {
		return webView.getWidth();
	}

	public int getWebviewHeight() {
		return webView.getHeight();
	}

	public void showAlert(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(EnterpriseKioskActivity.this)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(RCustomGetter.getButtonOKTitle(), null)
					.show();
			}
		});
	}

	/**
	 * Asks with that message; OK cancels the download or deletes the issue.
	 */
	public void showDeleteAlert(final TabletPlanetPublication publication, final int stringResId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(EnterpriseKioskActivity.this)
					.setTitle(RCustomGetter.getTitleForWarningMessage())
					.setMessage(stringResId)
					.setPositiveButton(RCustomGetter.getButtonOKTitle(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DataStore.shared().cancelDownloadingForPublication(publication);
						}
					})
					.setNegativeButton(RCustomGetter.getButtonCancelTitle(), null)
					.show();
			}
		});
	}

	public void goToWidget(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SceneManager.shared().goToWidgetWithID(EnterpriseKioskActivity.this, id);
			}
		});
	}

	public ExecutorService getQueue() {
		return queue;
	}
}
