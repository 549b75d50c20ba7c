package com.welvovel.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.xml.KioskServerResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import standin.backend.BackendServer;

/**
 * Runs each test in the app as Robolectric starts it from the manifest, with the backend stand-in
 * on 127.0.0.1 and the server setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected BackendServer backend;
	protected Context app;

	@Before
	public void startBackend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the broadcast manager and the store are process singletons: start each test afresh
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		DataStore.shared().setNavigationType(DataStore.Navigation.NONE);
		DataStore.shared().setApp(null);
		DataStore.shared().setSubscriptions(null);
		DataStore.shared().setPurchasingKey(null);
		DataStore.shared().resetReceipts();
		RCustomGetter.appType = DataStore.AppType.TP_QUIOSK;
		RCustomGetter.billing = false;
		RCustomGetter.verbose = false;

		backend = new BackendServer(new File("stubs/backend"));
		backend.start();
		app.getSharedPreferences(DataStore.SETTINGS, Context.MODE_PRIVATE).edit()
			.putString(DataStore.SERVER_URL_KEY, backend.getServerURL())
			.putString(DataStore.APP_DOMAIN_KEY, "evoque")
			.commit();
	}

	@After
	public void stopBackend() throws Exception {
		backend.stop();
		if (cutOnce != null) {
			cutOnce.close();
		}
	}

	private ServerSocket cutOnce;

	/**
	 * The address of a server on 127.0.0.1 that answers any path with that body, the first time
	 * cut short after a few bytes by a reset connection, as when the network fails.
	 */
	protected String serveCutShortOnce(final byte[] body) throws Exception {
		cutOnce = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			try {
				for (int answer = 0; ; answer++) {
					try (Socket client = cutOnce.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
						while (!request.readLine().isEmpty()) {
						}
						OutputStream out = client.getOutputStream();
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
						out.write(body, 0, answer == 0 ? 4 : body.length);
						if (answer == 0) {
							// the connection is reset while the client reads the body
							out.flush();
							Thread.sleep(300);
							client.setSoLinger(true, 0);
						}
					}
				}
			} catch (Exception closed) {
			}
		});
		server.setDaemon(true);
		server.start();
		return "http://127.0.0.1:" + cutOnce.getLocalPort() + "/";
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the main looper frame by frame for that long, the clock moving on a frame at a time, so
	 * that a view animating by reposting itself at once moves on as on a device.
	 */
	protected static void runFor(long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long time = 0; time < millis; time += 16) {
			for (int task = 0; task < 50 && !looper.isIdle(); task++) {
				looper.runOneTask();
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		}
	}

	/** The app of the backend, as the kiosk loads it. */
	protected void loadServerApp() throws Exception {
		InputStream in = new URL(backend.getServerURL() + "?command=getAppByDomain&params=evoque&user=&pass=").openStream();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		KioskServerResponse response = new KioskServerResponse();
		reader.setContentHandler(response);
		reader.parse(new InputSource(in));
		in.close();
		DataStore.shared().setApp(response.getApp());
	}

	/** Records the messages of the local broadcasts with that action. */
	protected List<String> listen(String action) {
		final List<String> messages = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getStringExtra("message"));
			}
		}, new IntentFilter(action));
		return messages;
	}

	/** One of the backend's sample issues, downloaded and laid out as an explorer folder. */
	protected File explorerFolder(int id, String name) throws Exception {
		loadServerApp();
		DataStore.shared().downloadPublicationWithID(id);
		waitFor(() -> DataStore.shared().getPublication(id).isDownloaded());
		File folder = new File(DataStore.shared().getDocDir(), name);
		copy(issueDir(id), folder);
		Files.move(new File(folder, "publication.xml").toPath(), new File(folder, "main.xml").toPath());
		DataStore.shared().cancelDownloadingForPublication(id);
		return folder;
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles()) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	protected static File issueDir(int id) {
		return new File(DataStore.shared().getDirForPublicationWithID(id));
	}
}
