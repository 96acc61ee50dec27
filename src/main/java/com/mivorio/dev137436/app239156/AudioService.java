/*
 * Plays the current Playlist through one MediaPlayer, driven by start intents (onStartCommand) and
 * by bound screens calling public methods. A PLAY for a playlist the service lacks sends the
 * request's load intent, and the manager later hands the playlist over through the static
 * onPlaylistLoaded. prepare picks the source per track type: asset, local file, the bound cache's
 * download, or streaming. All work runs on the main thread, and every state change goes through
 * setState, which broadcasts it and drives the once-a-second position broadcasts.
 */
package com.mivorio.dev137436.app239156;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist's tracks with one MediaPlayer. It is started with the actions below and
 * bound by the screens; while it plays it is a foreground service with a notification that opens the
 * playlist's screen. State changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE_PREFIX = "com.mivorio.dev137436.app239156.";
    public static final String ACTION_START = PACKAGE_PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PACKAGE_PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE_PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE_PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE_PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE_PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PACKAGE_PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE_PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = PACKAGE_PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PACKAGE_PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE_PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PACKAGE_PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = PACKAGE_PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_FILE = PACKAGE_PREFIX + "extra.FILE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PACKAGE_PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE_PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE_PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running service, for the static hand-over of loaded playlists. Main thread only.
     */
    private static AudioService instance;

    /**
     * Set by the screens: 2 for a podcast player, 3 for the radio.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Mirrored into playlist.playbackState by setState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by prepare: true when the track plays straight from its URL.
     */
    private boolean streaming;
    private boolean useCache = true;
    /**
     * Applied in onPrepared, because a MediaPlayer can only seek once prepared.
     */
    private int seekToOnPrepared;
    /**
     * Non-null while a PLAY waits for this playlist id to be loaded; it is cleared on load,
     * failure or a cancelled load intent.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private String pendingTitle;
    /**
     * Ends a PLAY that waits for its playlist when the manager reports that it could not load it.
     */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingPlaylistId != null) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            // The receiver unregisters itself on any matching broadcast, even when no PLAY is
            // pending any longer.
            broadcastManager.unregisterReceiver(this);
        }
    };
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * The cache, bound while the service runs: a track it holds plays from the downloaded file.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // Any other binder type leaves cacheService null; until it connects, every remote
                // track streams.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                intent.putExtra(EXTRA_FILE, getCurrentItem() != null ? getCurrentItem().url : null);
                broadcastManager.sendBroadcast(intent);
                // Reposts itself every second while Playing; setState removes it on every change,
                // so only one copy is ever queued.
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The handler is tied to the main looper, so the position updates and the static
        // hand-overs run on the thread that owns the service's fields.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NotificationChannel exists only from API 26, and there a foreground notification needs a
        // registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // LocalBroadcastManager ignores a receiver that is not registered, so this works whether
        // or not a PLAY was waiting.
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        unbindService(cacheConnection);
        // A newer instance created in the meantime keeps its static reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, and START_NOT_STICKY keeps the system from restarting
        // the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // playerType changes only when the extra is present, so an intent without it keeps the
            // type set earlier.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist == null) {
                broadcastError(getString(R.string.error_no_playlist));
            } else if (playlist.moveToPrevious()) {
                prepare(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist == null) {
                broadcastError(getString(R.string.error_no_playlist));
            } else if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for a playlist the service lacks sends the load intent and plays once the manager
     * hands the playlist over (onPlaylistLoaded).
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: the service holds playlist "A" and a PLAY names "B" with a load intent; the
        // track, seek and title are stored, the intent is sent, and playback waits. A PLAY naming
        // "A", or one without a load intent, plays at once.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingSeekTo = seekTo;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (prefix != null) {
                // The manager's failure broadcasts are named from the prefix it passed. Without a
                // prefix no failure is heard, and the PLAY waits until a matching playlist
                // arrives.
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // Unregistering first keeps a second waiting PLAY from registering the receiver
                // twice.
                broadcastManager.unregisterReceiver(loadFailedReceiver);
                broadcastManager.registerReceiver(loadFailedReceiver, filter);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        play(index, seekTo);
    }

    /**
     * Plays the track at index (the current one when index is -1); a paused track resumes.
     */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // -1 means the current track, or the first when none has been chosen yet.
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        }
        // Resuming needs the same index and a live player; any other case builds a fresh player. A
        // seek of 0 resumes where the track paused.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && player != null) {
            if (seekTo > 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(index, seekTo);
        }
    }

    private void prepare(int index, int seekTo) {
        // Releasing first also removes the position updates and drops the old player, so its later
        // callbacks fail the mp != player checks.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // When the playlist has no item at that index, the current index stays as it was.
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        seekToOnPrepared = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist's folder: folder "music" and url
                // "a.mp3" open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has returned.
                afd.close();
            } else if (item.isLocalFile()) {
                player.setDataSource(item.url);
            } else if (item.isDownloadable() && useCache && cacheService != null && cacheService.isCached(item.url)) {
                player.setDataSource(cacheService.getFilePath(item.url));
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
        } catch (IOException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            // Some IOExceptions have no message, so the track's URL is reported instead.
            broadcastError(e.getMessage() != null ? e.getMessage() : item.url);
            return;
        }
        // player is already set, so the broadcasts below and the notification text describe the
        // new track. The order is track change, state Preparing, text, then the foreground
        // notification.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        setState(PlaybackState.Preparing);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        startForeground(R.id.audio_playback_notification, buildNotification());
        // Preparing goes on in the background; playback starts in onPrepared.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that has since been replaced.
        if (mp != player) {
            return;
        }
        if (seekToOnPrepared > 0) {
            mp.seekTo(seekToOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC tells the playlist this advance comes from a finished track; when it does not
        // move, the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            prepare(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The item is read before stop(), because stop releases the player and getCurrentItem then
        // returns null.
        AudioItem item = getCurrentItem();
        stop();
        broadcastError(getString(R.string.error_playing_track, item != null ? item.url : ""));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    public void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Leaves the foreground but keeps the notification on screen while paused.
            stopForeground(false);
        }
    }

    public void stop() {
        // The Stopped broadcast is sent while the player still exists, so it carries the track
        // that was playing. The service then leaves the foreground, removes its notification and
        // stops itself.
        setState(PlaybackState.Stopped);
        releasePlayer();
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        // Any queued position update is removed first, so entering Playing again never leaves two
        // loops running.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // The notification opens the playlist's own screen, or the app's launch screen when the
        // playlist names none. playlist must be non-null here, which prepare ensures.
        Intent open = playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        open.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
        // CLEAR_TOP with SINGLE_TOP brings back a running copy of the screen, with the new extras,
        // rather than stacking another.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist.playlistName != null ? playlist.playlistName : getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    /**
     * Hands a playlist that a manager loaded to the running service; called on the manager's
     * worker thread. A PLAY waiting for this playlist then plays its track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread because instance and the pending fields belong to it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist that no PLAY is waiting for, or one with another id, is dropped.
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.playlistId)) {
                    service.pendingPlaylistId = null;
                    service.broadcastManager.unregisterReceiver(service.loadFailedReceiver);
                    service.setPlaylist(loaded);
                    // The stored index and seek of the waiting PLAY are used; an index of -1
                    // starts at the playlist's current track.
                    service.play(service.pendingTrackIndex, service.pendingSeekTo);
                }
            }
        });
    }

    /**
     * Tells the running service that the playlist with this one's id was expanded into a new
     * instance. A stopped service lets go of its old copy, so the next PLAY of that id loads the
     * new one; a playing service keeps its copy until a screen hands it the new one.
     */
    static void onPlaylistExpanded(final Playlist replaced) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.state == PlaybackState.Stopped && replaced != null
                        && replaced.isSamePlaylist(service.playlist)) {
                    service.playlist = null;
                }
            }
        });
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track plays from its URL rather than from an asset or a file.
     */
    public boolean isStreaming() {
        // false once the player is released, even though the flag keeps its last value.
        return player != null && streaming;
    }

    public AudioItem getCurrentItem() {
        // Without a player there is no current item, even when the playlist has a current index.
        return player != null && playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    /**
     * Whether a track that the cache holds plays from its downloaded file: the podcast screens
     * set true, the radio its cache setting (false).
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * The index of the track in the player, -1 when none is loaded.
     */
    public int getCurrentTrackIndex() {
        return getCurrentItem() != null ? playlist.getCurrentIndex() : -1;
    }

    /**
     * Position in ms, -1 when nothing is loaded.
     */
    public int getCurrentPosition() {
        // While Preparing or Stopped the MediaPlayer is not ready to report a position, so -1 is
        // returned.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Seeks while Preparing or Stopped are dropped; a seek for a new track goes through
        // EXTRA_SEEK_TO instead.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
        }
    }

    /**
     * The current track's title (its URL when it has none), or R.string.no_track. While a PLAY waits
     * for its playlist it is the title that the PLAY named.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item != null) {
            return item.title != null && item.title.length() > 0 ? item.title : item.url;
        }
        // Example: a PLAY waiting for its playlist with title "Morning" shows "Morning"; once its
        // track is prepared, the track's own title or URL is shown.
        return pendingPlaylistId != null && pendingTitle != null ? pendingTitle : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Has no effect until a playlist is set, and the value lives in the playlist, not in
            // the service.
            playlist.repeatMode = repeatMode;
        }
    }

    public static String getPlayAction() {
        return ACTION_PLAY;
    }

    public static String getPauseAction() {
        return ACTION_PAUSE;
    }

    public static String getStopAction() {
        return ACTION_STOP;
    }

    public static String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public static String getNextAction() {
        return ACTION_NEXT;
    }
}
