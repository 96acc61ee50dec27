/*
 * Runs download requests one at a time on the IntentService worker thread, reading source URI,
 * target path and options from intent extras. Each request broadcasts DOWNLOADING through
 * LocalBroadcastManager, streams the response to disk through HttpUtils with a ProgressListener
 * that broadcasts PROGRESS, and then sends CANCELLED, DOWNLOADED or ERROR. Cancel intents are
 * handled on the main thread in onStartCommand, which shares the cancelled, fromUri and timestamp
 * fields and the current listener with the worker. Each broadcast first copies the extras of the
 * intent that caused it, so receivers can match it to their request.
 */
package com.mivorio.dev137436.app239156;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

public class FileDownloader extends IntentService {

	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app239156.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app239156.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app239156.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app239156.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app239156.FileDownloader.broadcast.ERROR";
	/**
	 * A cancel intent carries EXTRA_FROM_URI and may carry EXTRA_TIMESTAMP; both are checked
	 * against the running request in onStartCommand.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app239156.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app239156.extra.FROM_URI";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app239156.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app239156.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app239156.extra.TO_PATH";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app239156.extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app239156.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app239156.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app239156.extra.OVERWRITE";

	/**
	 * Set in onCreate, and every send method uses it.
	 */
	LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Replaced for each download and left in place afterwards; the main thread sets its flag so
	 * the transfer loop sees a cancel without touching the service fields.
	 */
	ProgressListener listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A zero on either side means the time is unknown, so the cancel is accepted. With
				// a running request stamped 1000, a cancel stamped 900 is ignored, and one stamped
				// 1000, 1200 or 0 is accepted.
				boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A null URI cancels whatever is running, while an empty URI never matches
				// anything.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampValid)) {
					cancelled = true;
					if(listener != null) {
						listener.cancelled = true;
					}
					// The worker sends a second CANCELLED from onHandleIntent once downloadFile
					// returns with the flag set.
					sendCancelled(fromUri, intent);
				}
			}
		}
		// The base class still queues cancel intents, which is why onHandleIntent has to skip
		// them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Setting both flags makes an unfinished transfer stop its progress reports and return to
		// the worker.
		cancelled = true;
		if(listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Cancelling is handled in onStartCommand.
			return;
		}
		// These fields are volatile because onStartCommand reads them on the main thread while
		// this worker thread writes them. A cancel of an earlier request does not carry over.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// If the extra is absent, an existing target file is overwritten.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if(fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// The cancel check comes first, so a cancel wins even when a file was returned. A null
		// file without a cancel means downloadFile has already broadcast the error.
		if(cancelled) {
			sendCancelled(fromUri, intent);
		} else if(file != null) {
			sendDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader,
	                          Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if(fromUri == null || toPath == null) {
			return null;
		}
		File toFile = new File(toPath);
		// When the target is a directory, the file name is guessed from the URL; a URI ending in
		// report.pdf with toPath /data/dl gives /data/dl/report.pdf. The exception below is not an
		// IOException, so it escapes onHandleIntent without an ERROR broadcast.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename != null) {
				toFile = new File(toFile, filename);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}
		// The existing file is returned without any network access, and onHandleIntent then
		// reports it as DOWNLOADED.
		if(!overwrite && toFile.exists()) {
			return toFile;
		}
		// The lock is not reference counted, so a single release undoes it. A failed acquire is
		// only printed, and the download goes on without the lock.
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String toPathString = toFile.getAbsolutePath();
			Intent toLaunch = new Intent();
			toLaunch.setAction(BROADCAST_DOWNLOADING);
			toLaunch.addCategory(Intent.CATEGORY_DEFAULT);
			// The original extras go in first, so the keys written next replace theirs and
			// receivers see the resolved file path rather than the requested directory.
			if(intent != null) {
				toLaunch.putExtras(intent.getExtras());
			}
			toLaunch.putExtra(EXTRA_FROM_URI, fromUri);
			toLaunch.putExtra(EXTRA_TO_PATH, toPathString);
			broadcastManager.sendBroadcast(toLaunch);

			// The listener is created before the connection opens, so a cancel that arrives during
			// the transfer reaches it.
			listener = new ProgressListener(fromUri, new Intent(intent));
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// The content type is checked before anything is written, and the
				// FileNotFoundException takes the same IOException path to an ERROR broadcast.
				if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtils.saveToFile(connection, toFile, listener);
			}
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), intent);
		} finally {
			if (wifiLock != null) {
				// The isHeld check is there because acquire may have failed or been skipped.
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	/**
	 * This is called from both the main thread and the worker.
	 */
	private void sendCancelled(String fromUri, Intent originalIntent) {
		Intent toLaunch = new Intent();
		toLaunch.setAction(BROADCAST_CANCELLED);
		toLaunch.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			toLaunch.putExtras(originalIntent.getExtras());
		}
		toLaunch.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(toLaunch);
	}

	private void sendError(String fromUri, String message, Intent originalIntent) {
		Intent toLaunch = new Intent();
		toLaunch.setAction(BROADCAST_ERROR);
		toLaunch.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			toLaunch.putExtras(originalIntent.getExtras());
		}
		toLaunch.putExtra(EXTRA_FROM_URI, fromUri);
		toLaunch.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(toLaunch);
	}

	private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent toLaunch = new Intent();
		toLaunch.setAction(BROADCAST_DOWNLOADED);
		toLaunch.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			toLaunch.putExtras(originalIntent.getExtras());
		}
		toLaunch.putExtra(EXTRA_FROM_URI, fromUri);
		toLaunch.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(toLaunch);
	}

	/**
	 * HttpUtils.saveToFile drives this callback on the worker thread, while its cancelled flag is
	 * written from the main thread.
	 */
	final class ProgressListener implements HttpUtils.DownloadListener {
		private long totalBytes;
		private String fromUri;
		private Intent requestIntent;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.requestIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long readBytes) {
			if (!cancelled) {
				sendProgress(fromUri, readBytes, totalBytes, requestIntent);
			}
			// The cancel state goes back to HttpUtils on every call, and PROGRESS broadcasts stop
			// once the flag is set.
			return cancelled;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total with a floor of 2 MiB. A 100,000,000-byte total gives
			// 5,000,000, while 10,000,000 bytes, or a total of 0 before setTotalBytes runs, gives
			// 2,097,152.
			return (int) Math.max(0.05 * totalBytes, 2 * 1024 * 1024);
		}

		private void sendProgress(String fromUri, long progress, long total, Intent originalIntent) {
			Intent toLaunch = new Intent();
			toLaunch.setAction(BROADCAST_PROGRESS);
			toLaunch.addCategory(Intent.CATEGORY_DEFAULT);
			if(originalIntent != null) {
				toLaunch.putExtras(originalIntent.getExtras());
			}
			toLaunch.putExtra(EXTRA_FROM_URI, fromUri);
			toLaunch.putExtra(EXTRA_PROGRESS_BYTES, progress);
			toLaunch.putExtra(EXTRA_TOTAL_BYTES, total);
			broadcastManager.sendBroadcast(toLaunch);
		}
	}
}
