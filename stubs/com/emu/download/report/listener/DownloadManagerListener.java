// Replacement for the download library's listener (the library is not served): what the
// downloader reports of each task, by its token.
package com.emu.download.report.listener;

public interface DownloadManagerListener {
	void OnDownloadStarted(long taskId);

	void OnDownloadPaused(long taskId);

	void onDownloadProcess(long taskId, double percent, long downloadedLength);

	void OnDownloadFinished(long taskId);

	void OnDownloadRebuildStart(long taskId);

	void OnDownloadRebuildFinished(long taskId);

	void OnDownloadCompleted(long taskId);

	void connectionLost(long taskId);
}
