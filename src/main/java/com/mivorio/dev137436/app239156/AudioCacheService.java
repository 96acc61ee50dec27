/*
 * Keeps an in-memory map of downloaded audio files for each named cache file, and drives the
 * helper services that download, load, save and update them. Requests arrive as start commands or
 * as direct calls from bound clients. download() hands work to FileDownloader and raises a
 * foreground notification. Local broadcasts from FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater come back to four inner receivers. Those receivers update item states, the
 * active-download bookkeeping and the current, loading, saving and pending file names, and
 * rebroadcast results under this class's own actions. A static registry holds each map under its
 * file name, so switching files can reuse or merge a map that is already loaded.
 */
package com.mivorio.dev137436.app239156;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager so in-process clients holding the bound instance can query and change
 * item state. The service callbacks and the receivers all read and write the same fields.
 * LocalBroadcastManager delivers its broadcasts on the main thread, alongside those callbacks.
 */
public class AudioCacheService extends Service implements CacheManager {
	/**
	 * Start-command actions handled by onStartCommand. START and SET_ITEM are accepted there but
	 * change nothing.
	 */
	public static final String ACTION_START = "com.mivorio.dev137436.app239156.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app239156.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app239156.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app239156.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_DELETE = "com.mivorio.dev137436.app239156.AudioCache.action.DELETE";
	/**
	 * Extra keys shared with the helper services and with listeners. The same keys are read back
	 * from the helpers' broadcasts, so changing a value affects both the requests sent and the
	 * results received.
	 */
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app239156.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev137436.app239156.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev137436.app239156.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app239156.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app239156.extra.STATUS";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app239156.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app239156.extra.TIMESTAMP";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app239156.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_FILE = "com.mivorio.dev137436.app239156.extra.FILE";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app239156.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app239156.extra.OVERWRITE";
	/**
	 * Actions this service sends through LocalBroadcastManager to its own listeners. Every one of
	 * them is sent with CATEGORY_DEFAULT added.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app239156.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app239156.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app239156.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app239156.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app239156.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app239156.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app239156.AudioCache.broadcast.CANCELLED";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app239156.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app239156.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * PREFS names the preferences file that holds the not-found markers. Each marker's key is
	 * KEY_NOTFOUND followed by a cache file name.
	 */
	private static final String PREFS = "AudioCacheService";
	private static final String KEY_NOTFOUND = "notfound_";
	/**
	 * The same id is used when the channel is created on API 26+ and when the notification builder
	 * is made, so a notification posted from the builder lands in that channel.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Ends the save in flight. A result is acted on only if its file name equals savingFile, so
	 * results for any other name are ignored. Each of the three outcomes clears savingFile and
	 * then starts any load queued in pendingFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev137436.app239156.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            if (filename != null && filename.equals(savingFile)) {
	            	// Only a successful save moves lastSaveTime. CANCELLED and ERROR leave it
	            	// where it was, so hasChanged() stays true and the next saveIfChanged tries
	            	// the save again.
	            	lastSaveTime = saveStartTime;
	                broadcastSaved(filename);
	                // startSaving refuses a name equal to savingFile, so clearing it here lets a
	                // later save of the same file go ahead.
	                savingFile = "";
	                if (pendingFile != null && pendingFile.length() > 0) {
	                	// loadFile already clears pendingFile when it starts that name. The reset
	                	// after it matters only when loadFile declines, for example when the same
	                	// name is already in loadingFile.
	                	loadFile(pendingFile);
	                	pendingFile = "";
	                }
	            }
	        }
	        else if ("com.mivorio.dev137436.app239156.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            if (filename != null && filename.equals(savingFile)) {
	                broadcastCancelled(filename);
	                savingFile = "";
	                if (pendingFile != null && pendingFile.length() > 0) {
	                	loadFile(pendingFile);
	                	pendingFile = "";
	                }
	            }
	        }
	        else if ("com.mivorio.dev137436.app239156.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            if (filename != null && filename.equals(savingFile)) {
	            	// The saver's error result carries no detail that is read here, so a file-less
	            	// error is broadcast.
	            	broadcastError();
	                savingFile = "";
	                if (pendingFile != null && pendingFile.length() > 0) {
	                	loadFile(pendingFile);
	                	pendingFile = "";
	                }
	            }
	        }
	    }
	}
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Acts only on downloads tagged with the current cache file, or whose key is in the current
	 * cache. Events for other cache files are otherwise dropped, except DOWNLOADED, which is
	 * forwarded to the updater, and CANCELLED and ERROR, which still end the active download.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
	        // isCurrent is true when the cache file name that download() put on the request
	        // matches the file current now. A download started for an earlier file gives false,
	        // and its results are then handled only through cache.contains or the updater hand-off
	        // below.
	        final boolean isCurrent = (filename != null && filename.equals(currentFile));
	        if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	            String key = intent.getStringExtra(EXTRA_FROM_URI);
	            // A key that is neither tagged current nor held by the current map is ignored. Its
	            // state is not set here and it is not marked active.
	            if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
	                String filePath = intent.getStringExtra(EXTRA_TO_PATH);
	                cache.setState(key, CacheItem.CacheState.DOWNLOADING);
	                // addActiveFile adds to a set, so a key already added by download() stays a
	                // single entry. activeDownloads is counted when download() starts the
	                // notification, not here.
	                addActiveFile(key);
	                broadcastDownloading(key, filePath);
	            }
	        }
	        if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	            String key = intent.getStringExtra(EXTRA_FROM_URI);
	            if (key != null && key.length() > 0) {
	                // Only handle the download here if it belongs to the current cache or the item is in it.
	                if (isCurrent || cache.contains(key)) {
		                String filePath = intent.getStringExtra(EXTRA_TO_PATH);
	                	// The finished item is pinned before it is marked DOWNLOADED. delete() is
	                	// what unpins it again after its file is removed.
	                	cache.setPinned(key, true);
		                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
		                // Autoplay files which were flagged for it.
		                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		                if (autoplay) {
		                	// The PendingIntent comes back from download() under
		                	// EXTRA_AUTOPLAY_INTENT. A cancelled one is ignored, so the release of
		                	// the slot below still runs.
		                	PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		                	if (playIntent != null) {
		                		try {
		                			playIntent.send();
		                		}
		                		catch (PendingIntent.CanceledException e) {
		                			// Ignore.
		                		}
		                	}
		                }
		                // Computed before the key is removed from activeFiles just below, because
		                // isActive reads that same set.
		                boolean stopping = isCurrent || isActive(key);
		                if (activeFiles != null) {
		                	activeFiles.remove(key);
		                    if (activeFiles.isEmpty()) {
		                    	// An empty set is replaced by null. isActive and addActiveFile
		                    	// both accept null, so null and empty mean the same.
		                    	activeFiles = null;
		                    }
		                }
		                broadcastDownloaded(key, filePath);
		                if (stopping) {
			                // Decrement active file count, and if it's zero, stop the running notification.
			                activeDownloads--;
			                // The count is clamped at zero. When it reaches zero, unsaved changes
			                // are saved and the notification is removed. For example, two running
			                // downloads give 2: the first finish leaves 1 and keeps the
			                // notification, and the second gives 0 and stops it.
			                if (activeDownloads <= 0) {
			                	activeDownloads = 0;
			                	saveIfChanged();
			                	stopForeground(true);
			                }
		                }
	                }
	                // A download tagged with another cache file goes to AudioCacheUpdater, even
	                // when the current map also holds the key, so the file the download belongs to
	                // records it. This needs a non-empty file name, key and path.
	                if (!isCurrent) {
	                	// Have the updater record the download in the cache file the download belongs to.
	                	String filePath = intent.getStringExtra(EXTRA_TO_PATH);
	            	    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
		            		Intent updaterIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
			                if (intent != null) {
			                	// Every downloader extra, including the autoplay ones, is copied
			                	// first. The explicit puts that follow then override any key of
			                	// the same name.
			                	updaterIntent.putExtras(intent.getExtras());
			                }
		                	updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
		                    updaterIntent.putExtra(AudioCacheUpdater.EXTRA_KEY, key);
		                    updaterIntent.putExtra(AudioCacheUpdater.EXTRA_PATH, filePath);
		                    // startForegroundService lets the updater start while the app is in
		                    // the background on API 26+, provided the updater moves itself to the
		                    // foreground promptly.
		                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
		                }
	                }
	            }
	        }
	        else if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.PROGRESS".equals(action)) {
	            String key = intent.getStringExtra(EXTRA_FROM_URI);
	            if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
	            	// Missing byte counts default to 0.
	            	long progressBytes = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
	            	long totalBytes = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
	                String filePath = intent.getStringExtra(EXTRA_TO_PATH);
	                String displayName = "";
	                if (filePath != null) {
		                // Only the last path segment is shown. The path is split on '/', or on a
		                // backslash if there is no '/'. For example, /data/cache/a1.mp3 shows
		                // a1.mp3, and a path with neither separator is shown whole.
		                int sep = filePath.lastIndexOf('/');
		                if (sep < 0) {
		                	sep = filePath.lastIndexOf('\\');
		                }
		                displayName = (sep < 0) ? filePath : filePath.substring(sep + 1);
	                }
                	// The builder is shared, so the content text and progress set here stay on it
                	// until they are next changed.
                	NotificationCompat.Builder builder = getNotificationBuilder().setContentText(displayName);
                	// The byte counts are cast to int for setProgress. The cast keeps only the low
                	// 32 bits, so a total over 2147483647 bytes wraps around.
                	builder.setProgress((int)totalBytes, (int)progressBytes, false);
                    Notification notification = builder.build();
                    // Posting under the id passed to startForeground replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
	            }
	        }
	        else if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            String key = intent.getStringExtra(EXTRA_FROM_URI);
	            if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
	                // For a matching key only the state is recorded. No broadcast of this
	                // service's own is sent for a cancelled download.
	                cache.setState(key, CacheItem.CacheState.CANCELLED);
	            }
	            // Only a download still active releases a slot in activeDownloads, so a
	            // second finish event for the same download does not release another. It is
	            // released even when another cache file has become current since it started.
	            if (isActive(key)) {
		            if (activeFiles != null) {
		            	activeFiles.remove(key);
		                if (activeFiles.isEmpty()) {
		                	activeFiles = null;
		                }
		            }
		            activeDownloads--;
		            if (activeDownloads <= 0) {
		            	activeDownloads = 0;
		            	saveIfChanged();
		            	stopForeground(true);
		            }
	            }
	        }
	        else if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.ERROR".equals(action)) {
	            String key = intent.getStringExtra(EXTRA_FROM_URI);
	            if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
	                // A non-empty message is broadcast together with the key. Otherwise the
	                // file-less error is sent, which listeners cannot tie to a key.
	                cache.setState(key, CacheItem.CacheState.ERROR);
	                String error = intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
	                if (error != null && error.length() > 0) {
	                    broadcastError(key, error);
	                }
	                else {
	                    broadcastError();
	                }
	            }
	            // The slot is released the same way as for CANCELLED: only a key still in
	            // activeFiles lowers activeDownloads.
	            if (isActive(key)) {
		            if (activeFiles != null) {
		            	activeFiles.remove(key);
		                if (activeFiles.isEmpty()) {
		                	activeFiles = null;
		                }
		            }
		            activeDownloads--;
		            if (activeDownloads <= 0) {
		            	activeDownloads = 0;
		            	saveIfChanged();
		            	stopForeground(true);
		            }
	            }
	        }
	    }
	}
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Handles loader results in two modes, chosen by EXTRA_MERGE_AND_DELETE. A normal load selects
	 * the current file's map. A merge folds the current map into another file's registered map,
	 * makes that map current and deletes the other file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	if (filename != null && filename.length() > 0) {
	        		boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false);
	        		if (mergeAndDelete) {
	    	            boolean merged = false;
	    	            // A merge request naming the current file does nothing and broadcasts
	    	            // nothing. A merge also needs a map already registered under the other
	    	            // name.
	    	            if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
	    	            	// Only merge if the cache has already been loaded before.
	        	            AudioCacheMap otherCache = getCache(filename);
	        	            if (otherCache != null) {
	        	            	if (otherCache != null) {
	        	            		// The registered map takes over this service's callbacks, so
	        	            		// its deletes and state changes reach this service.
	        	            		otherCache.deleteCallback = deleteCallback;
	        	            		otherCache.statusListener = statusListener;
	        	            		if (otherCache != cache && cache != null) {
	        	            			// The current map's items are merged into the other map.
	        	            			// That map then becomes current and is registered under
	        	            			// currentFile, so for a moment it is held under both
	        	            			// names, until caches.remove below drops the old name.
	        	            			otherCache.mergeFrom(cache);
	        	            		}
	        	            		cache = otherCache;
	        	            		registerCache(currentFile, cache);
	        	            	}
	        	            	// Now delete the merged cache file.
	        	                File cacheFile = getFileStreamPath(filename);
		                        final String filePath = cacheFile.getAbsolutePath();
	        	                if (cacheFile.exists()) {
		                            final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
			    	                    @Override
			    	                    public void onDeleted(boolean success) {
			    	                    	// The result of deleting the merged cache file is not used.
		    	                        }
		                            });
		                            // The deletion is started and not waited for. The not-found
		                            // marker and the registry removal follow at once, whatever the
		                            // deletion's outcome.
		                            deleter.execute(filePath);
	        	                }
	        	                // With this marker set, later mergeAndDelete calls for the same
	        	                // name skip starting the loader.
	        	                markNotFound(AudioCacheService.this, filename);
	        	                if (filename != null && filename.length() > 0 && caches != null) {
	        	                	caches.remove(filename);
	        	                }
	        	                merged = true;
	        	            }
	    	            }
	                    if (merged) {
	                    	// Moving lastChangeTime forward makes the merged map count as unsaved,
	                    	// so the next saveIfChanged writes it under currentFile.
	                    	lastChangeTime = System.currentTimeMillis();
	                        broadcastLoaded(filename);
	                    }
	        		}
	        		else {
		                // A load result for a file that is no longer current is dropped.
		                if (filename.equals(currentFile)) {
		                	// Picks up the map now registered under this name. mergeFrom runs only
		                	// if that map is a different object from the one in use.
		                	selectCache(filename, true);
                			if (filename.equals(pendingFile)) {
		                		// Already loaded, don't load it again at the end of the current save.
		                		pendingFile = "";
		                	}
		                	lastChangeTime = System.currentTimeMillis();
		                    broadcastLoaded(filename);
		                    // Clearing loadingFile lets loadFile accept this name again later.
		                    loadingFile = "";
		                }
	        		}
	            }
	        }
	        else if ("com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Only the load tracked in loadingFile is reported. Merge loads never set
	            // loadingFile, so their cancellations produce no broadcast.
	            if (filename != null && filename.equals(loadingFile)) {
	                broadcastCancelled(filename);
	                loadingFile = "";
	            }
	        }
	        else if ("com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Mark this filename as not found, e.g. so that next time we know we can skip it.
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false);
                // A merge source that does not exist is marked, so mergeAndDelete will not try it
                // again. Nothing is broadcast for it.
                if (mergeAndDelete) {
                	markNotFound(AudioCacheService.this, filename);
                	return;
                }
	            // A normal load of a missing file ends with a file-less error and frees
	            // loadingFile.
	            if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
	            }
	        }
	        else if ("com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped without a marker, so a later mergeAndDelete
                // for the same name tries again.
                if (mergeAndDelete) {
                	return;
                }
	            if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
	        }
	    }
	}
	private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Finishes downloads that were handed to AudioCacheUpdater. A key releases its slot only if it
     * is still in activeFiles. SAVED also runs autoplay and rebroadcasts DOWNLOADED, while
     * CANCELLED and ERROR only release the slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239156.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                    	PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    	if (playIntent != null) {
                    		try {
                    			playIntent.send();
                    		}
                    		catch (PendingIntent.CanceledException e) {
                    			// Ignore.
                    		}
                    	}
                    }
                    // Unlike the downloader's DOWNLOADED path, this one does not change the
                    // current map's item state or pin.
                    boolean stopping = isActive(key);
                    if (stopping) {
	                    if (activeFiles != null) {
	                    	activeFiles.remove(key);
	                        if (activeFiles.isEmpty()) {
	                        	activeFiles = null;
	                        }
	                    }
                    }
                    // DOWNLOADED is broadcast for any non-empty key, whether or not it was active.
                    broadcastDownloaded(key, filePath);
                    if (stopping) {
		                // Decrement active file count, and if it's zero, stop the running notification.
		                activeDownloads--;
		                if (activeDownloads <= 0) {
		                	activeDownloads = 0;
		                	saveIfChanged();
		                	stopForeground(true);
		                }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
            	// Nothing is broadcast for an updater cancel or error. A key that is not active
            	// changes nothing.
            	if (key != null && key.length() > 0 && isActive(key)) {
	                if (activeFiles != null) {
	                	activeFiles.remove(key);
	                    if (activeFiles.isEmpty()) {
	                    	activeFiles = null;
	                    }
	                }
	                activeDownloads--;
	                if (activeDownloads <= 0) {
	                	activeDownloads = 0;
	                	saveIfChanged();
	                	stopForeground(true);
	                }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
            	if (key != null && key.length() > 0 && isActive(key)) {
	                if (activeFiles != null) {
	                	activeFiles.remove(key);
	                    if (activeFiles.isEmpty()) {
	                    	activeFiles = null;
	                    }
	                }
	                activeDownloads--;
	                if (activeDownloads <= 0) {
	                	activeDownloads = 0;
	                	saveIfChanged();
	                	stopForeground(true);
	                }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * savingFile and loadingFile name the save and the load in flight, and are empty when there is
	 * none. They stay null until onCreate sets them. startSaving and loadFile compare against them
	 * so the same work is not started twice.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * Names the cache file that the map in cache belongs to. Empty means no file has been selected
	 * yet, and downloads started then are tagged with the empty name.
	 */
	private String currentFile = "";
	/**
	 * Names a load to start once the save in flight ends. The receivers clear it after starting
	 * that load, or once the file has loaded by another route.
	 */
	private String pendingFile = "";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder holding this instance, which lets in-process clients call
		// the public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set up broadcast helper.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Get the notification service to display updates.
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		  	// API 26 requires a channel in which notifications will be posted.
        	NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
            // Creating a channel that already exists does not fail, so running this on every
            // onCreate is fine.
            notificationManager.createNotificationChannel(notificationChannel);
		}
		// Set up local caches.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		// The field initializer passes only deleteCallback, so statusListener is attached here.
		cache.statusListener = statusListener;
		// Set up file downloader receiver.
		if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app239156.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app239156.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app239156.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.FileDownloader.broadcast.ERROR");
            // An intent carrying CATEGORY_DEFAULT matches only filters that list that category, so
            // the category is added to accept broadcasts that carry it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
    		    broadcastManager.registerReceiver(downloaderReceiver,intentFilter);
            }
		}
		// Set up file saver receiver.
		if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app239156.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
    		    broadcastManager.registerReceiver(saverReceiver,intentFilter);
                // savingFile and loadingFile get their empty starting values next to the receivers
                // that clear them.
                savingFile = "";
            }
		}
		// Set up file loader receiver.
		if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
    		    broadcastManager.registerReceiver(loaderReceiver,intentFilter);
                loadingFile = "";
            }
		}
	    if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app239156.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
	}
	
	@Override
	public void onDestroy() {
		// Clean up receivers.
		if (downloaderReceiver != null) {
		    broadcastManager.unregisterReceiver(downloaderReceiver);
		    downloaderReceiver = null;
		}
		// savingFile is reset along with the saver receiver. The saveIfChanged below can then
		// start a save, but its result is no longer received here, so lastSaveTime is not updated.
		if (saverReceiver != null) {
		    broadcastManager.unregisterReceiver(saverReceiver);
		    saverReceiver = null;
		    savingFile = "";
		}
		if (loaderReceiver != null) {
		    broadcastManager.unregisterReceiver(loaderReceiver);
		    loaderReceiver = null;
		    loadingFile = "";
		}
		if (updaterReceiver != null) {
		    broadcastManager.unregisterReceiver(updaterReceiver);
		    updaterReceiver = null;
		}
		// Save the cache if it has changed.
		saveIfChanged();
		// Clean up caches.
		if (cache != null) {
			// Detaching the callbacks stops a map still held in the static registry from calling
			// back into this destroyed instance.
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		// Only this instance's reference is dropped. Any registration of the map in caches
		// remains, so a later instance's selectCache can reuse it.
		cache = null;
		// Done.
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Broadcasts an error without a file.
	 */
	final void broadcastError() {
        // EXTRA_FILE is sent as an empty string rather than left out, so a receiver reading it
        // gets an empty string instead of null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an error for the specified file.
	 */
	private final void broadcastError(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an error with a message for the specified key.
	 */
	final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes under a literal key that none of this class's constants names.
        // EXTRA_FILE carries the item key here, not a cache file name.
        intent.putExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE", message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that loading or saving the cache file was cancelled.
	 */
	final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the cache file has been saved.
	 */
	private final void broadcastSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the cache file has been loaded.
	 */
	final void broadcastLoaded(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
	
    /**
     * Broadcasts that the file is already in the cache at the specified path.
     */
    private final void broadcastAlreadyInCache(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }
    
	/**
	 * Broadcasts that the file is being downloaded to the specified path.
	 */
	private final void broadcastDownloading(String key, String filePath) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_DOWNLOADING);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, key);
	    intent.putExtra(EXTRA_TO_PATH, filePath);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the file has been downloaded to the specified path.
	 */
	final void broadcastDownloaded(String key, String filePath) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_DOWNLOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, key);
	    intent.putExtra(EXTRA_TO_PATH, filePath);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the file at the specified path has been deleted.
	 */
	final void broadcastDeleted(String key, String filePath) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_DELETED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, key);
	    intent.putExtra(EXTRA_TO_PATH, filePath);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts a state change of a cache item.
	 */
	private final void broadcastStatusChanged(String key, CacheItem.CacheState state) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_STATUS_CHANGE);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The state is sent as its enum name, so a receiver can restore it with
	    // CacheItem.CacheState.valueOf.
	    intent.putExtra(EXTRA_STATUS, state.name());
	    intent.putExtra(EXTRA_FILE, key);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Static, so maps outlive a service instance and are shared by all instances. registerCache
	 * creates it lazily as a ConcurrentHashMap, and it is null until the first registration.
	 */
	private static Map<String,AudioCacheMap> caches;
	
	/**
	 * The broadcast manager to use.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts foreground starts not yet matched by a finished, cancelled or failed download. Each
	 * release clamps it at zero.
	 */
	private int activeDownloads;
	/**
	 * hasChanged() compares this with lastSaveTime. Any item state change moves it forward through
	 * statusListener, and a change of position through setProgress.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * When the save in flight started. A change after it may be missing from that save, so SAVED
	 * sets lastSaveTime to this and not to the time the result arrives.
	 */
	private long saveStartTime;
    /**
     * Keys with a download in flight. Null stands for empty, and ArraySet keeps each key only
     * once.
     */
    private Set<String> activeFiles;
    private CacheManager.StatusListener externalListener;
	
	/**
	 * Passed as the first constructor argument of every AudioCacheMap made in this class.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	
	/**
	 * Adds one active download before entering the foreground. Every call uses the same
	 * notification id, so several downloads share one notification.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * With a live instance, the check and the save happen directly. Otherwise a SAVE_CACHE command
	 * with ONLY_IF_CHANGED is sent, which onStartCommand turns into the same changed check for the
	 * current file.
	 */
	final static void saveCache(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		}
		else {
		 	Intent mainIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
		 	mainIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
		 	context.startService(mainIntent);
		}
	}
	
	/**
	 * A null map removes the name, and a null or empty name is ignored. Registering a name
	 * replaces any map already held under it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				}
				else {
					caches.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is held
	 * under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap m = null;
		if (filename != null && filename.length() > 0 && caches != null) {
			m = caches.get(filename);
		}
		return m;
	}
	
	/**
	 * The marker is stored with apply(). The write to disk happens later, but reads in this
	 * process see the new value at once.
	 */
	private static void markNotFound(Context context, String filename) {
		// Mark this filename as not found, e.g. so that next time we know we can skip it.
		if (filename != null && filename.length() > 0) {
	    	final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	    	if (prefs != null) {
		    	final SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
					editor.putBoolean(KEY_NOTFOUND + filename, true);
					editor.apply();
		    	}
	    	}
		}
	}
	
	/**
	 * Asks AudioCacheLoader to load another cache file in merge mode. The loader receiver then
	 * merges the current map into that file's registered map and deletes the file. Names marked
	 * not found, and the current file, are skipped. If no preferences object is available, the
	 * load goes ahead.
	 */
	public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean proceed = false;
            if (filename.length() > 0) {
            	final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            	if (prefs != null) {
            		proceed = !prefs.getBoolean(KEY_NOTFOUND + filename, false);
            	}
            	else {
            		proceed = true;
            	}
            }
            // loadingFile is not set for merge loads, so a merge can run alongside a normal load
            // without blocking or replacing it.
            if (proceed && !filename.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
    }
	
	/**
	 * Starts AudioCacheLoader for the name unless that same load is already in flight. Null and
	 * empty names are ignored, which covers onStartCommand passing null when no file is current.
	 */
	final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            // loadingFile is set before the service starts, so a repeated call in the meantime is
            // refused.
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFile)) {
            	pendingFile = "";
            }
        }
    }
	
	/**
	 * Switches to the cache stored in the given file.
	 */
	public final void setCurrentFile(String filename) {
    	if (filename.length() > 0) {
    		if (cache != null) {
    			if (filename.equals(currentFile)) {
    				return;
    			}
    			// Before switching, the outgoing map is registered under its own name so it can be
    			// found again, and a save of it under that name is started.
    			if (currentFile != null && currentFile.length() > 0) {
                	registerCache(currentFile, cache);
    				saveFile(currentFile);
    			}
    		}
    		// Merging is allowed only when no file was current before. This lets the map used
    		// before the first selection be folded into a map already registered for the new file.
    		selectCache(filename, currentFile == null || currentFile.length() <= 0);
    	}
    }
	
	/**
	 * Saves the current file only when a change is newer than the start of the last completed
	 * save. startSaving ignores an empty currentFile.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			saveFile(currentFile);
		}
	}

	/**
	 * A save for the name already being saved is refused, not queued. The intent carries only the
	 * file name, so the map is registered under that name first.
	 */
	private void startSaving(String filename, AudioCacheMap sourceCache) {
        if (filename != null && filename.length() > 0 && sourceCache != null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, sourceCache);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }
	
	/**
	 * Always saves the map in use, under whatever name is given, even when that name is not
	 * currentFile.
	 */
	private void saveFile(String filename) {
        startSaving(filename, cache);
    }
	
	/**
	 * Strictly greater, so a change in the same millisecond as the start of a completed save counts
	 * as saved. For example, a change at 1000 and a save started at 1000 gives false.
	 */
	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Makes the map registered under the name current. If none is registered, a fresh empty map is
	 * created, given this service's callbacks and registered, and a load of the file is started.
	 */
	private void selectCache(String filename, boolean mergeAllowed) {
		AudioCacheMap otherCache = getCache(filename);
		if (otherCache == null) {
		    // Create a new cache.
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			// Try to load the file - load in the background until it is finished.
			loadFile(filename);
		}
		else if (otherCache != null) {
			otherCache.deleteCallback = deleteCallback;
			otherCache.statusListener = statusListener;
			// The outgoing map's items are merged only when merging is allowed and the two are
			// different objects, so a map is never merged into itself.
			if (mergeAllowed && cache != null && otherCache != cache) {
				otherCache.mergeFrom(cache);
			}
			cache = otherCache;
		}
		// currentFile changes even when loadFile declines because that name is already loading.
		currentFile = filename;
	}

	/**
	 * Returns the progress for this item, or -1 if there is no cache.
	 */
	@Override
	public final int getProgress(String key) {
		return (cache != null) ? cache.getProgress(key) : -1;
	}
	
	/**
	 * Updates the progress for a specified key.
	 */
	public final void setProgress(String key, int value) {
		if (cache != null) {
			cache.setProgress(key, value);
			lastChangeTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Updates the progress and state for a specified key.
	 */
	public final void setProgress(String key, int value, CacheItem.CacheState newState) {
		if (cache != null) {
			// This overload does not move lastChangeTime itself. Only a state change that reaches
			// statusListener marks the cache as changed.
			cache.setProgress(key, value, newState);
		}
	}
	
	/**
	 * Updates the state for a specified key.
	 */
	public final void setState(String key, CacheItem.CacheState newState) {
		if (cache != null) {
			cache.setState(key, newState);
		}
	}

	/**
	 * Returns the state for this item, or NONE if there is no cache.
	 */
	@Override
	public final CacheItem.CacheState getState(String key) {
		return (cache != null) ? cache.getState(key) : CacheItem.CacheState.NONE;
	}

	/**
	 * Called by a map when it deletes one of its files. A failure becomes an error broadcast whose
	 * message is formatted with the file path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            }
            else {
                broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

	/**
	 * Declared after deleteCallback because field initializers run in textual order. If it were
	 * declared earlier, the map would receive a null callback.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	/**
	 * A map keeps this listener after it stops being current, so a state change in it still moves
	 * lastChangeTime and is rebroadcast.
	 */
	private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, final CacheItem.CacheState newState) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(key, newState);
			// Pass the status change onto a listener registered within the same process,
			// if it was registered.
			if (externalListener != null) {
				externalListener.onStatusChanged(key, newState);
			}
        }
	};
    
	/**
	 * Built once and kept. Callers change the content text and progress on this shared builder, so
	 * each build carries the last values set.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
			    .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START and SET_ITEM change nothing here. A START command still creates the service if it
		// is not running.
		if (action.equals(ACTION_START)) {
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	if (filename == null || filename.length() == 0) {
            	// Use current cache if cache filename was not specified.
        		filename = (currentFile != null && currentFile.length() > 0) ? currentFile : null;
            }
        	boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
        	// onlyIfChanged defaults to false, so a plain SAVE_CACHE starts a save whenever a name
        	// is known.
        	if (!onlyIfChanged || hasChanged()) {
	    	    saveFile(filename);
	        }
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    if (filename == null || filename.length() == 0) {
            	// Use current cache if cache filename was not specified.
        		filename = (currentFile != null && currentFile.length() > 0) ? currentFile : null;
            }
    	    loadFile(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// The returned boolean is dropped. Failure shows only as the absence of any download
			// broadcast.
			download(key, overwrite, autoplay, playIntent);
		}
		else if (action.equals(ACTION_DELETE)) {
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
        	delete(key);
		}
		// START_NOT_STICKY means that if the process is killed, the service is not recreated until
		// it is started or bound again.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// No special handling for now.
	}

	/**
	 * Returns the CacheItem for this key.
	 */
	public final CacheItem getItem(String key) {
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}

	/**
	 * Returns true if this file is in the AudioCache.
	 */
	public final boolean contains(String key) {
	    return (cache != null) ? cache.contains(key) : false;
	}
	
	/**
	 * Returns true if this key is currently downloading to the cache.
	 */
	final boolean isActive(String key) {
		// A null key, or no active set, gives false.
		return (activeFiles != null && key != null) ? activeFiles.contains(key) : false;
	}
	
	/**
	 * Creates the set on first use. Adding a key that is already there leaves the set unchanged.
	 */
	private void addActiveFile(String key) {
		if (activeFiles == null) {
			activeFiles = new ArraySet<String>();
		}
		activeFiles.add(key);
	}
	
	/**
	 * Returns true if this file is already in the AudioCache.
	 */
	public final boolean isCached(String key) {
	    return (cache != null) ? cache.isCached(key) : false;
	}
	
	/**
	 * Returns the cache filepath for this audio cache item.
	 */
	public final String getFilePath(String key) {
	    return (cache != null) ? cache.getFilePath(key) : "";
	}
	
	/**
	 * Tells the cache whether or not this file is protected.
	 */
	public final void setPinned(String key, boolean pinned) {
		if (cache != null) {
	        cache.setPinned(key, pinned);
		}
	}

	public final String getTempPath(String key) {
		return (cache != null) ? cache.getTempPath(key) : "";
	}
	
    public final boolean download(final String key, final boolean autoplay) {
        return download(key, false, autoplay, null);
    }
	
    /**
     * Starts a download into the current map, or reports a cached copy that is still on disk.
     * Returns true when the key is already active, when the cached file exists, or when a new
     * download is started. Returns false when there is no map, the key is null or empty, or
     * storage is unavailable.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent playIntent) {
    	// An active key returns true before any other check, so a repeated request starts no
    	// second download and counts no second foreground start.
    	if (isActive(key)) {
    		return true;
    	}
        if (cache != null && key != null && key.length() > 0){
            if (!overwrite && cache.isCached(key)) {
        		String filePath = cache.getFilePath(key);
            	// A cached entry whose file is gone from disk falls through to a fresh download.
            	if (new File(filePath).exists()) {
	                cache.setState(key, CacheItem.CacheState.READY);
	                broadcastAlreadyInCache(key, filePath);
	                return true;
            	}
            }
            boolean storageAvailable = StorageUtils.isStorageAvailable();
            if (storageAvailable) {
            	// QUEUED is set here. DOWNLOADING comes later, when the downloader's broadcast
            	// arrives.
            	cache.setState(key, CacheItem.CacheState.QUEUED);
            	File localDir = new File(cache.getDirectory());
                localDir.mkdirs();
                String filePath = cache.createTempPath(key);
                // The temp path becomes the item's path, and EXTRA_TO_PATH below reads it back
                // from the map, so the downloader writes straight to that path.
                cache.setPath(key, filePath);
    		    Intent downloadIntent = new Intent(this, FileDownloader.class);
        	    downloadIntent.putExtra(EXTRA_FROM_URI, key);
        	    downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
        	    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        	    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        	    // The cache file name tags the download, so the receivers can tell whether its
        	    // results belong to the map that is current when they arrive.
        	    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playIntent != null) {
                	downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                }
                // Once past the cached-file check above, a file left at the path (e.g. by a
                // cancelled download) is replaced by a fresh download.
                downloadIntent.putExtra(EXTRA_OVERWRITE, true);
                ArrayList<String> unacceptable = new ArrayList<String>();
                // An HTML response is not accepted as an audio download.
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each started download adds one to activeDownloads here. The matching release
                // happens in a receiver when the download finishes, is cancelled or fails.
                startForegroundNotification(notification);
        	    startService(downloadIntent);
        	    addActiveFile(key);
                return true;
            }
        }
        return false;
    }

    /**
	 * Stops downloading an item that is queued or downloading.
	 */
	public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
		    CacheItem.CacheState existingState = cache.getState(key);
		    // Only QUEUED or DOWNLOADING items get a cancel request. This method does not change
		    // the state; the downloader's CANCELLED broadcast does that in the receiver.
		    if (existingState == CacheItem.CacheState.QUEUED || existingState == CacheItem.CacheState.DOWNLOADING) {
	            Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
	            cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
	            startService(cancelIntent);
        	}
        }
	}

	/**
	 * Deletes the cached file for this key.
	 */
	public final boolean delete(final String key) {
        // Returns true once a deletion is under way, or when the file was already gone. Returns
        // false when there is no map, the key is null or empty, storage is unavailable or the key
        // is not cached. The deletion's own result arrives later by broadcast.
        if (cache != null && key != null && key.length() > 0) {
        	boolean storageAvailable = StorageUtils.isStorageAvailable();
            if (storageAvailable && cache.isCached(key)) {
	            final String filePath = cache.getFilePath(key);
	            // The callback may run after onDestroy has cleared the cache field, so it records
	            // the result in the map that held the file.
	            final AudioCacheMap itemCache = cache;
	            // An empty recorded path skips both branches, yet the method still returns true.
	            if (filePath != null && filePath.length() > 0) {
	            	if (new File(filePath).exists()) {
		                final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
		                    @Override
		                    public void onDeleted(boolean success) {
		                    	if (success) {
		                            itemCache.setPinned(key, false);
		                    		// After deletion the item is unpinned and left READY, the same
		                    		// state a missing file gets below.
		                    		itemCache.setState(key, CacheItem.CacheState.READY);
		                            broadcastDeleted(key, filePath);
		                    	}
		                        else {
		                            broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
		                        }
		                    }
		                });
		                deleter.execute(filePath);
	            	}
	            	else {
                        // A missing file is treated as already deleted, but no DELETED broadcast
                        // is sent for it.
                        cache.setPinned(key, false);
                		cache.setState(key, CacheItem.CacheState.READY);
	            	}
	            }
	            return true;
            }
        }
        return false;
	}
}
