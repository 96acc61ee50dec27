/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to listeners in the same process through LocalBroadcastManager. Each
 * step records a PlaylistStatus in a volatile field and under the "STATUS" key of a private
 * SharedPreferences file, which the static isLoading, isExpanding and isSavingOrExpanding helpers
 * read back. The static currentPlaylist passes playlists between requests: a successful load or
 * expand replaces it, expand reads it as its source, and save writes it out. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the loader and builder the worker is
 * using.
 */
package com.mivorio.dev137436.app239156;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast7893_PlaylistManager extends IntentService {
    public final static String PREFS_NAME = "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager";
    public final static String ACTION_LOAD_PLAYLIST = "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager." +
            "action.LOAD";
    public final static String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager." +
            "action.EXPAND";
    public final static String ACTION_SAVE_PLAYLIST = "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager." +
            "action.SAVE";
    public final static String ACTION_CANCEL = "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager." +
            "action.CANCEL";
    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager" +
            ".broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager" +
            ".broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager" +
            ".broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager" +
            ".broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager" +
            ".broadcast.ERROR";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app239156.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.mivorio.dev137436.app239156.PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILENAME = "com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app239156.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app239156.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app239156.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app239156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app239156.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app239156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used as the max age when a load
     * intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    public final static long LOAD_STALE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Volatile because these are written on the worker thread in onHandleIntent and read or
     * changed from onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by ACTION_CANCEL, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the task of the latest load or save; savePlaylist replaces it with a write task.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives the service instance and is shared with the rest of the process;
     * setCurrentPlaylist, sendLoadedBroadcast and sendExpandedBroadcast replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Podcast7893_PlaylistManager() {
        super(Podcast7893_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
     * maxAgeMillisecs > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast7893_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status last committed by any instance and returns UNKNOWN when the key is absent.
     * A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return PREFS_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so this is true while either kind of request is building a
     * playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skips the loader while SAVING because the loader field then holds the save task writing
        // the playlist, which should not be marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so even an empty filename
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent passes 0,
                // which disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_STALE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over the result. Even if a playlist was read,
                    // CANCELLED_LOADING overwrites FRESH and an error broadcast goes out instead
                    // of PLAYLIST_LOADED.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        sendLoadedBroadcast(filename, playlist);
                    } else {
                        sendNotLoadedBroadcast(filename);
                    }
                } else {
                    // Reached for a null or empty filename; sendErrorBroadcast adds EXTRA_FILENAME
                    // for the empty string but not for null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the source stays fixed for this request even if
                // currentPlaylist is replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = sourcePlaylist.playlistId;
                    // Each resource ID defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an ID that does not exist.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Because "".equals(null) is false, a null filename with the flag set still
                    // gives true. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building so that a cancel which arrived earlier skips the
                    // resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.playlistName);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] trackTitles = resources.getStringArray(titlesId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsId);
                                final String[] itemTypes = resources.getStringArray(trackTypesId);
                                final Playlist.PlaylistBuilder playlistBuilder = builder;
                                // Copies volumes, audio session and item index from the source, so
                                // the expanded playlist keeps the source's playback settings and
                                // position.
                                playlistBuilder.alarmVolume = sourcePlaylist.alarmVolume;
                                playlistBuilder.audioSessionId = sourcePlaylist.audioSessionId;
                                playlistBuilder.currentVolume = sourcePlaylist.currentVolume;
                                playlistBuilder.itemIndex = sourcePlaylist.itemIndex;
                                expandedPlaylist = playlistBuilder
                                        .addTracks(files, trackTitles, trackDescriptions, itemTypes)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled during build by onStartCommand or onDestroy is reported
                    // as CANCELLED_EXPANDING, whether or not build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. sendExpandedBroadcast
                        // replaces currentPlaylist only after this call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            sendExpandedBroadcast(playlistId, expandedPlaylist);
                        }
                        // Saving comes after the expanded broadcast, so listeners receive
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No current playlist exists to expand, so the error broadcast carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here means a null playlist or
                // empty name still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach work already running on the worker thread.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any loader or builder
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still handed on and queued, and it reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so a readStatus call right after this sees the
                // new value.
                editor.putString(key, status.name()).commit();
            }
        }
    }

    private void setStatus(PlaylistStatus s) {
        // Keeps the in-memory copy, used by the broadcasts and onDestroy, in step with the
        // persisted copy that the static helpers read.
        status = s;
        putStatus("STATUS", s);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing, or an I/O
     * error occurs. On cancel the status stays LOADING; a failed open stores ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTimeMillisecs;
                startTimeMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: a start time of 1,000,000 with a file timestamp of 900,000 gives an
                    // age of 100,000, which is fresh under the one-day limit. A timestamp later
                    // than the start time gives a negative age, which also counts as STALE.
                    final long ageMillisecs = startTimeMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // AudioService gets the new playlist here, before sendLoadedBroadcast
                        // makes it currentPlaylist.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlistToSave, String saveFilename) {
        // A null playlist, a null or empty filename, or an IOException from write all fall through
        // to ERROR_SAVING and an error broadcast.
        if (playlistToSave != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader for writing; this replaces any load task held in the
            // loader field.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(saveFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(saveFilename, null);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendExpandedBroadcast(String expandedPlaylistId, Playlist expandedPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before the broadcast is sent, so receivers calling getCurrentPlaylist get the
        // expanded list.
        currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before sending, so receivers of PLAYLIST_LOADED get this playlist from
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell a cancellation from a failure; the
        // filename and playlist id extras are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
