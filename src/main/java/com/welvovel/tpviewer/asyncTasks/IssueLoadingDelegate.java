/*
 * Callback that IssuesAsyncDownloader invokes with the response text, or null.
 */
package com.welvovel.tpviewer.asyncTasks;

public interface IssueLoadingDelegate {
	public void parseIssues(String resul);
}
