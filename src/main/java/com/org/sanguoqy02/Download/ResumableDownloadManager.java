/*
 * Downloads run on their own threads, and the tasks map is the only link between a caller and a
 * running thread. launchNewDownloadTask maps the url to a new thread before starting it, and
 * download reads the stream in 8 KB chunks. Before writing each chunk, download checks that the
 * url still maps to its own thread, so removing the entry is how a task is told to stop. The
 * listener hears start, progress in whole percent, and then one of finish, error or pause.
 */
package com.org.sanguoqy02.Download;

import android.net.Uri;
import android.os.Environment;

import com.org.sanguoqy02.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's resumable HTTP downloader: one background thread a url, saving into getDownloadDir()
 * under the last segment of the url's path. A partial file is resumed with a Range request.
 */
public class ResumableDownloadManager {

	public interface DownloadEventListener {
		void onStart(String url);

		void onProgressUpdate(String url, int progress);

		void onPause(String url);

		void onFinish(String url, String fileName);

		void onError(String url, int errorCode);
	}

	private static ResumableDownloadManager instance;
	// A task stays here until it is finished or deleted; a deleted one stops at its next read.
	private final Map<String, Thread> tasks = new ConcurrentHashMap<String, Thread>();

	public static synchronized ResumableDownloadManager getInstance() {
		if (instance == null) {
			instance = new ResumableDownloadManager();
		}
		return instance;
	}

	/** Ends with a separator, so that callers join it straight to a file name. */
	public String getDownloadDir() {
		return MainActivity.mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
				+ File.separator;
	}

	private File fileOf(String url) {
		String path = Uri.parse(url).getPath();
		return new File(getDownloadDir() + path.substring(path.lastIndexOf('/') + 1));
	}

	/**
	 * Synchronized, so two calls for one url cannot both find no live thread and start two writers
	 * on one file; a url whose thread has ended gets a fresh thread and map entry.
	 */
	public synchronized void launchNewDownloadTask(final String url,
			final DownloadEventListener listener) {
		Thread running = tasks.get(url);
		if (running != null && running.isAlive()) {
			return;
		}
		Thread task = new Thread() {
			public void run() {
				download(url, fileOf(url), listener);
			}
		};
		// Mapped before start, so the new thread's first chunk check already finds itself in the
		// map.
		tasks.put(url, task);
		task.start();
	}

	private void download(String url, File file, DownloadEventListener listener) {
		listener.onStart(url);
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			long done = file.length();
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				listener.onError(url, code);
				return;
			}
			// A server that ignores Range answers 200 with the whole file: start afresh.
			boolean append = code == HttpURLConnection.HTTP_PARTIAL;
			if (!append) {
				done = 0;
			}
			// With 30000 bytes on disk and a 206 carrying 70000, total is 100000; a missing length
			// gives -1, and progress then stays 0 until onFinish.
			long total = conn.getContentLength() < 0 ? -1 : done + conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file, append);
			try {
				byte[] buffer = new byte[8192];
				int count;
				int last = -1;
				while ((count = in.read(buffer)) > 0) {
					// The check only runs after a read returns, so a stalled server delays the
					// stop until more bytes arrive; the partial file is then deleted.
					if (tasks.get(url) != Thread.currentThread()) {
						out.close();
						file.delete();
						listener.onPause(url);
						return;
					}
					out.write(buffer, 0, count);
					done += count;
					int progress = total > 0 ? (int) (done * 100 / total) : 0;
					if (progress != last) {
						last = progress;
						listener.onProgressUpdate(url, progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			listener.onFinish(url, file.getName());
		} catch (IOException e) {
			listener.onError(url, -1);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Stops the url's task, which reports onPause, and deletes its file. */
	public void deleteDownloadTask(String url) {
		tasks.remove(url);
		fileOf(url).delete();
	}

	public void finishDownloadTask(String url) {
		tasks.remove(url);
	}

	/**
	 * Only files directly in the download dir whose names end in .apk are removed; listFiles gives
	 * null for a missing dir, and then nothing is done.
	 */
	public void DeleteExistApk() {
		File[] files = new File(getDownloadDir()).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(".apk")) {
					file.delete();
				}
			}
		}
	}
}
