/*
 * Fetches one URL on a background thread into a cache file and passes the file's path, or null, to
 * the weakly held JSInterface on the UI thread. The id and callback given to the constructor go
 * back to notifyCachedImage unchanged. An existing cache file for the URL returns at once with no
 * network access. Otherwise the whole body is read into memory and written to the file. The file
 * is deleted if the task was cancelled or the read or write failed.
 */
package com.welvovel.tpviewer.asyncTasks;

import android.os.AsyncTask;

import com.welvovel.ios.NSLog;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.enterprise.JSInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class AsyncCacheDownloader extends AsyncTask<String, Void, String> {

	private final WeakReference<JSInterface> parent;
	private final String idSended;
	private final String engineCallBack;
	private boolean verbose;

	public AsyncCacheDownloader(JSInterface parentJSInt, String _id, String callBack) {
		super();
		this.verbose = false;
		parent = new WeakReference<JSInterface>(parentJSInt);
		idSended = _id;
		engineCallBack = callBack;
	}

	@Override
	protected String doInBackground(String... urls) {

		// Exactly one URL is accepted; zero or several give a null path.
		if (urls.length == 0 || urls.length > 1)
			return null;

		try {

			JSInterface parent = this.parent.get();
			// A collected parent, a null id or callback, or cancellation stops the task before any
			// file or network work.
			if (parent == null || idSended == null || engineCallBack == null || isCancelled()) {
				return null;
			}

			// The file name is the URL string's hashCode in decimal, so a repeated URL reuses the
			// file written before.
			File file = new File(DataStore.shared().getCacheDir(), Integer.toString((urls[0]).hashCode()));
			if (file.exists()) {
				return file.getAbsolutePath();
			}

			URL url = new URL(urls[0]);
			URLConnection ucon = url.openConnection();
			ucon.connect();

			InputStream is = ucon.getInputStream();
			try {
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				FileOutputStream fos = new FileOutputStream(file);
				try {

					int current = 0;
					// Reads one byte per call into a growing buffer, so the entire body is held in
					// memory before the single write.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}

					/* Write the downloaded bytes to the cache file. */
					fos.write(baf.toByteArray());

					if (isCancelled()) {
						fos.close();
						fos = null;

						// apagar el file
						file.delete();
						return null;
					} else {
						return file.getAbsolutePath();
					}

				} catch (Exception e) {
					// A body cut short must not stay behind as a cached file.
					fos.close();
					fos = null;
					file.delete();
					throw e;
				} finally {
					bis.close();
					if (fos != null) {
						fos.close();
					}
				}

			} finally {
				is.close();
			}
		} catch (Exception e) {
			// Malformed URLs and I/O errors, rethrown from the inner block, all end as a null
			// path.
			return null;
		}

	}

	@Override
	protected void onPostExecute(String resulPath) {
		JSInterface parent = this.parent.get();
		if (parent != null) {
			// A null path is forwarded too, so the receiver gets the outcome of a failed fetch.
			// After cancellation AsyncTask calls onCancelled instead of this method.
			parent.notifyCachedImage(resulPath, idSended, engineCallBack);
		}
	}

	@Override
	protected void onCancelled() {
		if (verbose)
			NSLog.log(this, "onCancelled");
	}

}
