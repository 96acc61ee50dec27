/*
 * Shows one playlist episode and lets the user play, pause, stream, download, rewind, share or
 * delete it. It binds to an audio playback service and an audio cache service, and handles local
 * broadcasts from the player, a file downloader and the cache; each is filtered by the url or
 * track on screen before shared helpers redraw buttons, seek bar, status line and menus. The
 * playlist and trackIndex are the state most paths read, and loadTrack sets the index and fills
 * the views. onStart binds both services and registers the three receivers; onStop saves the cache
 * index, unbinds, unregisters and drops cached view references.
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

import com.mivorio.dev137436.app239156.CacheItem.CacheState;

import java.util.Date;

/**
 * Fields hold the two service handles, their bind flags, the menu items and lazily found views.
 * Views are looked up on demand, not only in onCreate, because onStop sets statusView and seekBar
 * to null and later calls must find them again.
 */
public class Podcast7917_Episode extends MivorioActivity {
    //region Member Variables
    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are matched only in onContextItemSelected and added through addMenuItem, which
     * skips an id that is already in the menu.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * -1 means not yet resolved; onCreate looks the id up through ActivityIds only while it is
     * still -1, and loadTrack passes it to ActivityIds.getTitle.
     */
    int podcastId = -1;
    /**
     * Static, so every instance shares it. It gates the download entries in both menus; when it is
     * false, onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static and shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Comes from Podcast7917_PlaylistManager, or is swapped for the audio service's own instance
     * when both are the same list, so the screen then reads the live current index and playback
     * state.
     */
    private Playlist playlist;
    /**
     * -1 means no track shown. loadTrack assigns it only after the playlist returns an item for
     * the index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These four are set in onCreateOptionsMenu and stay null until the menu exists, so every
     * updater checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Lazily found through findViewById; onStop clears it so getSeekBar and updateSeekBar find it
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView statusView;
    private ProgressBar downloadProgress;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Starts as STREAM and is replaced in each onStart by PodcastPreferences.getDefaultPlayMode;
     * used by the play button and the Play context item.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Set just before bindService and cleared only in onStop, which unbinds whenever it or
     * audioBound is set, so a bind still pending at stop is released.
     */
    private boolean audioBinding;
    /**
     * True only after onServiceConnected received a non-null service; onServiceDisconnected and
     * onStop clear it.
     */
    private boolean audioBound;
    private AudioService audioService;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    /**
     * Created on the main thread; the DELETED branch uses it to restore the status text 4500 ms
     * later.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Starts at this default and is replaced by applyColorTheme with a given text color or the
     * toolbar theme's foreground color.
     */
    private int toolbarIconColor = 0xDFFFFFFF;  // Default color
    //endregion

