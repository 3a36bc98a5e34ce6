/*
 * Downloads a URL to a file or directory named in intent extras, one request at a time on the
 * IntentService worker thread, using HttpDownloader. Each stage is reported as a local broadcast:
 * DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the
 * extras of the request that caused it. A cancel request is handled in onStartCommand on the main
 * thread. It sets volatile flags that the worker and the progress callback read; the flag value is
 * handed back to HttpDownloader from onProgress. broadcastManager is set in onCreate, so nothing
 * can broadcast before the service is created.
 */
package com.mivorio.dev453956.app913139;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	/**
	 * Sends every broadcast, so they stay within this app's process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by the worker for the current download and read on the main thread to decide whether a
	 * cancel request applies to it.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
	/**
	 * A new callback is made for each download; onStartCommand and onDestroy set its own flag so
	 * it sees the cancel.
	 */
	volatile BroadcastProgressCallback progressCallback;
	private volatile long timestamp;
	
	/**
	 * Relays HttpDownloader progress as PROGRESS broadcasts until its cancelled flag is set.
	 */
	private final class BroadcastProgressCallback implements HttpDownloader.DownloadCallback {
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;
		
		BroadcastProgressCallback(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public final int getChunkSize() {
			// Uses 5% of the total size, with a floor of 2 MiB: 100 MB gives 5 MB, while 10 MB (or
			// 0 before setTotalBytes) gives 2,097,152 bytes.
			return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final boolean onProgress(final long progressBytes) {
			if (!cancelled)
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			// The flag is returned to HttpDownloader after each progress report.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are set so a download still running when the service is destroyed is seen as
		// cancelled.
		cancelled = true;
		if (progressCallback != null)
			progressCallback.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand and has nothing to download.
		if ("com.mivorio.dev453956.app913139.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Each download starts uncancelled; a cancel for an earlier one does not carry over.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev453956.app913139.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev453956.app913139.extra.UNACCEPTABLE_MIME_TYPES");
		// A missing TIMESTAMP reads as 0, which matches any cancel; a missing OVERWRITE means the
		// download replaces an existing file.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app913139.extra.OVERWRITE", true);
		final File downloadedFile;
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked first, so a cancelled download reports CANCELLED even if a file
		// came back. A null file means ERROR was already sent, or no connection was made.
		if (cancelled)
			broadcastCancelled(fromUri, intent);
		else if (downloadedFile != null)
			broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev453956.app913139.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.mivorio.dev453956.app913139.extra.TIMESTAMP", 0);
				// a cancel request older than the current download is ignored
				final boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A null URI cancels whatever is running. An empty URI never matches anything.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
					cancelled = true;
					if (progressCallback != null)
						progressCallback.cancelled = true;
					broadcastCancelled(this.fromUri, intent);
					// This stops the service even if other requests are still queued.
					stopSelf();
				}
			}
		}
		// The cancel intent is still queued here, which is why onHandleIntent has to skip it.
		return super.onStartCommand(intent, flags, startId);
	}

	private File downloadFile(
			final String fromUri,
			final String toPath,
			final String acceptHeader,
			final Collection<String> unacceptableMimeTypes,
			final boolean overwrite,
			final Intent originalIntent) {
		File result;
		String fileName;
		File destination;
		if (fromUri == null || toPath == null)
			result = null;
		else {
			result = null;
			destination = new File(toPath);
			// For a directory, the file name is guessed from the URL and the file is placed inside
			// it.
			if (destination.isDirectory()) {
				fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				destination = new File(destination, fileName);
			}
			// The existing file is returned without any network access, and onHandleIntent then
			// reports it as DOWNLOADED.
			if (!overwrite && destination.exists()) {
				result = destination;
			} else {
				// Keeps Wi-Fi awake during the transfer. Because it is not reference counted, one
				// release frees it. If acquire fails, the error is only logged and the download
				// goes ahead.
				final WifiManager.WifiLock wl = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wl != null) {
						wl.setReferenceCounted(false);
						try {
							wl.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					final String toPathAbsolute = destination.getAbsolutePath();
					broadcastDownloading(fromUri, toPathAbsolute, originalIntent);
					// Progress broadcasts get their own copy of the request intent to take extras
					// from.
					progressCallback = new BroadcastProgressCallback(fromUri, new Intent(originalIntent));
					if (fromUri == null)
						throw new IllegalArgumentException("spec cannot be null");
					// Timeouts are 30000 and 60000 ms.
					final HttpURLConnection c = HttpDownloader.connect(fromUri, acceptHeader, null, 30000, 1 * 60000);
					if (c != null) {
						if (unacceptableMimeTypes != null)
							if (HttpDownloader.hasUnacceptableType(c, unacceptableMimeTypes))
								throw new FileNotFoundException("Unacceptable content-type.");
						HttpDownloader.download(c, destination, progressCallback);
						result = destination;
					}
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), originalIntent);
				} finally {
					// Runs in finally, so the lock is freed on success and on every exception.
					if (wl != null && wl.isHeld()) 
						wl.release();
				}
			}
		}
		return result;
	}
	
	/**
	 * Each broadcast helper copies the request's extras first and then sets FROM_URI and the other
	 * fields, so the explicit values win while receivers can still match their own extras.
	 */
	private void broadcastDownloaded(final String fromUri, final String toPath, final Intent originalIntent) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			i.putExtras(originalIntent.getExtras());
		i.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev453956.app913139.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastDownloading(final String fromUri, final String toPath, final Intent originalIntent) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			i.putExtras(originalIntent.getExtras());
		i.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev453956.app913139.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			i.putExtras(originalIntent.getExtras());
		i.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			i.putExtras(originalIntent.getExtras());
		i.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev453956.app913139.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.PROGRESS");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			i.putExtras(originalIntent.getExtras());
		i.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev453956.app913139.extra.PROGRESS_BYTES", progressBytes);
		i.putExtra("com.mivorio.dev453956.app913139.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(i);
	}
}
