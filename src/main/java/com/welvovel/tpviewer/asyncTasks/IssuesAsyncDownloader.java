/*
 * Sends an HTTP POST with no body to a single URL in the background. The response body, as text,
 * goes to a weakly held IssueLoadingDelegate. Any failure is printed and delivered as null.
 */
package com.welvovel.tpviewer.asyncTasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class IssuesAsyncDownloader extends AsyncTask<String, Void, String> {

	private final WeakReference<IssueLoadingDelegate> parent;

	public IssuesAsyncDownloader(IssueLoadingDelegate _parent) {
		super();
		parent = new WeakReference<IssueLoadingDelegate>(_parent);
	}

	@Override
	protected String doInBackground(String... urls) {
		if (urls.length == 0 || urls.length > 1)
			return null;
		try {

			String jsonString = "";

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urls[0]);
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			// EntityUtils.toString uses the charset the response declares, falling back to
			// ISO-8859-1.
			jsonString = EntityUtils.toString(entity);

			return jsonString;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// After cancellation nothing is delivered, and a delegate that was garbage-collected also
		// receives nothing.
		if (!isCancelled()) {
			IssueLoadingDelegate p_activity = this.parent.get();
			if (p_activity != null) {
				p_activity.parseIssues(result);
			}
		}
	}

}
