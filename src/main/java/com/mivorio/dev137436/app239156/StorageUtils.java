package com.mivorio.dev137436.app239156;

import android.os.Environment;

public final class StorageUtils {

	private StorageUtils() {
	}

	/**
	 * True when the external storage that holds the download directory is mounted and writable.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
