/*
 * Loads a saved cache index on the IntentService worker thread, one request at a time. The
 * request's file is read into a fresh AudioCacheMap that is registered with AudioCacheService only
 * after a full read. A local broadcast then reports the outcome, so a receiver can act on the flag
 * it sent along.
 */
package com.mivorio.dev137436.app239156;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the internal cache file named by EXTRA_FILENAME into a new map, registers the map under
 * that name with AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app239156.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_LOADED = "com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			FileInputStream in = openFileInput(filename);
			try {
				// The new map has the service's default capacity and no delete callback, so
				// evictions while reading delete files without telling anyone.
				AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				map.readFrom(in);
				// Registration happens only after readFrom returned, so a file that fails part-way
				// never replaces a registered map.
				AudioCacheService.registerCache(filename, map);
				result = BROADCAST_LOADED;
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The flag is echoed unchanged, false when the request lacked it, so the receiver knows
		// what the request asked for.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
