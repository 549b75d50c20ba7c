package fi.iki.elonen;

import static org.junit.Assert.*;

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
	public void servesALocalFileAsVideoAndAnErrorForAMissingOne() throws Exception {
		NanoServer server = new NanoServer("127.0.0.1", 0);
		server.start();
		try {
			File video = File.createTempFile("clip", ".mp4");
			byte[] bytes = new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'};
			Files.write(video.toPath(), bytes);

			HttpURLConnection ok = (HttpURLConnection) new URL(server.getUrlFor(video.getAbsolutePath())).openConnection();
			assertEquals(200, ok.getResponseCode());
			assertEquals("video/mp4", ok.getContentType());
			assertArrayEquals(bytes, ok.getInputStream().readAllBytes());

			HttpURLConnection missing = (HttpURLConnection) new URL(server.getUrlFor(video.getAbsolutePath() + ".gone")).openConnection();
			assertEquals(500, missing.getResponseCode());
		} finally {
			server.stop();
		}
	}
}
