/*
 * Runs a list screen for a fixed set of radio stations: it builds a Playlist from resource arrays,
 * or has Radio19808_PlaylistManager load or expand one, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by binding to AudioService and sending it play, pause,
 * stop, next and previous intents. Manager results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new list and reconciles it with the list the service
 * holds. AudioServiceReceiver keeps the buttons, title line, seek bar and blinking time text in
 * step with the service, but only while the service holds this screen's list. onStart binds the
 * service and registers the three receivers, and onStop saves an expandable list, unbinds and
 * unregisters them. Context-menu entries show track info in a dialog, share a station, pass an
 * item to SetRingtoneService once write-settings and storage permissions are granted, or drive
 * AudioCacheService downloads.
 */
package com.mivorio.dev137436.app239156;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for view clicks, list item clicks, item context menus and
 * adapter events, so refreshList builds the PlaylistAdapter with this activity passed in three
 * roles and every control routes back into onClick, onItemClick or onCreateItemContextMenu.
 */
public class Radio19808 extends MivorioActivity implements View.OnClickListener, ListItemEvents.ItemClickListener, ListItemEvents.ContextMenuListener, PlaylistAdapter.AdapterSelectionListener, PlaylistAdapter.AdapterMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set when the bind connects and cleared only in onDestroy; most callers check it for null
     * because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. It is built from resources, loaded or expanded by the playlist
     * manager, or replaced by the service's own instance when both describe the same list, so the
     * screen and the service then share one object.
     */
    private Playlist playlist;
    /**
     * Holds -1 until onCreate reads the current display rotation.
     */
    private int lastRotation = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so its background pass stops with the screen.
     */
    private Radio19808.CacheSyncTask cacheSyncTask;
    /**
     * -1 until onCreate fills it from ActivityIds.getDefaultId; the share actions use it to look
     * up the screen title when there is no track text to share.
     */
    int activityIndex = -1;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand; such a
     * list is then loaded, saved and refreshed through the manager, and the value survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of the service connection or refreshList that has both a playlist and a
     * service plays track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is
     * consumed once by the service connection or by refreshList and takes priority over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Null until onCreateOptionsMenu runs, and kept null whenever refreshNeeded is false because
     * the refresh entry is then removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the options menu keeps its refresh entry; it is set for expandable lists and
     * survives recreation.
     */
    private boolean refreshNeeded;
    /**
     * Placeholder colour that applyToolbarTheme replaces at the end of onCreate and again when the
     * toolbar swatch arrives.
     */
    private int toolbarColor = -536870913;
    /**
     * Derived from toolbarColor by applyToolbarTheme, through the toolbar theme when one is set.
     */
    private int toolbarTint = -536870913;
    /**
     * Each of these flags gates both the matching context-menu entry and its handler in
     * onContextItemSelected, so an action is offered and carried out only while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true the share entry is pinned to the action bar with an icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareInActionBar = false;

    /**
     * List index of the item waiting for a permission grant; -1 means nothing is pending.
     */
    private int pendingPermissionItem = -1;
    private boolean audioCacheBound;
    /**
     * Stage of the pending action: 1 ringtone, 2 notification sound, 3 alarm. It doubles as the
     * requestPermissions request code, so onRequestPermissionsResult can map the result back to
     * the stage; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Connection to AudioCacheService; on connect it keeps the service reference and points the
     * cache at its shared file, and on disconnect it drops the bound flag and the metadata task.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            Radio19808.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio19808.this.audioCacheBound = true;
            // The shared cache file is selected before mergeAndDelete receives this screen's own
            // cache file name, and the two calls keep that order.
            Radio19808.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio19808.this.audioCacheService.mergeAndDelete("Radio19808_cache.dat");
            Radio19808.isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio19808.this.audioCacheBound = false;
            Radio19808.this.metadataTask = null;
            Radio19808.isAudioCacheEnabled();
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    // Toggles the time display on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time text: with blinkState starting false, the first tick hides it,
        // the next shows it again, and so on while the timer runs.
        @Override
        public final void run() {
            // The view may not have been looked up yet; the tick then does nothing and leaves
            // blinkState unchanged.
            if (Radio19808.this.currentTimeView != null) {
                if (Radio19808.this.blinkState) {
                    Radio19808.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio19808.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio19808.this.blinkState = !Radio19808.this.blinkState;
            }
        }
    });
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from the
     * track-info fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. On connect it refreshes the now-playing views, reconciles the
     * screen's list with the service's list and runs any pending auto-play; on disconnect it only
     * clears serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio19808.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio19808.this.serviceBound = true;
            // Restarts the blink so that a service already paused on this list shows the paused
            // state at once.
            Radio19808.isProgressEnabled();
            Radio19808.this.updateNowPlaying();
            if (Radio19808.this.audioService != null && Radio19808.this.isPlayingThisPlaylist() && Radio19808.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio19808.this.startTimeBlink();
            }
            // Reconciliation needs both lists. If the service holds a non-empty list describing
            // the same playlist, the screen adopts the service's instance so index and state
            // match; if the service holds no list or an empty one, it receives this screen's list;
            // if it holds a different list, neither side changes.
            if (Radio19808.this.playlist != null && Radio19808.this.audioService != null) {
                Playlist servicePlaylist = Radio19808.this.audioService.getCurrentPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio19808.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the screen and the service share one Playlist object, so
                        // index and mode changes made by either are seen by both.
                        Radio19808.this.playlist = servicePlaylist;
                        // Every hand-over to the service in this class sets playerType to 3 right
                        // after the playlist is set.
                        Radio19808.this.audioService.playerType = 3;
                        Radio19808.this.audioService.setUseCache(Radio19808.isAudioCacheEnabled());
                        Radio19808.isAudioCacheEnabled();
                        // The adapter may not exist yet when the list is built later; refreshList
                        // then creates it with the shared list.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio19808.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio19808.this.audioService.setPlaylist(Radio19808.this.playlist);
                    Radio19808.this.audioService.playerType = 3;
                    Radio19808.this.audioService.setUseCache(Radio19808.isAudioCacheEnabled());
                }
                Radio19808.isAudioCacheEnabled();
                // An explicit track index wins over the generic pending flag; both are cleared
                // here so a later reconnect does not start playback again.
                if (Radio19808.this.autoPlayTrack >= 0) {
                    Radio19808.this.playTrackAt(Radio19808.this.autoPlayTrack);
                    Radio19808.this.autoPlayTrack = -1;
                    Radio19808.this.autoPlayPending = false;
                } else if (Radio19808.this.autoPlayPending) {
                    Radio19808.this.playTrackAt(0);
                    Radio19808.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value and serviceBindRequested stays true, so onStart
            // does not bind again until onStop has unbound.
            Radio19808.this.serviceBound = false;
        }
    };

    private TrackInfoLoader metadataTask;
    /**
     * Inflated by onCreateDialog(2) and filled from the trackInfo fields each time
     * onPrepareDialog(2) runs.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied after the
     * dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog text; a null or empty field hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is parcelled into the saved state so a recreated
     * activity fetches it again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader pendingTrackTask;
    /**
     * Compared by isNewTrack and kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible; it is cleared by the dialog's OK
     * button or cancel.
     */
    boolean showingTrackInfo;
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle; it is restored on recreation and compared with the
     * no_track string by the stop handling.
     */
    private String statusText;


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad layout is reloaded whenever the base class reports a delayed ad load, in addition
        // to the load in onCreate.
        AdLoader.loadAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Updates the position once per call and reposts itself every 1000 ms only while the service
     * reports playing, so it stops by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio19808.this.audioService != null) {
                if (Radio19808.this.seekBar != null) {
                    int position = Radio19808.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time text then shows 0:00.
                    if (position != -1) {
                        Radio19808.this.seekBar.setProgress(position);
                        Radio19808.this.setTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        Radio19808.this.seekBar.setProgress(position);
                        Radio19808.this.setTimeText("0:00");
                    }

                    if (Radio19808.this.audioService.isPlaying()) {
                        // Rescheduled on the seek bar view when one exists, otherwise on the time
                        // view in the branch below.
                        Radio19808.this.seekBar.postDelayed(this, 1000);
                    }
                } else {
                    Radio19808.isProgressEnabled();
                    int currentPosition = Radio19808.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Radio19808.this.setTimeText(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        Radio19808.this.setTimeText("0:00");
                    }

                    if (Radio19808.this.audioService.isPlaying()) {
                        Radio19808.this.currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Fixed switches: seek off, progress and now-playing on, audio cache off; the cache value is
     * what setUseCache passes to the service in the connection callback.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, e.g. title "Jazz FM", empty
     * artist, album "Live", year "1999" gives "Jazz FM (Live, 1999)"; a title with no other parts
     * stays bare. Untitled items fall back to their url, and the result is formatted through the
     * listening_to string, with an empty text for a null item.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title gains no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text = text + ")";
                } else {
                    text = title;
                }

                // For url items the address follows the description after one space, e.g. "Jazz FM
                // (Live) " plus the url.
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            } else {
                // Without a title only the url is used, whether or not the item counts as a url
                // item.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Stores the stage and item first because the rationale dialog and the permission result
     * arrive later and read them back. When storage write permission is already held, it acts at
     * once, mapping stage 1 to ringtone type 1, stage 2 to type 2 and stage 3 to alarm type 4, and
     * clears the pending values.
     */
    private void requestRingtonePermission(int stage, int itemIndex) {
        boolean awaitingResult = false;
        this.pendingPermissionType = stage;
        this.pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is made only after the
            // user confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any other button drops the pending action, and so does
                                    // cancelling the dialog below.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored stage, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio19808.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio19808.this.pendingPermissionType);
                                        break;
                                    }
                                    default: {
                                        Radio19808.this.pendingPermissionType = -1;
                                        Radio19808.this.pendingPermissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio19808.this.pendingPermissionType = -1;
                                Radio19808.this.pendingPermissionItem = -1;
                            }
                        });
                // awaitingResult keeps the action below from running before the user answers.
                awaitingResult = true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, stage);
                awaitingResult = true;
            }
        }

        // Reached only when the permission is already granted; the pending values are cleared
        // because the action has been carried out.
        if (!awaitingResult) {
            switch (stage) {
                case 1: {
                    this.setAsRingtone(itemIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(itemIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(itemIndex, 4);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is younger than
     * maxAgeMillisecs; onCreate passes one day or 0 while a track-info dialog is shown or
     * restored, and onRestart passes one day. The outcome returns as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.action.LOAD", null, this, Radio19808_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", "Radio19808_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Clears the pending fetch at once, then posts the UI work so it can be called from a fetch
     * callback thread.
     */
    private void showTrackInfo(AudioItem item, ListenerStatsInfo stats) {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog goes first, the fields are filled next, and
                    // showDialog(2) comes last because onPrepareDialog(2) builds the dialog text
                    // from those fields.
                    Radio19808.this.removeDialog(3);
                    Radio19808.this.applyListenerStats(item, stats);
                    Radio19808.this.trackInfoScrollY = 0;
                    Radio19808.this.showingTrackInfo = true;
                    Radio19808.this.showDialog(2);
                    Radio19808.this.isNewTrack(item.url);
                }
            });
        }

    }

    /**
     * Sets the shuffle mode on the screen's list and on the service's list, which can be different
     * objects, then persists it under PLAYLIST_MODE, which getPlaylistMode reads before any list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getCurrentPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the repeat mode through the service and on the screen's list, persists it under
     * REPEAT_MODE and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Fills the track-info fields for a live stream. Stats count only when non-null and not the
     * ListenerStatsInfo.empty() instance, compared by reference; the title then gains two line
     * separators and the song title, e.g. "Radio One", blank line, "Some Song". The shoutcast text
     * lists server status, current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void applyListenerStats(AudioItem item, ListenerStatsInfo statsInfo) {
        String shoutcastText;
        boolean hasStats = statsInfo != null && statsInfo != ListenerStatsInfo.empty();
        if (hasStats) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = statsInfo.getSongTitle().length() > 0 ? item.title + separator + separator + statsInfo.getSongTitle() : item.title;
            // A non-zero serverStatus selects the online text, zero the offline text.
            shoutcastText = getString(statsInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(statsInfo.currentListeners), Integer.valueOf(statsInfo.uniqueListeners)}) + separator + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(statsInfo.peakListeners)}) + separator + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(statsInfo.maxListeners)}) + separator + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(statsInfo.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so tags from a previously shown file item do not
        // appear for a stream.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so callers tell the buttons apart by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Below Android M there is no runtime write-settings grant, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The pause button shows only while playing and while the service holds this screen's list; in
     * every other case the play button shows. Both buttons are looked up lazily because onStop can
     * run before they are needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cached file counts only while the cache service is bound and the file name is non-empty
     * and exists on disk.
     */
    private boolean isCachedFile(String fileName) {
        boolean cached = false;
        if (this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists()) {
            cached = true;
        }

        return cached;
    }

    /**
     * True for any non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewTrack(String uri) {
        boolean isNew = false;
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Opens the system write-settings screen for this app with request code 50; onActivityResult
     * continues with the storage permission step when the grant was given, and every other answer
     * clears the pending values.
     */
    private void requestWriteSettingsPermission(int stage, int itemIndex) {
        this.pendingPermissionType = stage;
        this.pendingPermissionItem = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app239156"));
                        Radio19808.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio19808.this.pendingPermissionType = -1;
                        Radio19808.this.pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio19808.this.pendingPermissionType = -1;
                Radio19808.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service while keeping its position. If the service
     * already holds this.playlist, only the playback state is copied. If it holds an unrelated
     * list, nothing is handed over, so that playback goes on. If it holds an earlier copy of the
     * same list, the current item is located in the new list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentService = this.audioService.getCurrentPlaylist();
            if (currentService != null) {
                if (!currentService.equals(this.playlist)) {
                    if (!currentService.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = currentService.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item
                    // being played; otherwise the item is searched in the new list, first as an
                    // item and then by its url.
                    if (index == -1 || !AudioItem.areSame(currentService.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, so the adapter can
                // mark the playing row.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A colour of -1 means none was supplied: the foreground colour of the toolbar theme is used
     * if the attribute exists, otherwise toolbarColor keeps its old value. The tint is derived
     * from the theme when one is set, while the play, pause and stop icons and the two text views
     * all use toolbarColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, themeResId));
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }

        // The tint starts equal to the colour so it stays defined when no toolbar theme attribute
        // exists.
        this.toolbarTint = this.toolbarColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarTint = ThemeUtils.getTintColor(ThemeUtils.wrapTheme(this, themeResId), this.toolbarColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.toolbarColor);
        }

        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.toolbarColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for type 1 a device with telephony. Any failure shows a long toast and no service
     * is started. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this
							.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev137436.app239156.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.mivorio.dev137436.app239156.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    service.putExtra("com.mivorio.dev137436.app239156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this
				.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and cached; without the view the text is dropped.
     */
    private void setTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Marks the index on the screen's list and reads the item from the adapter; nothing plays
     * unless the adapter has an item there and the service is known. The service gets the whole
     * list plus the TRACK_INDEX extra, and is bound with the same intent if no bind is active.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;

            // Playback started from the list never uses the cache.
            this.audioService.setUseCache(false);
            Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            service.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", index);
            this.startService(service);
            // Clearing the cached title view makes updateNowPlaying, which sets the title only
            // when this reference is null, write the new track text.
            this.trackTitleView = null;

            // serviceBindRequested is set before bindService so onStart does not issue a second
            // bind while this one is pending.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private static Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Accepts the ringtone types 1, 2 and 4; the permission stage 3 is mapped to type 4 before it
     * reaches here, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case 1: {
                nameResId = R.string.ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return this.getString(nameResId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an expansion of the resource arrays through the playlist manager and shows the
     * refresh progress. A template list with the saved shuffle mode and repeat off is published
     * through setLastPlaylist before the service starts, and the manager is asked to save the
     * result after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.action.EXPAND", null, this
			.getApplicationContext(), Radio19808_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio19808/radio_playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The template is published before startService so the manager finds it when it handles
        // the EXPAND intent.
        Radio19808_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILES_RES_ID", R.array
			.Radio19808_track_files);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.TITLES_RES_ID", R.array
			.Radio19808_track_titles);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
			.Radio19808_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
			.Radio19808_track_types);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", "Radio19808_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps the list on later calls, then restores the
     * saved scroll position. Auto-play runs only once both the list and the service exist, and
     * only if the service is stopped or paused on another list; e.g. a service paused on this same
     * list is left alone, yet autoPlayTrack is still cleared.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        // Without a pending auto-play there is nothing more to do.
                        return;
                    }
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Unlike getPreferences(0), used for the list position, this file has a fixed name that does
     * not depend on the activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.mivorio.dev137436.app239156.AudioActivity", 0);
    }

    /**
     * A saved PLAYLIST_MODE wins; Enum.valueOf throws if the stored name matches no ShuffleMode.
     * Without a saved value the mode comes from the screen's list, then from the service, then
     * defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = this.getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            mode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist
				.ShuffleMode.SEQUENTIAL);
        }

        return mode;
    }

    /**
     * Scrolls back to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
     * the list's playback state and current track.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * After stopping the timer the time text is forced visible, since the blink may have stopped
     * while it was hidden; nothing happens while the view is unknown.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer != null) {
            if (this.currentTimeView != null) {
                this.blinkTimer.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the service's current list describes the same playlist as this screen, whatever
     * the playback state; every service-driven UI update is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
        return playing;
    }

    /**
     * Resets the seek bar, looked up lazily, and the time text to the start.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * When no TelephonyManager is available the device counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Read-only media does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered in startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressPending = pending;
    }

    /**
     * Also drops a remembered request, so the progress will not appear when the menu is built
     * later.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressPending = false;
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Acts only when the service holds this list. It writes the title only when the title view
     * reference has been cleared, sets the time from the current position, with -1 shown as 0:00,
     * and starts the one-second progress updates while playing.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                this.setTimeText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
                if (this.audioService.isPlaying()) {
                    if (this.currentTimeView != null) {
                        // The first update runs after 1000 ms; progressUpdater keeps rescheduling
                        // itself from there while playing.
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The list is published through setLastPlaylist before the SAVE intent, so the manager saves
     * this instance to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.action.SAVE", null, this, Radio19808_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", "Radio19808_playlist.json");
        Radio19808_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the list index and the group id the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads both back. Nothing
     * is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int idx) {
        if (this.playlist != null && this.playlist.isValidIndex(idx)) {
            AudioItem item = this.playlist.getItem(idx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, idx, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio19808_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by every instance of this screen.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the write-settings screen opened by requestWriteSettingsPermission. If the
            // permission is still missing the pending action is dropped; otherwise it continues to
            // the storage permission step with the stored stage and item.
            case 50: {
                if (!this.canWriteSettings()) {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionItem = -1;
                } else if (this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionItem);
                }
                break;
            }

            default: {
                break;
            }
        }

        // The base class always sees the result as well, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressWarnings("ResourceType")
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Hands the screen's list to the service and plays its current index, or index 0
                // when there is no list; without a service the click does nothing.
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // When the service holds this list it moves to the previous track itself;
                // otherwise only the screen's list pointer moves and the rows are redrawn, and no
                // playback starts.
                case R.id.prev: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Same split as previous: the service advances its own list, or the screen's list
                // advances with the MANUAL reason and the rows are redrawn.
                case R.id.next: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles from the effective mode given by getPlaylistMode, so a saved preference
                // decides the starting point.
                case R.id.indicator_shuffle: {
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the screen's
                // list or from OFF when there is none.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return;
    }

    /**
     * The item id is the list index set in onCreateItemContextMenu; an id of -1 and unknown groups
     * go to the base class. Handled groups return true even when their checks left nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id != -1) {
            AudioItem item;
            Intent intent;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 first need the write-settings grant and then storage permission;
                // each runs only while its feature flag is true.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                // Shares a description of the chosen row, falling back to the screen title when
                // the description is empty.
                case 4: {
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            item = this.playlist.getItem(id);
                            if (item != null) {
                                String shareText = this.describeNowPlaying(item);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{ActivityIds
                                            .getTitle(this, this.activityIndex)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }

                // pendingTrackItem is set before showDialog(3), because onPrepareDialog(3) reads
                // it to start the fetch.
                case 6: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(id);
                        if (item != null) {
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads the item and plays it once the download is done. Each PendingIntent
                // gets a fresh request code from IdGenerator, because with flag 0 a matching
                // earlier PendingIntent would be reused with its old extras; live streams and
                // non-downloadable items are skipped.
                case 11: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev137436.app239156.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }

                            // The prefix and the load intent let the play request reload this
                            // screen's playlist file when it fires.
                            playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio19808_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app239156.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio19808_PlaylistManager.createIntent(this, "Radio19808_playlist.json");
                            playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                    .getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the request
                                // goes out as a DOWNLOAD intent with the play intent attached for
                                // auto-play.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.url, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", item.url);
                                    intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(intent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download without auto-play, subject to the same downloadable and
                // live-stream checks.
                case 12: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(id);
                        if (item == null || !item.isDownloadable() || (item.trackType.isLiveStream())){
                            break;
                        }

                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.url, false);
                        } else {
                            intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD", null, this
                                .getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one the item is left as it is.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.getItem(id);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }
                // Both groups simply play the chosen row.
                case 14:
                case 15: {
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the row is the current item of the list the service holds;
                // otherwise nothing happens.
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setUseCache(false);
                            Intent service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService
                                    .getClass());
                            this.startService(service);
                        }
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setUseCache(false);
                            Intent service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(service);
                        }
                    }
                    break;
                }
                // For the playing row the service seeks to 0 and any stored cache progress is
                // reset; for another row only the cache progress is reset. With no cache service
                // that other row is left unchanged and the list is not redrawn.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = true;
                        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setUseCache(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(id), 0);
                            }
                        } else if (this.audioCacheService == null) {
                            changed = false;
                        } else {
                            this.audioCacheService.setProgress(this.playlist.getUrl(id), 0);
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service when there is one, otherwise through a
                // DELETE intent.
                case 19: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(id);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(item.url);
                            } else {
                                intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DELETE", null, this
                                        .getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", item.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }

            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and list, restores saved state, then either starts a playlist load,
     * builds the list from resources, or waits for a manager already at work, whose result arrives
     * through the receivers registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio19808_activity_title);
        // The stub is replaced by the radio controls layout; with NO_ID the inflated root keeps
        // the id given in that layout.
        ViewStub musicStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The three buttons share this activity as click listener and are dispatched in onClick by
        // view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // findViewById is used without a null check, so the layout must contain the recycler view.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the screen's index is not known yet.
        if (this.activityIndex == -1) {
            this.activityIndex = ActivityIds.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track-info fields, title text and refresh flags; a restored pending item
        // marks track info as being restored even if the dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // autoPlayTrack is taken from the launching intent, -1 when absent.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // Only when the manager is neither loading nor expanding does the screen start its own
        // work here.
        if (!Radio19808_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio19808_track_types,
					R.array.Radio19808_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A saved file up to a day old is accepted normally; with track info shown or
                // being restored the age limit is 0.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.startPlaylistLoad(maxAge);
            } else {
                // A non-expandable list is built directly from the resource arrays and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio19808/radio_playlist_1";
                builder = builder.fromResources(this, R.array.Radio19808_track_files,
                        R.array.Radio19808_track_titles, R.array.Radio19808_track_descriptions,
						R.array.Radio19808_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // The manager is busy, so its result will arrive by broadcast; a fresh start still
            // works out whether the list is expandable, and a running expansion shows the refresh
            // progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio19808_track_types, R.array.Radio19808_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio19808_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys change the media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The cast expects WINDOW_SERVICE to return a WindowManager.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the colour from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and 3 the progress dialog. Activity keeps each created
     * dialog until removeDialog and runs onPrepareDialog on every show, which is where the content
     * is filled and fetches are started.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.app.Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this
                        .trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        // Clearing the flag keeps a later recreation from showing the dialog
                        // again.
                        Radio19808.this.showingTrackInfo = false;

                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        Radio19808.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one.
                        if (Radio19808.this.pendingTrackTask != null) {
                            Radio19808.this.pendingTrackTask.cancel(true);
                            Radio19808.this.pendingTrackTask = null;
                            Radio19808.this.pendingTrackItem = null;
                            Radio19808.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Without shareInActionBar the share item is removed from the menu.
        if (this.shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only when refreshNeeded; a progress request made before the
        // menu existed is replayed now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu setup and decides the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Any running fetch is cancelled, the blink timer stopped and the service reference
        // dropped before the base class tears down.
        if (this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }
        this.pendingTrackItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Scrolls only when the service holds this list and it has a current index; otherwise
            // a toast says there is no current track.
            case R.id.goto_current_track: {
                // Scrolls to the station that the service plays from this list.
                if (this.isPlayingThisPlaylist() && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // The scroll position is saved first, so refreshList can restore it once the expanded
            // list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries count as handled only when a list exists; otherwise the base
            // class gets them.
            case R.id.repeat_mode_all: {
                handled = false;
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                }
                break;
            }
            // Prefers the service's now-playing text unless it is empty or equals no_track, then
            // appends the url of a url item after a space. Without a track it describes the list's
            // current item, and with nothing at all it shares the screen title.
            case R.id.share: {
                String note = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String status = this.audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(this.getString(R.string.no_track)))
                    {
                        note = this.getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (note.length() > 0) {
                            note = note + " ";
                        }
                        note = note + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    note = this.describeNowPlaying(this.playlist.getCurrentItem());
                }

                if (note.length() == 0) {
                    note = this.getString(R.string.listening_to, new Object[]{ActivityIds.getTitle(this, this.activityIndex)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", note);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries report unhandled, so the base class also receives them after the
            // mode is changed.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                handled = false;
                break;
            }

            // Stops through the service when it is known; the entry counts as handled either way.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onPause() {
        // The scroll position and playback state are saved each time the screen leaves the
        // foreground.
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;

    }

    /**
     * For dialog 3 it starts the right fetch for pendingTrackItem: listener stats for a live
     * stream, embedded tags for an asset file, remote tags for anything else. For dialog 2 it
     * fills the view from the trackInfo fields; other ids only reach the base class.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            } else {
                AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    // Stats are fetched only when isNewTrack accepts the url; otherwise the dialog
                    // opens at once without stats.
                    if (item.trackType.isLiveStream()) {
                        if (this.isNewTrack(item.url)) {
                            this.pendingTrackItem = item;
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new MetadataCallback() {
                                @Override
                                public final void onMetadataFetch(ListenerStatsInfo stats) {
                                    Radio19808.this.pendingTrackTask = null;
                                    // A null result is replaced by the empty stats instance, so
                                    // applyListenerStats takes its no-stats path.
                                    if (stats != null) {
                                        Radio19808.this.showTrackInfo(item, stats);
                                    } else {
                                        Radio19808.this.showTrackInfo(item, ListenerStatsInfo.empty());
                                    }
                                }
                            });
                            this.pendingTrackTask = metadataFetchTask;
                            metadataFetchTask.execute(item.url);
                        } else {
                            this.showTrackInfo(item, ListenerStatsInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfoFetched(TrackInfo trackInfo) {
                                Radio19808.this.pendingTrackTask = null;
                                Radio19808.this.pendingTrackItem = null;
                                // The progress dialog is removed on the UI thread whatever the
                                // fetch returned.
                                if (Radio19808.this.handler != null) {
                                    Radio19808.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio19808.this.removeDialog(3);
                                        }
                                    });
                                }

                                // The fetched artist, album and year fill the dialog; a
                                // stream's figures don't apply to these items.
                                if (trackInfo != null) {
                                    if (Radio19808.this.handler != null) {
                                        Radio19808.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Radio19808.this.trackInfoTitle = item.title;
                                                Radio19808.this.trackInfoArtist = trackInfo.artist;
                                                Radio19808.this.trackInfoAlbum = trackInfo.album;
                                                Radio19808.this.trackInfoYear = trackInfo.year;
                                                Radio19808.this.trackInfoShoutcast = "";
                                                Radio19808.this.trackInfoDescription = item.description;
                                                Radio19808.this.trackInfoScrollY = 0;
                                                Radio19808.this.showingTrackInfo = true;
                                                Radio19808.this.showDialog(2);
                                            }
                                        });
                                    }
                                } else {
                                    Radio19808.this.showToast(Radio19808.this.getString(R.string
                                                    .error_getting_track_info,
                                            new Object[] { item.title}));
                                }
                            }
                        };
                        // Asset paths are joined to the playlist folder: folder "music" and url
                        // "a.mp3" give "music/a.mp3"; a null or empty folder uses the url as it
                        // is.
                        if (item.isAsset()) {
                            AssetTagsFetchTask assetTask = new AssetTagsFetchTask(callback);
                            this.pendingTrackTask = assetTask;
                            try {
                                String rawPath = item.url;
                                String dir = this.playlist.folder;
                                String path = dir != null && !"".equals(dir) ? dir + "/" + rawPath : rawPath;

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed; the catch clears the pending fetch, removes the
                                // progress dialog and shows an error toast.
                                assetTask.execute(this.getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTrackTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio19808.this.removeDialog(3);
                                            Radio19808.this.showToast(Radio19808.this.getString(R.string
                                                            .error_getting_track_info,
                                                    new Object[] { item.title}));
                                        }
                                    });
                                }

                                return;
                            }
                        } else {
                            // Non-asset items are fetched from their url.
                            RemoteTagsFetchTask urlTask = new RemoteTagsFetchTask(callback);
                            this.pendingTrackTask = urlTask;
                            urlTask.execute(item.url);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is closed and a no_track_selected
                    // toast is shown.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio19808.this.removeDialog(3);
                                Radio19808.this.showToast(Radio19808.this.getString(R.string
                                        .no_track_selected));
                            }
                        });
                    }
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            View artistHeading;
            View artistLine;
            TextView artistText;
            View albumHeading;
            View albumLine;
            TextView albumText;
            View yearHeading;
            View yearLine;
            TextView yearText;
            View shoutcastHeading;
            View shoutcastLine;
            TextView shoutcastText;
            View descriptionHeading;
            View descriptionLine;
            TextView descriptionText;
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider line and text only when its field is non-empty and hides all three
            // otherwise; the title falls back to track_has_no_title.
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ?
						this.trackInfoTitle : this.getString(R
						.string.track_has_no_title));
            }
            artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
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
            albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            albumLine = this.trackInfoView.findViewById(R.id.album_line);
            albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            yearLine = this.trackInfoView.findViewById(R.id.year_line);
            yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the new text has been laid out and
                        // the saved offset can take effect.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Radio19808.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the stages set by requestRingtonePermission, with stage 3 mapped to alarm
     * type 4. An empty result array, as from an interrupted request, counts as denied, and the
     * pending values are cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1: {
                if (granted) {
                    this.setAsRingtone(this.pendingPermissionItem, 1);
                }
                break;
            }
            case 2: {
                if (granted) {
                    this.setAsRingtone(this.pendingPermissionItem, 2);
                }
                break;
            }
            case 3: {
                if (granted) {
                    this.setAsRingtone(this.pendingPermissionItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited. An EXPANDED status runs the expansion again,
        // and a SAVED one reloads the file with a maximum age of 24 hours.
        if (this.playlistExpandable) {
            // Ads are reset whenever an expandable list is revisited.
            AdLoader.reset();
            PlaylistStatus status = Radio19808_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, the track-info fields and the refresh flags that onCreate reads
     * back; the dialog scroll offset is captured only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // Reads the default play mode, binds to the service, registers the three receivers and
        // refreshes the now-playing views.
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBindRequested blocks a second bindService while the first is still pending.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action carries the fixed player type 3 used by every request from this
            // screen.
            Intent service = new Intent("com.mivorio.dev137436.app239156.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 3);
            this.bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // so no receiver is registered twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239156.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app239156.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app239156.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            // The concatenations just form the full manager broadcast action names.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239156.Radio19808" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast" + "" +
				".PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast." +
				"PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the views for an already bound service; after a new bind the connection
        // callback does the same.
        this.updateNowPlaying();
    }

    @Override
    public void onStop() {
        // Saves an idle expandable list, cancels the cache pass, unbinds, unregisters the
        // receivers, drops cached views and hides the refresh progress.
        super.onStop();
        // The playlist is saved only when the manager is neither saving nor expanding, so the save
        // does not overlap another save or an expansion.
        if (this.playlistExpandable && !Radio19808_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags so that onStart binds again. A bind still waiting for its
        // connection, or one whose service disconnected, is unbound as well.
        if (this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These view references are looked up again lazily after the restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // The cast requires the view with this id to be a LinearLayout.
            LinearLayout musicControlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app239156.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app239156.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded list replaces the screen's list and
     * is reconciled with the service, a list that could not be loaded starts an expansion, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old screen list, before it is replaced: the list goes to the
                // service when the service holds no list or one describing the old list.
                boolean handToService = false;
                if (Radio19808.this.audioService != null) {
                    Playlist servicePlaylist = Radio19808.this.audioService.getCurrentPlaylist();
                    handToService = servicePlaylist == null || servicePlaylist.isSamePlaylist(Radio19808.this.playlist);
                }

                // A newly loaded list always starts with repeat off and the saved shuffle mode.
                Playlist.RepeatMode repeatMode = Radio19808.repeatModeOff();
                Playlist.ShuffleMode mode = Radio19808.this.getPlaylistMode();
                Playlist newPlaylist = Radio19808_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    Radio19808.this.playlist = newPlaylist;
                    Radio19808.this.playlist.repeatMode = repeatMode;
                    Radio19808.this.playlist.shuffleMode = mode;
                    // Reconcile with the service first, then show the list, then save it back
                    // through the manager.
                    Radio19808.this.syncPlaylistWithService(Radio19808.this.playlist);
                    Radio19808.this.refreshList();
                    Radio19808.this.savePlaylist();
                    if (handToService) {
                        // handToService is true only when the service was known, so audioService
                        // is non-null here.
                        Radio19808.this.audioService.setPlaylist(Radio19808.this.playlist);
                        Radio19808.this.audioService.playerType = 3;
                    }

                    Radio19808.isSeekEnabled();
                    Radio19808.isProgressEnabled();
                    Radio19808.this.updateNowPlaying();
                    if (Radio19808.this.audioService != null && Radio19808.this.isPlayingThisPlaylist() &&
						Radio19808.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio19808.this.startTimeBlink();
                    }

                    Radio19808.isAudioCacheEnabled();
                }
            } else if ("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
					(action)) {
                // No usable saved file, so the list is rebuilt by expansion.
                Radio19808.this.expandPlaylist();
            } else if ("com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals
					(action)) {
                // Same hand-over as for a loaded list, but without a save, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean handToService = false;
                if (Radio19808.this.audioService != null) {
                    Playlist servicePlaylist = Radio19808.this.audioService.getCurrentPlaylist();
                    handToService = servicePlaylist == null || servicePlaylist.isSamePlaylist
						(Radio19808.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Radio19808.repeatModeOff();
                Playlist.ShuffleMode mode = Radio19808.this.getPlaylistMode();
                Playlist newPlaylist =  Radio19808_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    Radio19808.this.playlist = newPlaylist;
                    Radio19808.this.playlist.repeatMode = repeatMode;
                    Radio19808.this.playlist.shuffleMode = mode;
                    Radio19808.this.syncPlaylistWithService(Radio19808.this.playlist);
                    Radio19808.this.refreshList();
                    if(handToService) {
                        Radio19808.this.audioService.setPlaylist(Radio19808.this.playlist);
                        Radio19808.this.audioService.playerType = 3;
                    }

                    Radio19808.isAudioCacheEnabled();
                }

                // The progress is hidden even when the manager returned no list.
                Radio19808.this.hideRefreshAction();
            } else if (!"com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals
					(action) && "com.mivorio.dev137436.app239156.Radio19808.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus; Enum.valueOf throws on any other
                // name.
                String status = intent.getStringExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error hides the refresh progress; other statuses leave the
                    // screen as it is.
                    switch (enumStatus) {
                        case ERROR_EXPANDING: {
                            Radio19808.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio19808.isAudioCacheEnabled();
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but ignores every broadcast while the
     * service holds a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio19808.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app239156.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws on any other
                // value, null included.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button already shows and the position restarts at
                    // 0:00.
                    case Preparing:
                        if (Radio19808.this.audioService != null) {
                            Radio19808.this.setTrackTitle(Radio19808.this.audioService.getNowPlayingText());
                        }
                        Radio19808.this.updatePlayPauseButtons(true);
                        Radio19808.this.stopTimeBlink();
                        if (Radio19808.this.seekBar != null) {
                            Radio19808.this.seekBar.setProgress(0);
                        }

                        Radio19808.this.setTimeText("0:00");
                        break;
                    // On stop the title is cleared unless it already reads no_track, so the
                    // no_track text stays visible.
                    case Stopped:
                        Radio19808.this.resetSeekBar();
                        Radio19808.this.updatePlayPauseButtons(false);
                        Radio19808.this.stopTimeBlink();
                        if ((Radio19808.this.statusText != null) &&
                                (!Radio19808.this.statusText.equals(Radio19808.this.getString(R.string.no_track))))
                        {
                            Radio19808.this.setTrackTitle("");
                        }

                        break;
                    // Playing refreshes the time and starts the one-second updates through
                    // updateNowPlaying.
                    case Playing:
                        Radio19808.isSeekEnabled();
                        Radio19808.isProgressEnabled();
                        Radio19808.this.updateNowPlaying();
                        Radio19808.this.updatePlayPauseButtons(true);
                        Radio19808.this.stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the time until playback resumes or
                    // stops.
                    case Paused:
                        Radio19808.this.updatePlayPauseButtons(false);
                        Radio19808.this.startTimeBlink();
                        break;
                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows so the playing row's marking follows the
                // service.
                RecyclerView.Adapter adapter = Radio19808.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app239156.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text follows the reported position.
                if (Radio19808.this.seekBar == null) {
                    Radio19808.isProgressEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev137436.app239156.extra.SEEK_POSITION", 0);
                    Radio19808.this.setTimeText(TimeFormatter.formatMillis(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app239156.extra.SEEK_POSITION", 0);
                    Radio19808.this.seekBar.setProgress(position);
                    Radio19808.this.setTimeText(TimeFormatter.formatMillis(position));
                }

            } else if ("com.mivorio.dev137436.app239156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio19808.isNowPlayingEnabled();
                String text = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped blanks the title, unless the title already reads no_track; e.g. a stream
                // name sent after stop leaves the title empty.
                if ((text == null) || (text.length() == 0)) {
                    text = Radio19808.this.getString(R.string.no_track);
                } else if ((Radio19808.this.audioService != null) &&
                        (Radio19808.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (Radio19808.this.statusText != null) &&
                        (!Radio19808.this.statusText.equals(Radio19808.this.getString(R.string.no_track))))
                {
                    text = "";
                }

                Radio19808.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev137436.app239156.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED needs no action here; only an ERROR broadcast with a message
                // replaces the title.
                if ("com.mivorio.dev137436.app239156.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio19808.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Background pass that matches cache entries of the owner's list against storage and player
     * state. owner must be set before execute; the rows are redrawn when an entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio19808 owner ;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if ((playlist != null) && (this.owner.audioCacheService != null)) {
                // Both storage checks are read once per pass and reused for every item.
                boolean storageReadable = StorageUtils.canRead();
                boolean storageWritable = StorageUtils.isStorageAvailable();
                if (this.owner.audioService != null) {
                    boolean isCurrent = this.owner.playlist.isSamePlaylist(this.owner.audioService.getCurrentPlaylist());
                    // isCurrentItem is only used together with isCurrent, so items of a list the
                    // service does not hold are never treated as the current one.
                    AudioItem currentItem = isCurrent ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = this.owner.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item, so onStop stops it
                    // between items.
                    for (int pos = 0; (pos < playlistLength) && (!this.isCancelled()); pos++) {
                        AudioItem item = this.owner.playlist.getItem(pos);
                        if (item != null) {
                            String location = item.url;
                            boolean isCurrentItem = AudioItem.areSame(item, currentItem);
                            if (this.owner.audioCacheService.contains(location)) {
                                CacheItem cacheInfo = this.owner.audioCacheService.getItem(location);
                                // The cached flag survives only while the storage can be read
                                // and the file still exists.
                                if (cacheInfo.pinned) {
                                    if (!(storageReadable && this.owner.isCachedFile(cacheInfo.fileName))) {
                                        this.owner.audioCacheService.setPinned(location, false);
                                        changed = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && this.owner.isCachedFile(cacheInfo.fileName)) {
                                        this.owner.audioCacheService.setPinned(location, true);
                                    } else {
                                        this.owner.audioCacheService.setState(location, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheInfo.state;
                                // Queued downloads resume only while the storage is writable,
                                // and never for live streams.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.url, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    this.owner.audioCacheService.setState(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and untouched when
                            // stopped.
                            if (isCurrent && isCurrentItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setState(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setState(location, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setState(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistLength = this.owner.playlist.size();
                    changed = false;
                    for (int pos = 0; (pos < playlistLength) && (!this.isCancelled()); pos++) {
                        AudioItem item = this.owner.playlist.getItem(pos);
                        if (item != null) {
                            String location = item.url;
                            if (this.owner.audioCacheService.contains(location)) {
                                CacheItem cacheInfo = this.owner.audioCacheService.getItem(location);
                                if (cacheInfo.pinned) {
                                    if (storageReadable && this.owner.isCachedFile(cacheInfo.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setPinned(location, false);
                                } else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && this.owner.isCachedFile(cacheInfo.fileName)) {
                                        this.owner.audioCacheService.setPinned(location, true);
                                    } else {
                                        this.owner.audioCacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed as a Boolean and read back in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * AsyncTask calls onCancelled instead of this method after cancellation; the extra
         * isCancelled check and the null checks keep a torn-down screen from being redrawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = ((Boolean)result);
            if((!this.isCancelled()) && (changed.booleanValue()) && (this.owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
