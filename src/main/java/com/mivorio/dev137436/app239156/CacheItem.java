/*
 * Holds one cache entry's fields, which callers read and set directly. CacheState turns each state
 * into a localized label through a resource table indexed by ordinal.
 */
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
		/**
		 * Adding, removing or reordering constants needs the same change in LABELS, because
		 * getLabel indexes it by ordinal; a missing entry throws ArrayIndexOutOfBoundsException.
		 */
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED;

		/**
		 * The labels of the states, in the order of the constants.
		 */
		private static final int[] LABELS = {R.string.cache_state_none, R.string.cache_state_ready,
				R.string.cache_state_queued, R.string.cache_state_downloading, R.string.cache_state_downloaded,
				R.string.cache_state_cancelled, R.string.cache_state_error, R.string.cache_state_streaming,
				R.string.cache_state_playing, R.string.cache_state_paused, R.string.cache_state_stopped};

		/**
		 * The state as the status lines show it.
		 */
		public String getLabel(android.content.Context context) {
			return context.getString(LABELS[ordinal()]);
		}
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

	/**
	 * Returns a new item on each call, with state NONE, no file, not pinned and progress -1, so
	 * callers may change it freely.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
