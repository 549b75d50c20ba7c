/*
 * Serves files from the app's documents folder to local HTTP clients, labelling each as video/mp4.
 * serve re-roots the request path at "/" and rejects, with a 500, any file whose canonical path
 * lies outside the DataStore documents directory. It answers 404 when the file is absent and
 * otherwise streams it, while getUrlFor builds the matching localhost URL.
 */
package fi.iki.elonen;

import android.content.Context;
import android.net.Uri;

import com.welvovel.tpviewer.core.DataStore;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class NanoServer extends NanoHTTPD {
	public final static String SYSTEM_SERVICE_NAME = "NANO_EMBEDDED_SYSTEM_HTTP_SERVER";

	private Context mContext;

	public NanoServer(int port, Context context) {
		super(port);

		mContext = context;
	}

	/**
	 * This constructor leaves mContext null.
	 */
	public NanoServer(String hostname, int port) {
		super(hostname, port);
	}

	@Override
	public Response serve(IHTTPSession session) {
		String resourcePath = session.getUri();
		FileInputStream fs;
		Response res;

		try {
			Uri uri = Uri.parse(resourcePath);
			// "//docs/a.mp4" becomes "docs/a.mp4", then "/docs/a.mp4", so the URI path is always
			// read as absolute.
			String fileToServe = "/" + normalizePath(uri.getPath());
			File f = new File(fileToServe);

			// Only files inside the app's documents folder, where the issues lie, are served.
			if (!f.getCanonicalPath().startsWith(new File(DataStore.shared().getDocDir()).getCanonicalPath() + File.separator))
				throw new Exception("outside the documents folder");

			boolean fileExist = f.exists();

			if (!fileExist)
				return new Response(Response.Status.NOT_FOUND, "", "");

			try {
				fs = new FileInputStream(f);

			} catch (Exception e) {
				return null;
			}

			res = new Response(Response.Status.OK, "video/mp4", fs);
		} catch (Exception e) {
			res = new Response(Response.Status.INTERNAL_ERROR, "", "");
		}

		return res;
	}

	private String normalizePath(String path) {
		// Only leading slashes go; ".." segments stay and are resolved by the canonical-path check
		// in serve.
		return path.replaceAll("^/+", "");
	}

	public String getUrlFor(String filePath) {
		// An absolute path must not start the URL's path with "//", which would read as a host.
		return String.format(Locale.ENGLISH, "http://localhost:%d/%s", getListeningPort(), normalizePath(filePath));
	}
}
