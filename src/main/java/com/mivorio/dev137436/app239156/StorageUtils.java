/*
 * Both checks compare the current external storage state with the mounted states; neither caches
 * it.
 */
package com.mivorio.dev137436.app239156;

import android.os.Environment;

public final class StorageUtils {

	private StorageUtils() {
	}

	/**
	 * True when the external storage that holds the download directory is mounted and writable.
	 */
	public static boolean isStorageAvailable() {
		// MEDIA_MOUNTED_READ_ONLY is a separate state, so read-only storage gives false here.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when the external storage can be read: mounted, writable or not.
	 */
	public static boolean canRead() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
