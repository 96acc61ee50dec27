/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD reads a file through Playlist.PlaylistLoader. EXPAND appends tracks from resource
 * string arrays to the static last playlist through Playlist.PlaylistBuilder. SAVE writes the last
 * playlist to a file. Every state change goes through setStatus, which keeps the volatile field
 * and a SharedPreferences entry in step, so the static readStatus helpers can check progress
 * without the service instance. Cancellation arrives in onStartCommand on the main thread and
 * marks the shared loader and builder that the worker thread is using.
 */
package com.mivorio.dev137436.app239156;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio19808_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread but read by onDestroy on the main thread, hence volatile; the
     * persisted copy in SharedPreferences is what other components see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load and each save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so it stays true for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;
    // Used for expanding and saving
    private static Playlist lastPlaylist;

    /**
     * A max age of 0 turns off the age check in loadPlaylist. An intent without the extra falls
     * back to one day (DateUtils.DAY_IN_MILLIS) in onHandleIntent.
     */
    static Intent createIntent(Context context, String fileName) {
        // The action and extra keys must match the strings onHandleIntent compares and reads.
        Intent ret = new Intent("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.action.LOAD", null, context, Radio19808_PlaylistManager.class);
        ret.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", fileName);
        ret.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return ret;
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an IO error. Cancel
     * and failure return without setting a status, so the caller's LOADING stays in place; the
     * other cases record STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before open, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            loader.open(this, fileName);
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }
            long age = now - loader.timestamp;
            // Example with the one-day default (86,400,000 ms): a timestamp 90,000,000 ms old
            // gives an age above the limit, so the result is STALE. A timestamp ahead of the clock
            // gives a negative age and is also stale. A limit of 0 skips both tests.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name fails here with ERROR_SAVING, and the error broadcast then carries
        // no file name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a new loader replaces any loader left from a load. A CANCEL
        // during the save therefore marks this loader, while onDestroy leaves it alone as long as
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
    }

    /**
     * Reads the persisted status, so any ContextWrapper in the app can ask, and it returns UNKNOWN
     * before the first status is stored. valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the commit so that a broadcast sent right after this call
        // carries the new status.
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status at send time, which is why each caller sets its error status before
        // calling.
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public Radio19808_PlaylistManager() {
        // Name the worker thread after this class.
        super("Radio19808_PlaylistManager");
    }

    /**
     * Called when IntentService is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only to receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public static String getPrefix () {
        return "com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.";
    }

    static Playlist getLastPlaylist () {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but a save in progress is left alone so
        // the file write is not stopped partway.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called when an Intent is handled using startService.
     * Runs on a worker thread.
     *
     * This method is automatically run on a worker thread serially from a queue of Intents.
     * Once this method has exited, the worker thread is put on hold to handle more Intents.
     * When there are no more Intents in the queue, the worker thread exits and stops itself.
     *
     * @param intent The Intent object that was included in startService call
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the extras are read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day; createIntent always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over a loaded result. builder still holds the builder from
                    // any earlier EXPAND in this instance, so its cancelled state counts here too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Notify OK
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Kept as the last playlist before the broadcast, so receivers can
                            // fetch it with getLastPlaylist and a later EXPAND or SAVE works on
                            // it.
                            setLastPlaylist(playlist);
                            intent2.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", fileName);
                            intent2.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        // Notify not OK
                        Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader reported failure.
                        intent2.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // A missing or empty file name skips loading altogether.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the last playlist with the track data from resource arrays
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = getLastPlaylist();
                // EXPAND works only on a playlist already stored by a load, an expand or
                // setLastPlaylist.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.playlistId;
                // Each resource id defaults to 0 when its extra is absent, so callers must supply
                // all four arrays.
                final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME");
                // A save needs the flag and a non-empty name. A null name passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        builder = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.playlistName);
                        if (builder != null) {
                            // Track data is given in arrays
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder starts from the source playlist's own arrays, and
                            // addTracks then appends the resource arrays. Example: a playlist of 3
                            // tracks plus 2 resource entries gives 5 tracks.
                            builder.fileNames = sourcePlaylist.fileNames;
                            builder.titles = sourcePlaylist.titles;
                            builder.descriptions = sourcePlaylist.descriptions;
                            builder.trackTypes = sourcePlaylist.trackTypes;
                            playlist = builder.addTracks(
                                    fileNames,
                                    titles,
                                    descriptions,
                                    trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel during the build is reported as CANCELLED_EXPANDING even if build
                // returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast and before any
                    // save.
                    AudioService.onPlaylistExpanded(playlist);
                    // Notify OK
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        setLastPlaylist(playlist);
                        intent2.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    // If requested, save the expanded playlist to the given file
                    if (save) {
                        // The status then moves on from EXPANDED to SAVING and ends at SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was stored last; if there is none, savePlaylist reports
                // ERROR_SAVING.
                playlist = getLastPlaylist();
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so a CANCEL takes effect at
        // once instead of waiting behind the work already queued.
        if (intent != null && "com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancel checks.
            stopSelf();
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where
        // that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
