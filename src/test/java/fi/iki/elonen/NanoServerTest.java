package fi.iki.elonen;

import static org.junit.Assert.*;

import com.welvovel.tpviewer.core.DataStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NanoServerTest {

	@Test
	public void servesAFileOfTheDocumentsFolderAsVideoAndNothingElse() throws Exception {
		NanoServer server = new NanoServer("127.0.0.1", 0);
		server.start();
		try {
			File video = new File(DataStore.shared().getDocDir(), "clip.mp4");
			byte[] bytes = new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'};
			Files.write(video.toPath(), bytes);

			HttpURLConnection ok = (HttpURLConnection) new URL(server.getUrlFor(video.getAbsolutePath())).openConnection();
			assertEquals(200, ok.getResponseCode());
			assertEquals("video/mp4", ok.getContentType());
			assertArrayEquals(bytes, ok.getInputStream().readAllBytes());

			HttpURLConnection missing = (HttpURLConnection) new URL(server.getUrlFor(video.getAbsolutePath() + ".gone")).openConnection();
			assertEquals(404, missing.getResponseCode());

			File outside = File.createTempFile("clip", ".mp4");
			Files.write(outside.toPath(), bytes);
			HttpURLConnection refused = (HttpURLConnection) new URL(server.getUrlFor(outside.getAbsolutePath())).openConnection();
			assertEquals(500, refused.getResponseCode());
		} finally {
			server.stop();
		}
	}
}
