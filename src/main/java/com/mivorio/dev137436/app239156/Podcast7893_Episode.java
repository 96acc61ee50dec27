/*
 * Shows one podcast episode from a playlist and controls its playback through two bound services:
 * an audio service that plays the track and a cache service that stores downloads, states and
 * saved positions. onStart fetches the playlist, shows the track, starts and binds both services
 * and registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so service references and receivers exist only between start and
 * stop. Service connections, broadcasts, clicks and menus all feed shared helpers that redraw the
 * seek bar, clock, play/pause buttons, status line and menu items from trackIndex, playlist and
 * the two service references.
 */
package com.mivorio.dev137436.app239156;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * trackIndex is the episode shown on screen, while playlist.getCurrentIndex() is the episode the
 * playlist treats as current. They differ when the user browses to another episode while one
 * plays, and most checks below compare one of them against the audio service's track.
 */
public class Podcast7893_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate looks it up once through ActivityIds.getIndex; showTrack uses it to
     * build a page title.
     */
    int activityIndex = -1;
    /**
     * audioServiceBinding is set as soon as bindService is called and is cleared only in onStop.
     * Together with audioServiceBound it keeps onStart and startAudioService from binding a second
     * time while a connection is pending or after a disconnect.
     */
    private boolean audioServiceBound, audioServiceBinding;
    /**
     * cacheStarted is set in onStart before the cache service is started and bound. onStop unbinds
     * when either flag is set, then clears both, so the next onStart binds again.
     */
    private boolean cacheBound, cacheStarted;
    private View buttonsView;
    /**
     * -1 means no episode is shown. Only showTrack changes it, and only when the playlist has an
     * item at the new index. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * May be replaced by the audio service's own instance when the two are the same playlist, so
     * this screen and the service then share current index and playback state.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Looked up lazily by the helpers that use it and set back to null in onStop, so the next
     * start looks the view up again.
     */
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick; decides whether the next tick shows or hides the clock.
     */
    private boolean blinkOn;
    private TextView statusText;
    private TextView currentTimeView, totalTimeView;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    private ImageButton playButton, pauseButton;
    /**
     * Captured in onCreateOptionsMenu and null until the menu is first inflated, which is why
     * every update method checks each item for null.
     */
    private MenuItem goToTrackItem, downloadItem, deleteItem, cancelDownloadItem;
    private ProgressBar downloadProgress;
    /**
     * Replaced from preferences on every onStart. With STREAM, an uncached remote episode plays by
     * streaming. With any other mode it is downloaded with autoplay instead.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the activity, so its delayed tasks run on the thread that builds the activity;
     * only the delayed status restore after a deletion uses it.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so the value is shared by every instance. When false, the download context items and
     * all three download menu items stay hidden.
     */
    private static boolean downloadEnabled = true;
    /**
     * Replaced by applyToolbarColor. The initial value is kept only when no colour is passed in
     * and the theme has no toolbar_theme attribute.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Last swatch colour received in onToolbarSwatchReady; painted on the header and control
     * backgrounds.
     */
    private int headerColor;
    /**
     * One checker shared by all instances; isParentReachable asks it about this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Attached to the play button in onCreate, and to the buttons container by
     * updateControlButtons whenever the screen is not playing this track.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred playMode. The context menu's stream item forces STREAM instead.
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Attached to the pause button, and to the buttons container while this track is playing.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Does nothing unless the audio service is on this exact track; see pausePlayback.
            pausePlayback();
        }
    }

    /**
     * Reconciles the service's playlist with this screen's when the bind completes, then refreshes
     * the seek bar, menu and blink state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the binder's reference yields null, the method returns before audioServiceBound
            // is set, so the screen behaves as if the service were unbound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Runs before the playlist is reconciled, so the bar shows whatever the service is
            // doing at bind time.
            updateSeekBar();
            // With a playlist of our own there are three cases. If the service holds none, it is
            // given ours. If it holds the same one, its instance is adopted. If it holds another,
            // that playlist is replaced only when it is not preparing, playing or paused. An
            // active foreign playlist is left alone.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value AudioServiceReceiver requires before it treats a
                    // state broadcast as meant for this screen, and the value checked below when
                    // adopting the service's playlist.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                } else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
                        && currentPlaylist.playbackState != AudioService.PlaybackState.Playing
                        && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Forces onPrepareOptionsMenu to run again now that the service is known, so "go
                // to current track" can appear.
                supportInvalidateOptionsMenu();

                // When the shown episode is the playlist's current one and the service is paused
                // on the same item, the clock resumes blinking after a restart.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null
                            && AudioItem.areSame(currentItem, audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            }
            else {
                // Without a playlist of our own, the service's playlist is adopted only if it is
                // non-empty, was set with player type 2, and its ownerClassName equals or is
                // contained in this class's name. Its current track is then shown.
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.playerType == 2) {
                        String activityClassName = Podcast7893_Episode.this.getClass().getName();
                        if (activityClassName.equals(currentPlaylist.ownerClassName)
                                || activityClassName.contains(currentPlaylist.ownerClassName)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioServiceBinding is not cleared here, so onStart does not bind again until onStop
            // has reset both flags.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service connects, this selects its cache file, refreshes the status line and
     * seek position for the shown episode, and updates the download items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound even when the reference yields null; the null check below then skips
            // all use of the service.
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file before merging the per-activity file named below.
                // onStart repeats the same two calls when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast7893_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.url);
                        // When the service is on this track, updateSeekBar owns the position and
                        // the saved cache progress is not applied over it.
                        boolean isCurrentTrack = audioService != null
                                && playlist.isSamePlaylist(audioService.getCurrentPlaylist())
                                && audioService.getCurrentTrackIndex() == trackIndex;

                        if (!isCurrentTrack) {
                            updateSeekBarFromCache(item.url);
                        }
                    }

                    // Runs even when the playlist has no item at trackIndex, so the items are
                    // hidden consistently.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Blinks the elapsed-time view while paused. stopBlinking stops the timer and forces the view
     * back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Shows the view when blinkOn is true, then flips the flag, so successive ticks
                // alternate between visible and invisible.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Polls the service for position. Each run reposts itself after 1000 ms while the service is
     * playing, and stops once the service pauses or stops, or once seekBar or audioService is
     * null.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null
                    && audioService != null
                    && (audioService.isPlaying()
                        || audioService.isPaused())) {
                // The bar and clock change only when the service is on this playlist and this
                // track, but polling continues while any track plays.
                boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && audioService.getCurrentTrackIndex() == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getCurrentPosition();
                    String displayText = "";
                    // A zero or negative position shows "0:00" and an empty bar.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        displayText = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        displayText = "0:00";
                    }
                    setCurrentTime(displayText);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles playback broadcasts from the audio service: state changes, position updates, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app239156.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.STATE");
                int receiverPlayerType = intent.getIntExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app239156.extra.CURRENT_ITEM");
                // The broadcast counts as this screen's only when it carries player type 2, the
                // playlist's current index is the shown index, and the broadcast item matches the
                // playlist's current item. Any other state broadcast resets the bar, shows the
                // play button and stops blinking.
                boolean isForThisTrack = receiverPlayerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && AudioItem.areSame(currentItem, playlist.getCurrentItem());
                if (isForThisTrack) {
                    // PlaybackState.valueOf throws for a missing or unknown state name.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        // Playing may mean the service moved to a track other than the one shown,
                        // so the "go to current track" item is re-evaluated.
                        updateGoToTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updateControlButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev137436.app239156.broadcast.POSITION_CHANGED".equals(action)) {
                // Applied only when the broadcast's file equals the shown episode's URL. The
                // position is also saved to the cache, so reopening the episode restores it.
                String file = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app239156.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up if onStop cleared it.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev137436.app239156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev137436.app239156.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to a new track. The default -1 and the shown
                // index both leave the display unchanged.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev137436.app239156.broadcast.ERROR".equals(action)) {
                // Error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reflects file download progress, cancellation and errors, each only for the shown episode's
     * URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                // Empty or missing URLs are ignored, and getCurrentFile returns "" when no episode
                // is shown, so nothing matches then.
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app239156.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app239156.extra.TOTAL_BYTES", 0);
                        // With a known total, the status reads "x of y" and the progress bar gets
                        // max and progress from TimeFormatter.toProgressValue. The bar hides once
                        // progress reaches the total, for example when progress and total convert
                        // to the same value.
                        if (totalBytes > 0) {
                            String displayMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(displayMessage);

                            int displayBytes = TimeFormatter.toProgressValue(progressBytes);
                            int displayTotalBytes = TimeFormatter.toProgressValue(totalBytes);

                            // The progress bar is looked up lazily here as well, because this
                            // broadcast can arrive before hideDownloadProgress has run.
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(displayTotalBytes);
                                downloadProgress.setProgress(displayBytes);
                                downloadProgress.setVisibility(displayBytes < displayTotalBytes ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            // With total 0 or absent, only the byte count is shown and the
                            // progress bar is left untouched.
                            String displayMessage = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(displayMessage);
                        }

                        // Menu items may change once a download starts, for example download
                        // becomes cancel.
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // Status shows cancelled and the bar is hidden; the menu then offers
                        // download again.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // A non-empty message extra is shown in the error template; otherwise the
                        // generic ERROR label is used.
                        String message = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts about loading, downloading, completion, deletion,
     * cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FILENAME");
                // Only the two cache file names this screen uses trigger a menu refresh, because
                // cached states may have changed after loading.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast7893_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Moving into the downloading state changes which of download and cancel is
                    // shown.
                    if (uri.equals(getCurrentFile())) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app239156.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // An episode that has just downloaded and one that was already cached are
                    // treated the same way: bar hidden, menu refreshed, status DOWNLOADED, and the
                    // state saved together with the live position when the service is playing this
                    // URL.
                    if (uri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        saveCacheState(uri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // The "deleted" message stays until the delayed task below replaces it.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Pause for 4.5 seconds, then set status text to whatever the appropriate state is
                        if (handler != null) {
                            // The task reads audioService and audioCacheService when it runs, not
                            // when it was posted. If both are null by then, no status is set and
                            // only the menu items are updated.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Priority is playing, then paused, then the cache's stored
                                    // state for the shown episode. The service's state is not
                                    // checked against this track.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentFile()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, 4500);

                        }
                        // The toast appears immediately, while the status restore waits 4.5
                        // seconds.
                        Toast.makeText(Podcast7893_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        // Same effect as a cancellation from the file downloader, minus hiding the
                        // progress bar.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.ERROR".equals(action)) {
                // This branch and STATUS_CHANGE read the URL from the FILE extra, while the other
                // cache branches read FROM_URI.
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String state = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.STATUS");
                        if (state != null) {
                            // CacheState.valueOf throws for an unknown status name; a missing name
                            // is skipped by the null check above.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
                            setStatusText(cacheState);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Lazily finds the seek bar. It returns null when the layout has no seek bar, so callers check
     * the result before using the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's own state over the fallback. For example, a cached DOWNLOADED episode
     * stays DOWNLOADED while playing, whereas NONE or an unbound cache gives the fallback PLAYING
     * or STOPPED.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState state) {
        CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getState(file) : CacheItem.CacheState.NONE;
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }
        else {
            return state;
        }
    }

    /**
     * A value of -1 means the accent comes from the theme's toolbar_theme attribute. If that
     * attribute is absent, accentColor keeps its previous value. The result tints the play and
     * pause icons and colours the time, status, track and date texts.
     */
    private void applyToolbarColor(int toolbarAccentColor) {
        if (toolbarAccentColor == -1) {
            int attrIdForToolbarContrast = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrIdForToolbarContrast != 0) {
                toolbarAccentColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, attrIdForToolbarContrast));
                accentColor = toolbarAccentColor;
            }
        } else {
            this.accentColor = toolbarAccentColor;
        }

        // Each view is looked up fresh and skipped when absent, so this can run before or after
        // the controls stub is inflated.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        TextView deets;
        deets = (TextView) this.findViewById(R.id.track_text);
        if (deets != null) {
            deets.setTextColor(accentColor);
        }
        deets = (TextView) this.findViewById(R.id.date_text);
        if (deets != null) {
            deets.setTextColor(accentColor);
        }
    }


    /**
     * startService runs first so the service keeps running after unbinding. It then either binds,
     * in which case onServiceConnected refreshes the bar, or refreshes the bar at once when
     * already bound.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        boolean needToBind = !audioServiceBound;
        if (needToBind) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an item only when its id is not already in the menu, so repeated checks for the same id
     * add one item.
     */
    private static void addMenuItem(ContextMenu menu, int viewId, int titleId) {
        if (menu.findItem(viewId) == null) {
            menu.add(0, viewId, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Does nothing unless the playlist has a valid item at trackIndex. A bound service first
     * receives this playlist with player type 2 and cache use on, so PLAY's TRACK_INDEX refers to
     * it. Local files and assets play directly. Remote non-live URLs play from cache, stream, or
     * start a download with autoplay, depending on cache state and playMode. Live streams take
     * none of these paths.
     */
    private void playEpisode(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                Intent intent;
                if (item.isLocalFile() || item.isAsset()) {
                    // Played directly, without going through the cache
                    intent = new Intent("com.mivorio.dev137436.app239156.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
                    // The seek bar's progress becomes the start position. For example, a bar at
                    // 90000 starts playback 90 seconds in, and the same value is saved as the
                    // episode's progress.
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.url, position);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
                else if (!item.isLiveStream() && item.isUrl()) {
                    // Remote items go through the cache
                    if (audioCacheService != null) {
                        // A cached episode plays from cache. The status reads STREAMING only if
                        // the service is already on this URL and reports streaming.
                        if (audioCacheService.isCached(item.url)) {
                            intent = new Intent("com.mivorio.dev137436.app239156.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.url, position);
                            if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            }
                            else {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            }
                            startAudioService(intent);
                        }
                        else if (playMode == PlayMode.STREAM) {
                            intent = new Intent("com.mivorio.dev137436.app239156.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.url, position);
                            CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                            if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url)) {
                                if (!audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                            }
                            setStatusText(cacheState);
                            startAudioService(intent);
                        }
                        else if (isDownloadable(item.url)) {
                            String fromUri = item.url;
                            if (fromUri != null && fromUri.length() > 0) {
                                // Without available storage the download is not attempted and only
                                // a toast is shown.
                                if (StorageUtils.isStorageAvailable()) {
                                    audioCacheService.setProgress(item.url, getSeekPosition());
                                    // Autoplay is true, with the play intent that case 11 passes
                                    // too; the context menu's plain download passes false.
                                    if (!audioCacheService.download(fromUri, false, true, Podcast7893.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()))) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // A remote episode cannot be checked or fetched while the cache service is
                        // unbound, so the user gets a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The buttons container's click is switched to
     * match, so tapping it pauses while playing and plays otherwise.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An unbound cache means nothing is downloadable. Any state other than QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING counts as downloadable, including NONE, ERROR and CANCELLED.
     */
    private boolean isDownloadable(String fromUri) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheState cacheState = audioCacheService.getState(fromUri);
            return cacheState != CacheItem.CacheState.QUEUED
                    && cacheState != CacheItem.CacheState.DOWNLOADING
                    && cacheState != CacheItem.CacheState.DOWNLOADED
                    && cacheState != CacheItem.CacheState.PLAYING;
        }
    }

    /**
     * Ignored when there is no playlist or no item at the index, in which case trackIndex is left
     * unchanged. Otherwise it fills the title, "x of y" header, date, description and artist rows,
     * then refreshes status, download bar, seek bar, total time, menu items and playback state for
     * the new track.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String body = item.description;
                String dateText = "";
                // A parsable date is shown relative to now with minute resolution and abbreviated
                // units, such as an "ago" phrase. An unparseable date is shown as its raw string.
                if (item.date != null
                        && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date today = new Date();
                    if (date != null) {
                        dateText = android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(),
                                today.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                (DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                String headerText = null;
                TextView deets;
                deets = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The index is shown 1-based. For example, trackIndex 0 in a 12-item playlist
                    // is formatted with 1 and 12.
                    headerText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (deets != null) {
                        deets.setText(headerText);
                        deets.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (deets != null) {
                        deets.setVisibility(View.GONE);
                    }
                }
                deets = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (deets != null) {
                        deets.setText(dateText);
                        deets.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (deets != null) {
                        deets.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // it is.
                    descriptionView.setText((body == null ? getString(R.string.no_description) : body));
                }
                deets = (TextView)findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                // artistText is empty here, so the artist heading, divider and text are always
                // hidden.
                String artistText = "";
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                if (artistText.length() > 0) {
                    if (deets != null) {
                        deets.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (deets != null) {
                        deets.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                updateStatusFor(item.url);
                CacheItem.CacheState itemCacheState = getCacheState(item.url);
                // The download bar stays visible only while the cache reports this episode as
                // DOWNLOADING.
                if (itemCacheState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Saved cache progress is applied first. syncPlaybackState below may replace it
                // with the service's live position.
                updateSeekBarFromCache(item.url);
                if (item.duration > 0) {
                    // Item duration is in seconds and the bar works in milliseconds. For example,
                    // 1800 gives a bar maximum of 1800000.
                    String timeString = TimeFormatter.formatMillis(item.duration * 1000);
                    setTotalTime(timeString);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGoToTrackItem();
                updateDownloadMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                String pageTitle = "Podcast (" + ActivityIds.getTitle(this, activityIndex) + ")";
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again. When the service is playing or paused on this track, it
     * shows the live position and duration and starts polling; otherwise it shows the saved cache
     * progress. Either way it installs the drag listener and sets the buttons. Nothing happens
     * without a seek bar or a bound service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null
            && audioService != null) {
            boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.getCurrentTrackIndex() == trackIndex;
            if ((audioService.isPlaying() || audioService.isPaused())
                    && isCurrentTrack) {
                // Update the duration and position
                seekBar.setMax(audioService.getDuration());
                // Positions of 0 or less show an empty bar and "0:00".
                int position = audioService.getCurrentPosition();
                String displayText = "";
                if (position > 0) {
                    seekBar.setProgress(position);
                    displayText = TimeFormatter.formatMillis(position);
                }
                else {
                    seekBar.setProgress(0);
                    displayText = "0:00";
                }
                setCurrentTime(displayText);

                // A duration of 0 or less shows "0:00" as the total.
                int duration = audioService.getDuration();
                displayText = "";
                if (duration > 0) {
                    displayText = TimeFormatter.formatMillis(duration);
                } else {
                    displayText = "0:00";
                }
                setTotalTime(displayText);

                if (audioService.isPlaying()) {
                    // Starts the position polling; positionUpdater keeps reposting itself while
                    // playback continues.
                    seekBar.postDelayed(positionUpdater, 1000);
                }

            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    // Progress is restored from the cache. For example, a saved 125000 puts the
                    // bar at 125000, and the clock shows its formatted time.
                    int cachePosition = audioCacheService.getProgress(item.url);
                    String displayText = "";
                    if (cachePosition > 0) {
                        seekBar.setProgress(cachePosition);
                        displayText = TimeFormatter.formatMillis(cachePosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        displayText = "0:00";
                    }
                    setCurrentTime(displayText);
                }
                else {
                    // Without a bound cache or an item, only the bar is zeroed and the clock text
                    // keeps its previous value.
                    seekBar.setProgress(0);
                }
            }

            // Replaces any earlier listener on each call. Only user drags act: the service seeks
            // when it is on this track, and the clock and saved progress always follow, so a later
            // play starts from the dragged spot through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Seek the service only when it is on this track
                        boolean isCorrectPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                        if (isCorrectPlaylist && audioService.getCurrentTrackIndex() == trackIndex) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this exact track.
            boolean isCurrentPlaying = audioService.isPlaying() && isCurrentTrack;
            updateControlButtons(isCurrentPlaying);
        }
    }

    /**
     * Maps a broadcast playback state for this track onto buttons, seek bar, blinking and the
     * status line.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        updateControlButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            // resolveCacheState lets a stored cache state such as DOWNLOADED override the generic
            // PLAYING label.
            setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopping resets the bar to 0. The status falls back to STOPPED, which setStatusText
            // shows as an empty line, unless the cache holds a state.
            resetSeekBar();
            stopBlinking();
            setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // "Buffering" is shown only for URL episodes not yet cached; local and cached
                // episodes keep their current status.
                if (item != null && item.isUrl()
                        && (audioCacheService == null || !audioCacheService.isCached(item.url))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Like onPlaybackStateChanged, but asks the bound service directly instead of reacting to a
     * broadcast. It runs from showTrack, so it also covers a service that is busy with another
     * track. The buttons first follow the service's playing flag, and in the Playing case
     * updateSeekBar then narrows them to this track.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updateControlButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused && isCurrentTrackPlaying()) {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Paused) {
                // Paused on another item: this track neither blinks nor reads PAUSED.
                stopBlinking();
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isUrl()
                            && (audioCacheService == null || !audioCacheService.isCached(item.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // Stores the state together with the current playback position when one is known
    private void saveCacheState(String file, CacheItem.CacheState state) {
        // Nothing is stored without a file, a bound cache service and a playlist.
        if (file != null && audioCacheService != null && playlist != null) {
            // -1 marks the position as unknown: no service is bound, or it holds another track. In
            // that case only the state is stored and any saved position is kept.
            int position = audioService != null && audioService.getCurrentItem() != null
                    && file.equals(audioService.getCurrentItem().url) ? audioService.getCurrentPosition() : -1;
            if (position != -1) {
                audioCacheService.setProgress(file, position, state);
            } else {
                audioCacheService.setState(file, state);
            }
        }
    }

    /**
     * True whenever the bound service holds this playlist, whatever its track or state; the stop
     * and rewind actions rely on this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache records PAUSED
     * before the PAUSE intent is sent to the service.
     */
    private void pausePlayback() {
        if (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getCurrentPlaylist())
            && audioService.getCurrentTrackIndex() == trackIndex) {

            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev137436.app239156.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Lazily finds and caches the total-time view; the text is dropped if the view is absent.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Lazily finds and caches the elapsed-time view, which the blink timer and stopBlinking also
     * use.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Empty names never match. This matters because getCurrentFile returns "" when no episode is
     * shown.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * NONE stands for an unbound cache as well as an unknown file.
     */
    private CacheItem.CacheState getCacheState(String file) {
        return audioCacheService != null ? audioCacheService.getState(file) : CacheItem.CacheState.NONE;
    }

    /**
     * Shows free text, such as errors, progress and buffering, in the same view that setStatusText
     * fills with state labels.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its previous text.
     */
    private void updateStatusFor(String url) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getState(url));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A saved position above 0 restores the bar and clock. Otherwise they reset to 0 and "0:00".
     * Nothing changes while the cache is unbound.
     */
    private void updateSeekBarFromCache(String url) {
        if (audioCacheService != null) {
            int cachedPosition = audioCacheService.getProgress(url);
            if (cachedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedPosition);
                setCurrentTime(TimeFormatter.formatMillis(cachedPosition));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * The item shows when the service holds this playlist and the shown index differs from the
     * playlist's current one. The menu is invalidated only when visibility actually flips.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean shouldBeVisible = audioService != null
                    && trackIndex != -1
                    && isPlaylistPlaying()
                    && !isCurrentTrack();

            boolean isVisible = goToTrackItem.isVisible();
            boolean needToInvalidate = (isVisible != shouldBeVisible);
            if (needToInvalidate) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Download shows for an uncached URL episode whose state allows downloading. Cancel shows for
     * an uncached episode in the DOWNLOADING state. Delete shows for a cached URL episode. Without
     * the cache service or a playlist all three hide. The menu is invalidated once, and only when
     * something changed.
     */
    private void updateDownloadMenuItems() {
        boolean needToInvalidateOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isUrl()
                    && !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                boolean shouldBeVisible = isDownloadable
                        && isDownloadable(currentFile);
                if (downloadItem.isVisible() != shouldBeVisible) {
                    needToInvalidateOptionsMenu = true;
                    downloadItem.setVisible(shouldBeVisible);
                }
            }
            if (cancelDownloadItem != null) {
                // This check covers only DOWNLOADING, while onPrepareOptionsMenu also counts
                // QUEUED. Any invalidation therefore applies the wider rule.
                boolean shouldBeVisible = isDownloadable
                        && isDownloading(currentFile);
                if (cancelDownloadItem.isVisible() != shouldBeVisible) {
                    needToInvalidateOptionsMenu = true;
                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }
            if (deleteItem != null) {
                boolean shouldBeVisible = item != null && item.isUrl()
                        && audioCacheService.isCached(getCurrentFile());
                if (deleteItem.isVisible() != shouldBeVisible) {
                    needToInvalidateOptionsMenu = true;
                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        } else {
            if (downloadItem != null
                    && downloadItem.isVisible()) {
                needToInvalidateOptionsMenu = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null
                    && cancelDownloadItem.isVisible()) {
                needToInvalidateOptionsMenu = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null
                    && deleteItem.isVisible()) {
                needToInvalidateOptionsMenu = true;
                deleteItem.setVisible(false);
            }
        }

        if (needToInvalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String file) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(file);
            result = cacheState == CacheItem.CacheState.QUEUED
                    || cacheState == CacheItem.CacheState.DOWNLOADING;
        }

        return result;
    }

    private boolean isDownloading(String file) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(file);
            result = cacheState == CacheItem.CacheState.DOWNLOADING;
        }
        return result;
    }

    /**
     * True when the service holds this playlist at the shown index, even while paused or stopped;
     * callers check isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getCurrentPlaylist())
                && audioService.getCurrentTrackIndex() == trackIndex;
    }

    /**
     * Compares against the playlist's own current index without consulting the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. This URL is the key for every
     * cache and broadcast lookup on this screen.
     */
    private String getCurrentFile() {
        String fileName = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileName = item.url;
            }
        }
        return fileName;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the clock view has been looked up, since it cannot be restored to visible
     * before that.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads go into the contentAdLayout container, as they do in onCreate.
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7893_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Switches the screen to the episode in the new intent. The manager's current playlist
     * replaces ours only when it is not null, and TRACK_INDEX -1 keeps the shown episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast7893_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // The intent extra key here is the plain "TRACK_INDEX", not the namespaced key used in
            // service intents.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Inflates the episode layout, which holds the music_controls stub inflated in onCreate.
        setContentView(R.layout.audio_episode_main);

    }

    /**
     * Inflates the controls, wires the play, pause and container clicks, and registers all three
     * views for the long-press context menu. It also restores trackIndex and applies the theme's
     * accent colour. Services and receivers are handled in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast7893_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own root id, so its child ids such as play and
            // pause are found below.
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityIndex == -1) {
            // Looked up once per instance; later calls keep the cached index.
            activityIndex = ActivityIds.getIndex(this, "com.mivorio.dev137436.app239156.Podcast7893");
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when "Track" is absent. onStart shows the restored index
            // once the playlist has been fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast7893_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor read the accent from the theme until a swatch colour arrives.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu fresh each time from cache and playback state. Beyond the header
     * it adds nothing while the cache is unbound or there is no playlist. The ids 11 to 19 are
     * handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean canCacheRemote = item != null && item.isUrl()
                    && !audioCacheService.isCached(getCurrentFile());
            // For an uncached remote episode the menu offers downloading, cancelling, streaming,
            // pausing and stopping. Local or cached episodes get play, pause and stop instead.
            if (canCacheRemote) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel is offered for a queued download as well as for a running one.
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState cacheState = audioCacheService != null
                        ? audioCacheService.getState(getCurrentFile())
                        : CacheItem.CacheState.NONE;
                // Streaming is offered only when the episode is not already streaming,
                // downloading, downloaded, playing or paused; NONE, QUEUED or ERROR allow it.
                boolean canStream = !(cacheState == CacheItem.CacheState.STREAMING
                        || cacheState == CacheItem.CacheState.DOWNLOADING
                        || cacheState == CacheItem.CacheState.DOWNLOADED
                        || cacheState == CacheItem.CacheState.PLAYING
                        || cacheState == CacheItem.CacheState.PAUSED);

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered unless this track is playing right now.
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind needs a seek bar that is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete applies to any cached file, whatever the item's type.
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Acts on the context menu ids built above. Downloads, cancel and delete call the cache
     * service when it is bound, or fall back to service intents carrying the same data. Stop and
     * rewind need the service to hold this playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this autoplay PendingIntent from replacing an
                        // earlier one.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoPlayIntent
                                = Podcast7893.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFile(), false, true, autoPlayIntent);
                        }
                        else {
                            // Without a bound cache, the DOWNLOAD intent starts the cache service
                            // and carries the URL, autoplay flag and autoplay intent.
                            intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }

            case 12:
                if (audioCacheService != null) {
                    // The plain download passes no autoplay, so the episode only downloads.
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                if (audioCacheService != null) {
                    // Cancelling needs a bound cache service; otherwise the item does nothing.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 14:
                // Always streams, whatever the preferred playMode is.
                playEpisode(PlayMode.STREAM);
                break;

            case 15:
                playEpisode(playMode);
                break;

            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17: {
                if (isPlaylistPlaying()) {
                    // Stops whatever the service is playing from this playlist, even when that is
                    // another episode.
                    intent = new Intent("com.mivorio.dev137436.app239156.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 18: {
                if (isPlaylistPlaying()) {
                    // The service seeks to 0, and the saved progress of the playlist's current
                    // item, not necessarily the shown one, is zeroed. The on-screen bar resets
                    // only when the service is on the shown track.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case 19:
                if (audioCacheService != null) {
                    // The cache's DELETED broadcast later updates the status line and menu items.
                    audioCacheService.delete(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Item references are kept for the update methods, and their visibility is decided in
        // onPrepareOptionsMenu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The result comes from the base class's three-argument variant with the inflater and
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes item visibility on every invalidation from the current playlist, services and
     * cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCorrectPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // For example, the playlist's current index 3 while showing 5 shows the item, and
                // a current index of -1 hides it.
                boolean shouldBeVisible = isCorrectPlaylist && currentTrack != -1 && currentTrack != trackIndex;
                goToTrackItem.setVisible(shouldBeVisible);
            }
            else {
                goToTrackItem.setVisible(false);
            }
        }
        // downloadEnabled is checked here, so turning it off hides download, cancel and delete
        // together.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isUrl()
                    && !audioCacheService.isCached(currentFile);

            if (downloadItem != null) {
                boolean isVisible = isDownloadable && isDownloadable(currentFile);
                downloadItem.setVisible(isVisible);
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = isDownloadable && isQueuedOrDownloading(currentFile);
                cancelDownloadItem.setVisible(isVisible);
            }

            if (deleteItem != null) {
                boolean isVisible = audioItem != null && audioItem.isUrl()
                        && audioCacheService.isCached(getCurrentFile());
                deleteItem.setVisible(isVisible);
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Stop and rewind mirror context ids 17 and 18, and download, cancel and delete mirror 12,
        // 13 and 19.
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Shows the playlist's current episode, or a toast when it has none.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev137436.app239156.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            break;

            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            break;

            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;

            // Shares a plain-text line built as title, then artist, album and date in parentheses,
            // then the URL. For example, artist A, no album and a parsable date give "Title (A,
            // date) url". A date that fails to parse is dropped while the parentheses stay. With
            // no playlist, the activity title is shared instead.
            case R.id.share: {
                String summary = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        summary = audioItem.title;
                        boolean hasArtistName = (artist != null && artist.length() > 0);
                        boolean hasAlbumName = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasArtistName || hasAlbumName || hasDate) {
                            summary += " (";
                            if (hasArtistName) {
                                summary += artist;
                                if (hasAlbumName) {
                                    summary += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        summary += ", " + android.text.format.DateUtils.formatDateTime(this, dateObj.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasAlbumName) {
                                summary += album;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        summary += ", " + android.text.format.DateUtils.formatDateTime(this, dateObj.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    summary += android.text.format.DateUtils.formatDateTime(this, dateObj.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            summary += ")";
                        }

                        summary += " " + audioItem.url;
                    }
                    title = summary;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is placed inside the listening_to string before sending.
                String playingString = getString(R.string.listening_to, title);
                intent.putExtra(Intent.EXTRA_TEXT, playingString);
                startActivity(intent);
            }
            break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // finish runs before the base handling of the back key.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate; -1 is stored when no episode is shown.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fetches the playlist if it is null and shows the saved or intent track. It rereads the play
     * mode, binds the audio service, starts and binds the cache service, and registers the three
     * receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        int index = trackIndex;
        if (playlist == null) {
            playlist = Podcast7893_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A saved or earlier trackIndex wins over the intent's TRACK_INDEX.
            if (index != -1) {
                showTrack(index);
            } else {

                Intent intent = getIntent();
                if (intent != null) {
                        index= intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to playback service
        if (!audioServiceBound
                && !audioServiceBinding) {
            audioServiceBinding = true;
            // The START intent is only bound, not started; startAudioService starts the service
            // when the user plays.
            Intent intent = new Intent("com.mivorio.dev137436.app239156.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the cache service running after onStop unbinds it.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast7893_cache.dat");
        }

        // The receivers are created and registered only when null, and onStop unregisters and
        // clears each one, so each start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app239156.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239156.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app239156.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app239156.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239156.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // While the audio service is not yet connected this only refreshes the seekBar reference;
        // onServiceConnected calls it again once bound.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved first, while audioCacheService still points at the bound service.
        AudioCacheService.saveCache(this, audioCacheService);
        // The clock blinks again when the service connects on the next start.
        stopBlinking();

        // Unbinding clears all audio references and flags so onStart binds afresh.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so the lazy lookups find them again after restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarContrast) {
        // A swatch of -1 leaves the backgrounds unchanged; any other value colours the controls
        // and the episode header.
        if (swatchColor != -1) {
            headerColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(headerColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(headerColor);
            }
        }
        // A contrast of -1 makes applyToolbarColor fall back to the theme's toolbar colour.
        applyToolbarColor(toolbarContrast);
    }
}