    //region Listeners and Receivers
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * pausePlayback acts only when the service holds this list at this track, so a tap while
     * another episode plays does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Handles audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Decides which playlist wins once the player binds: an empty service takes ours, a
        // matching list replaces ours with the service's instance, and a different list is
        // overwritten only when it is idle. With no playlist of our own, the service's list is
        // adopted if it belongs to this screen.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() can yield null; in that case audioBound stays false and
            // neither the playlist nor the UI is touched.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            // Set only now, after the null check, so updateSeekBar below sees a live service and
            // can show the loaded track's position.
            audioBound = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist audioPlaylist = audioService.getCurrentPlaylist();
                // A missing or empty list in the service means nothing is loaded, so ours is
                // handed over and tagged with player type 2, the value the STATE_CHANGED receiver
                // checks.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Replace with loaded, currently active playlist
                        playlist = audioPlaylist;
                    }
                    else {
                        // For a different playlist, only change it if it isn't preparing, playing or paused
                        if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            audioPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {

                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Refresh menu items
                supportInvalidateOptionsMenu();

                // When the service is paused on the very track shown, the time label starts
                // blinking, matching what a Paused broadcast would do.
                if (audioService != null) {
                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() == trackIndex) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            AudioItem item = currentPlaylist.getCurrentItem();
                            if (item != null && AudioItem.areSame(item, audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else {
                // Default to loaded playlist
                Playlist audioPlaylist = audioService.getCurrentPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() > 0) {
                    // Only a list loaded under player type 2 is adopted. It must also belong to
                    // this screen's class, by exact name or by containing the owner's name.
                    if (audioService.playerType == 2) {
                        String activityName = Podcast7917_Episode.this.getClass().getName();
                        if (activityName.equals(audioPlaylist.ownerClassName) || activityName.contains(audioPlaylist.ownerClassName)) {
                            playlist = audioPlaylist;
                            // Fills the views for the service's current index, which also sets
                            // trackIndex to that index.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioBinding is left as it is, so onStop still calls unbindService for this
            // connection.
            audioBound = false;
            audioService = null;
        }
    };

    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    // Handles download service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheConnected is set even when the reference yields null, so onStart neither
            // rebinds nor re-points the index file until onStop clears the flags.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            if (audioCacheService != null) {
                // Points the service at the shared index file and folds the screen-specific file
                // into it; onStart repeats the same pair when the service is still connected.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast7917_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);

                        // When the player already holds this track, updateSeekBar and
                        // progressUpdater show its live position, so the saved position is only
                        // drawn otherwise.
                        boolean loaded = audioService != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.getCurrentTrackIndex() == trackIndex;
                        if (!loaded) {
                            showSavedPosition(item.url);
                        }
                    }
                    // The download, cancel and delete items depend on the cache service, which has
                    // only now become available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * True when the service's current playlist is this list, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
    }

    /**
     * Uses the list's own current index, so it needs no bound service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Checks list and track index only, not the playback state, so it is also true when that track
     * is paused or stopped; callers add isPlaying or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getCurrentPlaylist()) &&
                audioService.getCurrentTrackIndex() == trackIndex);
    }

    // Toggles the current time view on each tick
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // blinkVisible starts false, so the first tick hides the label and sets the flag true; the
        // second tick shows it again, and so on while the timer runs.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the bar and time label once a second for the shown track. It reposts itself only
     * while the service is playing, so it stops after pause or stop, and it stops once onStop
     * nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean matchingList = (playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
                    boolean matchingTrack = (matchingList && audioService.getCurrentTrackIndex() == trackIndex);
                    if (matchingTrack) {
                        int seekPosition = audioService.getCurrentPosition();
                        // A zero or negative position is drawn as 0:00 with the bar at its start.
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Schedule another update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles player broadcasts. State changes count only when they concern the shown track;
     * position updates are matched by file url; track changes reload the view; errors update the
     * status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app239156.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app239156.extra.CURRENT_ITEM");
                // Matches only when the broadcast carries player type 2, the shown track is the
                // list's current index, and the broadcast item is the same as that current item.
                boolean matchingPlaylist = (playerType == 2 && playlist != null && currentItem != null &&
                                            playlist.getCurrentIndex() == trackIndex && AudioItem.areSame(currentItem, playlist.getCurrentItem()));
                if (matchingPlaylist) {
                    // Enum.valueOf throws on a null or unknown name, so the STATE extra must hold
                    // a PlaybackState constant name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // getCacheStatus prefers the cache service's state for the url and falls
                        // back to PLAYING only when that state is NONE.
                        updateStatusText(getCacheStatus(getCurrentUrl(), CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        updateStatusText(getCacheStatus(getCurrentUrl(), CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                // Buffering is shown only for downloadable items that are not in
                                // the cache; cached or local items keep their current status text.
                                if (item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.url))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        // The goto-track item is refreshed only on Playing, when the player's
                        // track is most likely to have moved.
                        updateGotoTrackItem();
                    }
                }
                else {
                    // A state change for another list or track resets the controls to the idle
                    // look.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev137436.app239156.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FILE");
                // The position is taken only for the url on screen; it is also saved in the cache
                // so the bar shows it when the track is opened later.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app239156.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }

                }
            }
            else if ("com.mivorio.dev137436.app239156.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", -1);
                // A missing extra yields -1, and the view is reloaded only when the index differs
                // from the one shown.
                if (newIndex != trackIndex) {
                    loadTrack(newIndex);
                }
            }
            else if ("com.mivorio.dev137436.app239156.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }
    private AudioServiceReceiver audioReceiver;

    /**
     * Tracks the file downloader for the url on screen: progress fills the status line and
     * progress bar, while cancel and error clear the bar and refresh the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                // Blank uris are rejected, so when nothing is loaded and getCurrentUrl returns an
                // empty string no broadcast matches.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app239156.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app239156.extra.TOTAL_BYTES", 0L);
                    // A total of zero means the size is not known, so only the bytes received so
                    // far are shown, without a bar.
                    if (totalBytes > 0L) {
                        String statusMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusMessage);
                        // ProgressBar takes int values, so both byte counts go through
                        // TimeFormatter.toProgressValue before setMax/setProgress.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int total = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides once progress reaches the total; for example 500 of
                            // 1000 keeps it visible and 1000 of 1000 hides it.
                            downloadProgress.setVisibility((progress < total ? View.VISIBLE : View.GONE));
                        }
                    } else {
                        String statusMessage = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusMessage);
                    }

                    // Each progress event refreshes the menus, since download and cancel
                    // visibility follow the cache state.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app239156.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String sErrorMessage = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE");

                    // A non-empty message from the downloader is shown in the error_message
                    // format; otherwise the generic ERROR label is used.
                    if (sErrorMessage != null && sErrorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, sErrorMessage));
                    }
                    else {
                        updateStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Follows the cache service for the url on screen: download start and finish, index loads,
     * deletion, cancel, errors and status changes all refresh the status line and menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // Only the menus change while downloading; the status text is left to PROGRESS
                    // and STATUS_CHANGE broadcasts.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev137436.app239156.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // The finished and already-cached cases share one path: the progress bar is
                    // hidden, and menus and status move to the downloaded state.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // -1 marks "no audio service bound, or it holds another track". Only then is
                        // the status set without a position.
                        int currentPosition = -1;
                        if (audioService != null && audioService.getCurrentItem() != null && fromUri.equals(audioService.getCurrentItem().url)) {
                            currentPosition = audioService.getCurrentPosition();
                        }
                        // For example, if the service is playing this url at 65000 ms, the cache
                        // records position 65000 with DOWNLOADED; otherwise only the state changes
                        // and the saved position stays as it was.
                        if (currentPosition != -1) {
                            audioCacheService.setProgress(fromUri, currentPosition, CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FILENAME");
                // Either index file name counts, matching the pair the connection and onStart pass
                // to setCurrentFile and mergeAndDelete.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast7917_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // The deleted message stays for 4500 ms, then the runnable puts back the
                    // playing or paused label, or else the cache state.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Restore status message after short delay
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Each service is checked again inside the runnable because onStop
                                // may have cleared it during the delay.
                                if (audioService != null) {
                                    // We could be playing back current file, streaming or playing from cache
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        updateStatusText(CacheState.PAUSED);
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getState(getCurrentUrl()));
                                        }
                                    }
                                }
                                else {
                                    if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getState(getCurrentUrl()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast7917_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.ERROR".equals(action)) {
                // Unlike the other cache branches, this one and STATUS_CHANGE read the url from
                // the FILE extra, not FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String sErrorMessage = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE");
                    if (sErrorMessage != null && sErrorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, sErrorMessage));
                    }
                    else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String newStatusName = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.STATUS");
                    if (newStatusName != null) {
                        // valueOf throws on an unknown name, so STATUS must hold a CacheState
                        // constant name.
                        CacheState newStatus = CacheState.valueOf(newStatusName);
                        updateStatusText(newStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;
    //endregion

    //region Event Handlers
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister the three receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast7917_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Registering these views for a context menu makes a long press open onCreateContextMenu
        // with the episode actions.
        playButton = getPlayButton();
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        pauseButton = getPauseButton();
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        buttonsView = getButtonsView();
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = ActivityIds.getIndex(this, Podcast7917.class.getName());
        }

        if (savedInstanceState != null) {
            // A restored index survives into onStart, which reloads it once the playlist is
            // fetched from the manager.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast7917_PlaylistManager.getLoadedPlaylist();
                loadTrack(newIndex);
            }
        }

        // Load ad that appears under page content
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, layout);

        // Make sure side switches control media stream, not ringer
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyColorTheme to take the foreground color from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the track index is saved; the playlist is fetched again from the manager in
        // onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Adopts the manager's loaded playlist when there is one, then loads the requested track;
        // a missing TRACK_INDEX leaves the shown track unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist audioPlaylist = Podcast7917_PlaylistManager.getLoadedPlaylist();
            if (audioPlaylist != null) {
                playlist = audioPlaylist;
            }

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {
                loadTrack(newIndex);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // An index already set, from saved state or an earlier start, wins over the intent's
        // TRACK_INDEX, so a restarted screen keeps the episode it showed.
        if (playlist == null) {
            playlist = Podcast7917_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int newIndex = -1;
            if (trackIndex != -1) {
                newIndex = trackIndex;
                loadTrack(newIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        loadTrack(newIndex);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioBinding blocks a second bind while the first is pending; the START action carries
        // player type 2.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app239156.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // startService before bindService keeps the cache service running as a started service
        // after this screen unbinds; BIND_IMPORTANT asks for raised priority.
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheConnected && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast7917_cache.dat");
        }

        // Each receiver is created and registered only when null; onStop unregisters it and clears
        // the field so the next onStart registers it again.
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev137436.app239156.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev137436.app239156.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app239156.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app239156.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239156.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // It returns early while audioService is null, so onServiceConnected calls it again once
        // the player is bound.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Try to preserve cache info
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinds even when the bind is still pending, then resets both flags so onStart binds
        // afresh.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so the next start finds these views again; the helpers look them up when null.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //endregion

    //region Overrides
    /**
     * Rewinds the track on screen: the player when it holds this track, and always its saved
     * position.
     */
    private void rewindShownTrack() {
        if (isCurrentTrackPlaying()) {
            // isCurrentTrackPlaying() guarantees audioService is non-null.
            audioService.seekTo(0);
        }

        // The saved position is reset even when the player does not hold this track, and the bar
        // moves to 0, so the next play starts from the beginning.
        if (audioCacheService != null && playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                audioCacheService.setProgress(trackItem.url, 0);
            }
        }

        if (getSeekBar() != null) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
        }
    }

    /**
     * Runs the episode actions from the long-press menu. Download and delete fall back to start
     * intents for the cache service when it is not bound, while pause, stop and cancel do nothing
     * in that case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;

        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code from IdGenerator keeps this PendingIntent distinct
                        // from earlier ones whose intents are otherwise equal.
                        final int autoPlayCode = IdGenerator.nextId();
                        PendingIntent autoPlayIntent = Podcast7917.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, autoPlayCode);
                        if (audioCacheService != null) {
                            // Autoplay is true with the play PendingIntent, so the episode starts
                            // once the download completes.
                            audioCacheService.download(getCurrentUrl(), false, true, autoPlayIntent);
                        }
                        else {
                            // Without a bound cache service the same request is sent as a DOWNLOAD
                            // action with the url, autoplay flag and PendingIntent as extras.
                            Intent intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case MENU_STREAM:
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case MENU_PLAY:
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;

            case MENU_PAUSE:
                // pausePlayback checks the same list and track condition again before sending
                // PAUSE.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case MENU_STOP:
                // Stop is sent only when the player holds this list, so it cannot stop another
                // screen's playlist.
                if (isPlaylistActive()) {
                    serviceIntent = new Intent("com.mivorio.dev137436.app239156.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case MENU_REWIND:
                // Shared with the options-menu rewind item.
                rewindShownTrack();
                return true;

            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentUrl());
                }
                else {
                    Intent startIntent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", getCurrentUrl());
                    startService(startIntent);
                }
                return true;
        }
        // Ids not handled here go to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the download, cancel, delete and goto items so the updaters can
        // toggle them without rebuilding the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The base class receives the inflater and menu through its three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only share and preferences set intent; it is started after the switch, and every other
        // case returns or falls through to the base class.
        Intent intent = null;
        Intent serviceIntent = null;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentUrl());
                }
                else {
                    Intent startIntent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", getCurrentUrl());
                    startService(startIntent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                }
                else {
                    Intent startIntent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", getCurrentUrl());
                    startIntent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    serviceIntent = new Intent("com.mivorio.dev137436.app239156.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            case R.id.rewind:
                rewindShownTrack();
                return true;

            case R.id.share:
                // With no playlist the share text is the screen title; with a playlist but no item
                // at trackIndex it becomes the empty trackText.
                String trackText = "";

                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String songTitle = trackItem.title;
                        // Each part is added only when non-empty, giving title (artist, album,
                        // date) followed by a space and the url.
                        String albumName = trackItem.album;
                        String artistName = trackItem.artist;
                        String pubDate = trackItem.date;

                        boolean hasArtist = (artistName != null && artistName.length() > 0);
                        boolean hasAlbum = (albumName != null && albumName.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);

                        // For title T, artist A, no album and a parseable date, this builds "T (A,
                        // <date>)" plus a space and the url. A date that fails to parse is
                        // dropped, so date-only input gives "T ()".
                        if (hasArtist || hasAlbum || hasDate) {
                            songTitle += " (";
                            Date date;
                            // Abbreviated date without time, formatted in the device locale by
                            // DateUtils.
                            int dateFormatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            if (hasArtist) {
                                songTitle += artistName;
                                if (hasAlbum) {
                                    songTitle += ", " + albumName;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        songTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), dateFormatFlags);
                                    }
                                }
                            } else if (hasAlbum) {
                                songTitle += albumName;
                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        songTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), dateFormatFlags);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    songTitle += DateUtils.formatDateTime(this, date.getTime(), dateFormatFlags);
                                }
                            }

                            songTitle += ")";
                        }

                        songTitle += " ";
                        songTitle += trackItem.url;
                        trackText = songTitle;
                    }
                    shareText = trackText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;

            case R.id.goto_current_track:
                // Loads the list's current track; a missing playlist gives error_no_playlist and
                // an index of -1 gives no_current_track.
                int currentTrackIndex = -1;
                int messageId = R.string.error_no_playlist;
                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                // Opens the preferences screen; onStart reads the play mode again when this screen
                // returns.
                intent = new Intent(Podcast7917_Episode.this, PodcastPreferences.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the long-press menu for the shown track. Only the header appears until both the cache
     * service and a playlist exist; after that the items depend on whether the file can still be
     * downloaded and on the player state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        // Title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // True only for a downloadable item that is not yet cached; cached, local or
        // non-downloadable items take the play branches below.
        boolean fileIsDownloadable = item != null && item.isDownloadable() && audioCacheService != null && !audioCacheService.isCached(getCurrentUrl());

        if (fileIsDownloadable) {
            // Check both preference settings and if file is already downloaded
            if (downloadEnabled && isDownloadable(getCurrentUrl())) {
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            // Cancel is offered while the url is queued or downloading.
            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Check to see if we're already streaming or playing
            CacheState status = CacheState.NONE;
            if (audioCacheService != null) {
                status = audioCacheService.getState(getCurrentUrl());
            }
            // Stream is offered only when the url is in none of the active or cached states, for
            // example NONE or READY.
            if (status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
                    status != CacheState.DOWNLOADED && status != CacheState.PLAYING &&
                    status != CacheState.PAUSED) {
                addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }

            // isCurrentTrackPlaying() is false when audioService is null, so isPlaying is reached
            // only with a bound service.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        else if (audioService == null) {
            // Can't be playing this file because the player service isn't bound
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                // isCurrentTrackPlaying() is false while audioService is null, so the condition
                // above short-circuits before audioService is touched and Play is always offered
                // here.
                addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
        }
        else {
            // Service is active, including possibly playing
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears only once the bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // Is it cached?
        if (audioCacheService.isCached(getCurrentUrl())) {
            // The early return above guarantees audioCacheService is non-null here.
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * The findItem check keeps an id from appearing twice in the same menu.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int textResId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, textResId);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-track shows when the player holds this list and the list's current index is a track
        // other than the one shown.
        if (gotoTrackItem != null) {
            boolean updatedVisible = false;
            if (playlist != null && audioService != null) {
                boolean matchingList = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (matchingList) {
                    int playingTrackIndex = playlist.getCurrentIndex();
                    if (playingTrackIndex != -1 && playingTrackIndex != trackIndex) {
                        updatedVisible = true;
                    }
                }
            }
            gotoTrackItem.setVisible(updatedVisible);
        }

        // Download items need download enabled, a bound cache service and a playlist; otherwise
        // all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            // Update download menu items
            AudioItem item = playlist.getItem(trackIndex);
            boolean fileIsDownloadable = item != null && item.isDownloadable() && audioCacheService != null && !audioCacheService.isCached(getCurrentUrl());

            if (downloadItem != null) {
                downloadItem.setVisible(fileIsDownloadable && isDownloadable(getCurrentUrl()));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(fileIsDownloadable && isQueuedOrDownloading(getCurrentUrl()));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUrl()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7917_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Called through the base class's setContentView hook with this screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads load into the same contentAdLayout that onCreate uses.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, layout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the backgrounds are left as they are while the text color
        // is still applied.
        if (color != -1) {
            // Save toolbar color to apply to control group views
            toolbarColor = color;
            LinearLayout lo = (LinearLayout) findViewById(R.id.music_controls);
            if (lo != null) {
                lo.setBackgroundColor(toolbarColor);
            }
            lo = (LinearLayout) findViewById(R.id.episode_header);
            if (lo != null) {
                lo.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }
    //endregion

    //region Helper Methods
    private void applyColorTheme(int textColor) {
        // Try to apply selected color, default to toolbar theme if -1
        if (textColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, styleId));
                toolbarIconColor = textColor;
            }
        }
        else {
            toolbarIconColor = textColor;
        }

        // These locals shadow the fields and are found by id on each call.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarIconColor);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(toolbarIconColor);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(toolbarIconColor);
        }

        TextView trackIndexView = (TextView) findViewById(R.id.track_text);
        if (trackIndexView != null) {
            trackIndexView.setTextColor(toolbarIconColor);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(toolbarIconColor);
        }
    }

    /**
     * startService always delivers the intent's action; binding is added only when not yet bound,
     * and an existing binding just refreshes the seek bar, since onServiceConnected does that on a
     * new bind.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * False when the cache service is unbound; otherwise true for QUEUED or DOWNLOADING only.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState status = audioCacheService.getState(fileUri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued url counts as not downloading.
     */
    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState status = audioCacheService.getState(fileUri);
        return status == CacheState.DOWNLOADING;
    }

    /**
     * STOPPED and READY clear the text; every other state shows its label from getLabel.
     */
    private void updateStatusText(CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusView.setText("");
            }
            else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * The view is found lazily and cached; the blink timer reads the same field.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    // The time label blinks only while paused.
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // The view is forced visible so a blink-off phase is not left on screen.
        if (blinkController != null && currentTimeView != null) {
            // Only runs when the time view is known, since it then forces that view visible.
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label is reset even when the bar cannot be found.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Re-finds the bar on every call, then draws either the saved cache position, when the player
     * does not hold this track, or the live position and duration. It also re-attaches the drag
     * listener and sets the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean matchingList = (playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
        boolean matchingTrack = (matchingList && audioService.getCurrentTrackIndex() == trackIndex);
        // Here the max is not touched; loadTrack sets it from the item duration.
        if (!audioService.hasTrack() || !matchingTrack) {
            // This track isn't loaded, show the cached position only
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int seekPosition = audioCacheService.getProgress(item.url);
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }
        else {
            // This is the loaded track, update values
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatMillis(duration));
            }
            else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Starts the one-second progressUpdater chain while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag seeks the player only for the loaded track but always saves the position
                // in the cache, and startPlayback later passes it as SEEK_TO.
                if (fromUser && audioService != null) {
                    boolean matchingList = (playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
                    boolean matchingTrack = (matchingList && audioService.getCurrentTrackIndex() == trackIndex);
                    if (matchingTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUrl(), progress);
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

        // matchingTrack from above, so another episode playing shows the play button here.
        boolean currentlyPlaying = (audioService.isPlaying() && matchingTrack);
        updatePlayPauseButtons(currentlyPlaying);
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is drawn; zero or a missing entry leaves the bar and label as
     * they are.
     */
    private void showSavedPosition(String fileUri) {
        if (audioCacheService != null) {
            int cachedPosition = audioCacheService.getProgress(fileUri);
            if (cachedPosition > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTime(TimeFormatter.formatMillis(cachedPosition));
                }
            }
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Blank uris never match, so with no track shown nothing is treated as current.
     */
    private boolean isCurrentFile(String fileUri) {
        if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string, never null, when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    private CacheState getDownloadStatus(String fileUri) {
        // NONE when the cache service is not bound.
        CacheState status = CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(fileUri);
        }

        return status;
    }

    /**
     * Marks the url PAUSED in the cache before sending PAUSE, and only when the player holds this
     * list at this track.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getCurrentPlaylist()) &&
                audioService.getCurrentTrackIndex() == trackIndex) {

            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUrl(), CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev137436.app239156.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * False when the cache service is unbound or the url is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; any other state, such as NONE or STREAMING, allows a download.
     */
    private boolean isDownloadable(String fileUri) {
        CacheState status = CacheState.NONE;
        if (audioCacheService == null) {
            return false;
        }

        status = audioCacheService.getState(fileUri);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING ||
                status == CacheState.DOWNLOADED || status == CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * The bar's progress is the resume point startPlayback sends as SEEK_TO; 0 when the bar is
     * missing.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Fills the views for one track and then refreshes status, saved position, duration, menus and
     * player UI. An index with no item returns before anything changes, so the previous track
     * stays shown.
     */
    private void loadTrack(int newTrackIndex) {
        if (playlist == null) {
            return;
        }

        // Set title, track number, date, description, duration
        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }

        trackIndex = newTrackIndex;

        String title = item.title;
        String description = item.description;
        String artist = "";
        String pubDate = "";

        if (item.date != null && item.date.length() > 0) {
            // A parseable date shows as a relative span such as "3 days ago"; an unparseable
            // string is shown as given.
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                pubDate = item.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The one-based position and list size fill x_of_y; for example index 2 in a list of
            // 10 passes 3 and 10.
            String sTracks = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(sTracks);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        // Set pubDate
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (dateView != null) {
                dateView.setText(pubDate);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        // Set description
        TextView descView = (TextView) findViewById(R.id.description_text);
        if (descView != null) {
            if (description == null) {
                // A null description shows the no_description string; an empty one is shown as is.
                description = getString(R.string.no_description);
            }
            descView.setText(description);
        }

        // Set artist
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Update cache status
        updateCacheStatus(item.url);

        // Restore cached playback position
        CacheState state = getDownloadStatus(item.url);
        // The download bar stays only while the url is downloading, so switching tracks hides a
        // bar left from another file.
        if (state != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        showSavedPosition(item.url);

        // Set duration
        if (item.duration > 0) {
            // The product is an int, so durations up to 2,147,483 fit; the same millisecond value
            // sets the bar's max below.
            String durationText = TimeFormatter.formatMillis(item.duration * 1000);
            setTotalTime(durationText);
            if (getSeekBar() != null) {
                // item.duration is multiplied by 1000 for the bar. For example, a duration of 1800
                // gives a max of 1,800,000.
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Menus and play controls are refreshed after trackIndex is set, because each reads it.
        updateGotoTrackItem();
        updateMenuItems();
        updatePlaybackUi();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityIds.getTitle(this, podcastId)).append(")");
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the options menu only when
     * at least one item changed, avoiding a redraw on every progress broadcast.
     */
    private void updateMenuItems() {
        int updatedMenuType = 0;
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean fileIsDownloadable = item != null && item.isDownloadable() && audioCacheService != null && !audioCacheService.isCached(fileUri);

            if (downloadItem != null) {
                boolean previousVisible = downloadItem.isVisible();
                boolean updatedVisible = fileIsDownloadable && isDownloadable(fileUri);
                if (previousVisible != updatedVisible) {
                    updatedMenuType = 1;
                    downloadItem.setVisible(updatedVisible);
                }
            }

            if (cancelDownloadItem != null) {
                boolean previousVisible = cancelDownloadItem.isVisible();
                boolean updatedVisible = fileIsDownloadable && isDownloading(fileUri);
                if (previousVisible != updatedVisible) {
                    updatedMenuType = 1;
                    cancelDownloadItem.setVisible(updatedVisible);
                }
            }

            if (deleteItem != null) {
                boolean previousVisible = deleteItem.isVisible();
                boolean updatedVisible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUrl());
                if (previousVisible != updatedVisible) {
                    updatedMenuType = 1;
                    deleteItem.setVisible(updatedVisible);
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                updatedMenuType = 1;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                updatedMenuType = 1;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                updatedMenuType = 1;
                deleteItem.setVisible(false);
            }
        }

        if (updatedMenuType == 1) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows goto-track when the player holds this list but the list's current track is a different
     * one; the menu is invalidated only on a change.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean previousVisible = gotoTrackItem.isVisible();
            boolean updatedVisible = false;
            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive() && !isCurrentTrack()) {
                    updatedVisible = true;
                }
            }
            if (previousVisible != updatedVisible) {
                gotoTrackItem.setVisible(updatedVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its last value.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getState(fileUri);
            updateStatusText(status);
        }
    }

    /**
     * Applies the player's current state to buttons, seek bar, blink and status text in the same
     * way the STATE_CHANGED branch does.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                CacheState status = getCacheStatus(getCurrentUrl(), CacheState.PLAYING);
                updateStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                updateStatusText(CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                CacheState status = getCacheStatus(getCurrentUrl(), CacheState.STOPPED);
                updateStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.url))) {
                        // Buffering
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The cache state wins unless it is NONE; for example, a DOWNLOADED url with default PLAYING
     * gives DOWNLOADED, and an unbound service gives the default.
     */
    private CacheState getCacheStatus(String fileUri, CacheState defaultStatus) {
        CacheState status = CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(fileUri);
        }
        if (status != CacheState.NONE) {
            return status;
        }
        return defaultStatus;
    }

    /**
     * Writes free text into the same view updateStatusText uses, so the next state update replaces
     * it.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the buttons area gets the matching listener,
     * so a tap anywhere on it toggles.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = getPlayButton();
        }
        if (pauseButton == null) {
            pauseButton = getPauseButton();
        }
        if (buttonsView == null) {
            buttonsView = getButtonsView();
        }

        if (buttonsView != null) {
            if (isPlaying) {
                buttonsView.setOnClickListener(pauseClickListener);
            }
            else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lazy lookups; the first non-null result is cached in the field.
     */
    private ImageButton getPlayButton() {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        return playButton;
    }

    private ImageButton getPauseButton() {
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        return pauseButton;
    }

    private View getButtonsView() {
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        return buttonsView;
    }

    /**
     * Picks a route for the shown track: local or asset files play at once, remote downloadable
     * files play from cache, stream in STREAM mode, or else are queued for download with autoplay.
     * Each play route saves the current bar position in the cache and sends it as SEEK_TO.
     */
    private void startPlayback(PlayMode mode) {
        // isValidIndex rejects -1 and indexes past the end.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The player service needs to know what playlist is active
        if (audioService != null) {
            // The service gets this list, player type 2 and cache use before any PLAY intent
            // arrives, so TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            boolean isFileStreamable = item.isLiveStream();
            boolean isFileCachedOrPlayable = item.isLocalFile();
            if (isFileCachedOrPlayable || item.isAsset()) {
                Intent playIntent = new Intent("com.mivorio.dev137436.app239156.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
                int currentPosition = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev137436.app239156.extra.SEEK_TO", currentPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.url, currentPosition);
                }

                // The status is set to PLAYING before the service confirms; later state broadcasts
                // correct it.
                updateStatusText(CacheState.PLAYING);
                startAndBindAudio(playIntent);
            }
            else if (!isFileStreamable && item.isDownloadable()) {
                if (audioCacheService == null) {
                    // Remote files need the cache index for position and state, so without a bound
                    // cache service nothing starts.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                if (audioCacheService.isCached(item.url)) {
                    // Play the downloaded file
                    Intent playIntent = new Intent("com.mivorio.dev137436.app239156.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
                    int currentPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev137436.app239156.extra.SEEK_TO", currentPosition);
                    audioCacheService.setProgress(item.url, currentPosition);

                    CacheState state = CacheState.PLAYING;
                    // If the player is already streaming this same url, the label says STREAMING
                    // instead of PLAYING.
                    if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
                        state = CacheState.STREAMING;
                    }
                    updateStatusText(state);
                    startAndBindAudio(playIntent);
                    return;
                }

                if (mode == PlayMode.STREAM) {
                    // Stream the file
                    Intent playIntent = new Intent("com.mivorio.dev137436.app239156.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
                    int currentPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev137436.app239156.extra.SEEK_TO", currentPosition);
                    audioCacheService.setProgress(item.url, currentPosition);

                    CacheState state = CacheState.STREAMING;
                    // If the player already holds this url without streaming, the label says
                    // PLAYING instead of STREAMING.
                    if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && !audioService.isStreaming()) {
                        state = CacheState.PLAYING;
                    }
                    updateStatusText(state);
                    startAndBindAudio(playIntent);
                    return;
                }

                // Reached only in non-stream mode for an uncached file, and only when the url is
                // not already queued, downloading, downloaded or playing.
                if (isDownloadable(item.url)) {
                    String fileUri = item.url;
                    if (fileUri != null && fileUri.length() > 0) {
                        // Without available storage, a toast is shown and nothing is queued.
                        if (StorageUtils.isStorageAvailable()) {
                            // Always save position in cache index
                            int currentPosition = getSeekPosition();
                            audioCacheService.setProgress(item.url, currentPosition);

                            // Autoplay is true, with the play intent that Download & play passes
                            // too, so the episode plays once it is downloaded.
                            boolean downloadQueued = audioCacheService.download(fileUri, false, true, Podcast7917.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()));
                            // download returns false when the request could not be queued, and the
                            // user is told with a toast.
                            if (!downloadQueued) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }
    //endregion
}
