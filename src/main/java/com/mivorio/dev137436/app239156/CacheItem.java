package com.mivorio.dev137436.app239156;

/**
 * One entry of the audio cache: its state, the saved play position, whether the downloaded file is
 * kept (pinned) and the path of that file.
 */
public class CacheItem {

	/**
	 * The names are sent in broadcasts and read back with valueOf, so they must not change.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/**
	 * The absolute path of the downloaded file; empty when there is none.
	 */
	public String fileName = "";
	public boolean pinned;
	/**
	 * The saved play position in ms; -1 when none is stored.
	 */
	public int progress = -1;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
