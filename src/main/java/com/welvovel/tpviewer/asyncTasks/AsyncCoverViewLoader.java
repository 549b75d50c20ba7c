/*
 * Loads a cover image for a KioskCoverView on a background thread and sets it on that view on the
 * UI thread. The cache file is named by the URL's hashCode in the shared DataStore cache
 * directory. If the file exists, it is decoded from disk. Otherwise the body is downloaded into
 * memory, written to the file and decoded from those bytes. Failure deletes the partial file and
 * returns null, which still reaches setImageBitmap. Cancellation also deletes it, and AsyncTask
 * then runs onCancelled instead. The view is held weakly, so a pending load does not keep it
 * alive.
 */
package com.welvovel.tpviewer.asyncTasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.welvovel.ios.NSLog;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.customUI.KioskCoverView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class AsyncCoverViewLoader extends AsyncTask<String, Void, Bitmap> {

	private final WeakReference<KioskCoverView> parent;
	private int densityDpi = 0;
	private boolean verbose;

	public AsyncCoverViewLoader(KioskCoverView parentImageView) {
		super();
		this.verbose = false;
		parent = new WeakReference<KioskCoverView>(parentImageView);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only a single URL is handled; other counts return null before any work.
		if (params.length == 0 || params.length > 1)
			return null;

		try {

			KioskCoverView parent = this.parent.get();
			if (parent == null) {
				return null;
			}
			
			final BitmapFactory.Options options = new BitmapFactory.Options();

			// Purgeable, input-shareable bitmaps let the platform reclaim pixel memory and decode
			// again on demand. inTempStorage gives the decoder a 32 KB scratch buffer.
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[32 * 1024];

			// more settings for performance
			options.inDither = false; /* Disable dithering */
			options.inScaled = false; /* No density scaling */

			if (isCancelled()) {
				return null;
			}

			// Named by the URL's hashCode, as in AsyncCacheDownloader, in the app's cache dir.
			File file = new File(DataStore.shared().getCacheDir(), Integer.toString((params[0]).hashCode()));
			if (file.exists()) {
				// decodeFile returns null when the file's bytes are not a decodable image, and
				// that null is set on the view.
				return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			}

			URL url = new URL(params[0]);
			URLConnection ucon = url.openConnection();
			ucon.connect();

			InputStream is = ucon.getInputStream();
			try {
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				FileOutputStream fos = new FileOutputStream(file);
				try {

					int current = 0;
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
						// The bytes already in memory are decoded, so the file just written is not
						// read back.
						byte[] ba = baf.toByteArray();
						return BitmapFactory.decodeByteArray(ba, 0,	ba.length, options);
					}

				} catch (Exception e) {
					// A body cut short must not stay behind as a cached cover.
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
			// Any network, file or decode exception gives a null bitmap.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {

		KioskCoverView parent = this.parent.get();
		if (parent != null) {
			parent.setImageBitmap(result);
		}
	}

	@Override
	protected void onCancelled() {
		if (verbose)
			NSLog.log(this, "onCancelled");
	}

	public int getDensityDpi() {
		return densityDpi;
	}

	public void setDensityDpi(int densityDpi) {
		this.densityDpi = densityDpi;
	}

}
