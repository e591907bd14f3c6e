// Replacement for the download library's manager (the library is not served): each task is one
// plain HTTP GET on a background thread, saved in the folder under its name plus the URL's file
// extension, reported to the listener as it goes.
package com.emu.download.core;

import android.content.Context;
import android.util.Log;

import com.emu.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadManagerPro {
	private static final String TAG = "DownloadManagerPro";
	private String folder;
	private DownloadManagerListener listener;
	private int lastToken = 0;
	// token -> { save name, url }
	private final Map<Integer, String[]> tasks = new HashMap<Integer, String[]>();

	public DownloadManagerPro(Context context) {
	}

	public void init(String folder, int maxChunks, DownloadManagerListener listener) {
		this.folder = folder;
		this.listener = listener;
		new File(folder).mkdirs();
	}

	public int addTask(String saveName, String url, boolean overwrite, boolean priority) {
		lastToken++;
		tasks.put(lastToken, new String[] { saveName, url });
		return lastToken;
	}

	public void startDownload(final int token) throws IOException {
		String[] task = tasks.get(token);
		if (task == null) {
			throw new IOException("no task " + token);
		}
		final URL url = new URL(task[1]);
		String path = url.getPath();
		int dot = path.lastIndexOf('.');
		final File file = new File(folder, task[0] + (dot > path.lastIndexOf('/') ? path.substring(dot) : ""));
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(token, url, file);
			}
		}).start();
	}

	private void download(int token, URL url, File file) {
		Log.i(TAG, "download " + url + " -> " + file);
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status);
			}
			listener.OnDownloadStarted(token);
			long total = connection.getContentLengthLong();
			long done = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				done += len;
				listener.onDownloadProcess(token, total > 0 ? 100.0 * done / total : 0, done);
			}
			out.close();
			in.close();
			if (done < total) {
				throw new IOException("connection lost after " + done + " of " + total + " bytes");
			}
			listener.OnDownloadFinished(token);
			listener.OnDownloadCompleted(token);
		} catch (IOException e) {
			Log.e(TAG, "download " + url + " " + e);
			// A part of a game is no game: what was written goes.
			file.delete();
			listener.connectionLost(token);
		} finally {
			tasks.remove(token);
		}
	}
}
