/*
 * Marks one finished download in a cache file from the IntentService worker, in the foreground. It
 * edits the registered map when there is one, so the live cache sees the change. Otherwise it
 * reads the file into a temporary map with AudioCacheMap.readFrom. Either way the file is saved
 * through AudioCacheSaver.write, and the request's extras are sent back with the result.
 */
package com.mivorio.dev137436.app239156;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as pinned and DOWNLOADED in the cache file named by
 * EXTRA_AUDIO_CACHE_FILENAME: in the map registered under that name, else in the file read anew,
 * and saves the file. It broadcasts SAVED, CANCELLED (a parameter is missing) or ERROR with all the
 * request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev137436.app239156.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String EXTRA_KEY = "com.mivorio.dev137436.app239156.extra.KEY";
	static final String EXTRA_PATH = "com.mivorio.dev137436.app239156.extra.PATH";
	private static final String BROADCAST_SAVED = "com.mivorio.dev137436.app239156.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app239156.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app239156.AudioCacheUpdater.broadcast.ERROR";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result = BROADCAST_CANCELLED;
		// Every parameter must be present and non-empty, and the action must match; anything else
		// is reported as CANCELLED without touching the file.
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
				&& key != null && key.length() > 0 && path != null && path.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					// The temporary map has no listeners, so its setters notify nobody.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					try {
						FileInputStream in = openFileInput(filename);
						try {
							// A file that cannot be read throws IOException here, so ERROR is sent
							// and the file is not overwritten.
							map.readFrom(in);
						} finally {
							in.close();
						}
					} catch (FileNotFoundException e) {
						// The file is written anew.
					}
				}
				// setPath first creates the item with its file. Pinning it stops trim from
				// evicting it and deleting the download later. The state is set last, so a
				// registered map's listener sees an item that is complete.
				map.setPath(key, path);
				map.setPinned(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, filename, map);
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				result = BROADCAST_ERROR;
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All extras of the request are copied, so receivers get the file name, key and path they
		// sent.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
