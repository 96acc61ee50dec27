/*
 * Saves a registered cache map to app-private storage in the IntentService worker, one request at
 * a time. The service goes to the foreground as each request is queued. write() is shared with
 * AudioCacheUpdater and uses AudioCacheMap.writeTo. The outcome goes back as a local broadcast.
 */
package com.mivorio.dev137436.app239156;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the internal file of that name and broadcasts
 * SAVED, CANCELLED (no map is registered) or ERROR, each with the file name. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "com.mivorio.dev137436.app239156.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app239156.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app239156.AudioCacheSaver.broadcast.ERROR";
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the saver and the updater show while they run in the foreground, in
	 * AudioCacheService's channel.
	 */
	static Notification savingNotification(Context context) {
		// The channel id must match the channel that AudioCacheService sets up; on API 26 and
		// above a notification naming an unknown channel is not shown.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground is called before super queues the intent, so the service is in the
		// foreground before any work starts.
		startForeground(NOTIFICATION_ID, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/** Writes the map to the app's private file of that name. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			map.writeTo(out);
		} finally {
			// The stream is closed even when writeTo fails. writeTo has already flushed its
			// buffer, so closing here keeps the written bytes.
			out.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// CANCELLED is the default; it stays when no map is registered under the name.
		String result = BROADCAST_CANCELLED;
		if (map != null) {
			try {
				write(this, filename, map);
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				result = BROADCAST_ERROR;
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
