/*
 * Shows a podcast playlist in a RecyclerView, plays its tracks through a bound AudioService, and
 * downloads, streams and deletes them through a bound AudioCacheService. At creation the playlist
 * is either requested from Podcast7893_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into the activity's playlist, or built at once from resource
 * arrays. onStart binds both services and registers four local broadcast receivers, and onStop
 * saves, cancels the cache sync, unbinds and unregisters them, so the two calls must stay paired.
 * Row context menus encode the track position as the item id and the action as the group id, and
 * onContextItemSelected decodes both. CacheSyncTask reconciles cache entries with the files on
 * storage and the service's playback state, and the track info dialogs start their tag or
 * listener-statistics fetch from onPrepareDialog.
 */
package com.mivorio.dev137436.app239156;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Implementing the click, row-click, row-context-menu and adapter listener interfaces lets the
 * buttons and the PlaylistAdapter rows call straight back into this activity, which is passed
 * three times to the adapter's constructor.
 */
public class Podcast7893 extends MivorioActivity implements View.OnClickListener,
        ListItemEvents.ItemClickListener, ListItemEvents.ContextMenuListener,
        PlaylistAdapter.AdapterSelectionListener,
        PlaylistAdapter.AdapterMenuListener {
    /**
     * Group ids for the row context menu; each must differ from the others because
     * onContextItemSelected switches on them. Groups 1 to 3 also serve as the request codes for
     * the storage permission request, so onRequestPermissionsResult can tell a ringtone,
     * notification sound or alarm sound request apart.
     */
    private static final int GROUP_CONTEXT_MENU_RINGTONE = 1;
    private static final int GROUP_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int GROUP_CONTEXT_MENU_ALARM = 3;
    private static final int GROUP_CONTEXT_MENU_SHARE = 4;
    /**
     * Playback and download groups sit in the range 11 to 19, away from the 1 to 3 that double as
     * permission request codes.
     */
    private static final int GROUP_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int GROUP_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_CONTEXT_MENU_STREAM = 14;
    private static final int GROUP_CONTEXT_MENU_PLAY = 15;
    private static final int GROUP_CONTEXT_MENU_PAUSE = 16;
    private static final int GROUP_CONTEXT_MENU_STOP = 17;
    private static final int GROUP_CONTEXT_MENU_REWIND = 18;
    private static final int GROUP_CONTEXT_MENU_DELETE = 19;
    /**
     * Track info uses group 6, which is outside both the permission range and the playback range.
     */
    private static final int GROUP_CONTEXT_MENU_SHOW_TRACK_INFO = 6;

    /**
     * A menu resource id kept as a constant so onOptionsItemSelected can use it as a case label
     * beside the other menu ids.
     */
    private static final int MENU_GOTO_CURRENT_TRACK = R.id.goto_current_track;
    /**
     * Managed dialog ids for showDialog and removeDialog: onCreateDialog builds each dialog, and
     * onPrepareDialog fills the info dialog or starts the fetch for the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Name of the saved playlist file, passed to the manager for loading, saving and expanding,
     * and put into play intents so the service can ask for the same file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast7893_playlist.json";

    /**
     * Request code for the system "modify settings" screen; it differs from the permission request
     * codes 1 to 3, and onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Static, so one value is shared by every instance; it gates the download entries of the row
     * context menu.
     */
    private static boolean sAllowDownloadMenu = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced each time a cache sync is started (audio service connected with a playlist, cache
     * service connected, cache file loaded), so onStop cancels only the most recent run.
     */
    private CacheSyncTask syncTask;
    /**
     * -1 means not yet set; onCreate replaces it with the default id, and the share actions use it
     * for their fallback title.
     */
    int activityIndex = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; together with serviceBound it stops onStart
     * from binding twice and tells onStop that unbindService is due.
     */
    private boolean serviceBinding = false;

    /**
     * The bound cache service; onStop sets it to null after unbinding, so every use checks for
     * null and falls back to starting the service with an Intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set once the connection arrives, while cacheStarted is set when start and bind
     * are issued; onStop unbinds if either is true.
     */
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * Each flag enables its ringtone, notification or alarm context group; onContextItemSelected
     * ignores the group while its flag is false.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * shareEnabled gates the share entry of the row context menu and its handler; showShareAction
     * decides whether the toolbar keeps the share action.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * True when the track resource arrays describe a playlist that the manager must expand; it
     * decides whether onCreate loads from file, whether onStop saves, and whether onRestart
     * reloads, and it survives recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and the service are ready; onCreate clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * May be replaced by the service's own instance or by the manager's playlist; CacheSyncTask
     * reads it from a background thread.
     */
    private Playlist playlist;
    private TrackInfoLoader metadataTask;

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted by the fetch callbacks run
     * on the UI thread and may touch dialogs.
     */
    private final Handler handler = new Handler();

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * progressRunning records that the refresh spinner was asked for before the menu item existed;
     * needRefreshAction decides whether the refresh item stays in the menu. Both are saved in the
     * instance state.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;

    /**
     * The last status line shown, saved and restored so an error message survives rotation.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The track whose info is being fetched; it is non-null from the request until the result
     * arrives, and it is saved as a Parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackItem;

    /**
     * A ringtone request waiting on a permission, as context group and playlist position; -1 means
     * none. They are reset once the request completes or is refused.
     */
    private int pendingGroup = -1;
    private int pendingItem = -1;

    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader currentTask;
    /**
     * URL of the last live stream whose metadata fetch came back empty; volatile so a write from a
     * callback is visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from the preferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text shown instead
     * of queuing another toast.
     */
    private Toast toast = null;

    private int savedPositionA = -536870913;
    private int savedPositionB = -536870913;

    /**
     * Creates a {@link PendingIntent} that starts the {@link AudioService} to
     * play an individual track, to be supplied to
     * {@link AudioCacheService#download(String, boolean, boolean, PendingIntent)}
     * for starting play after downloading has finished.
     */
    static PendingIntent createPlayPendingIntent(final Context context,
                                                 final Playlist playlist,
                                                 final int index,
                                                 final String title,
                                                 final int requestCode) {
        // The PendingIntent is created with flags 0, so Android returns an existing one when the
        // request code and the intent's action, class and data match, keeping that one's extras;
        // callers therefore pass a fresh IdGenerator id for each download.
        final Intent playIntent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context,
                requestCode, playIntent, 0);
    }

    /**
     * Creates an {@link Intent} to start the {@link AudioService} to play an individual track.
     */
    private static Intent createPlayIntent(final Context context,
                                           final Playlist playlist,
                                           final int index,
                                           final String title) {
        // An explicit intent for the PLAY action on AudioService. Player type 2 is the value this
        // activity sets on the service everywhere else too.
        final Intent playIntent = new Intent("com.mivorio.dev137436.app239156.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
        // The playlist id is added only when a playlist exists, and the title only when it is
        // non-empty, so the service must accept intents without them.
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYLIST_ID", playlist.playlistId);
        }
        playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast7893_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev137436.app239156.extra.TITLE", title);
        }
        // The play intent also carries a PendingIntent that starts the manager's load of the same
        // playlist file; it gets its own IdGenerator request code so it is not merged with an
        // earlier one.
        final Intent loadPlaylistIntent = Podcast7893_PlaylistManager.createLoadIntent(context,
                PLAYLIST_FILENAME);
        playIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(),
                        loadPlaylistIntent, 0));
        return playIntent;
    }

    /**
     * Returns the share text for a track.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                // A date counts only if DateParser can parse it, so an unreadable date is dropped
                // rather than shown raw; the date is parsed again in each branch that prints it.
                boolean hasDate = (date != null && date.length() > 0 && DateParser.parse(date) != null);
                // Parentheses are added only when at least one of artist, album or date is
                // present; a lone title yields "title url".
                if (hasArtist || hasAlbum || hasDate) {
                    String artistAlbumDate = name + " (";
                    if (hasArtist) {
                        artistAlbumDate += artist;
                        if (hasAlbum) {
                            artistAlbumDate += ", " + album;
                        }
                        if (hasDate) {
                            Date pubDate = DateParser.parse(date);
                            artistAlbumDate += ", " + DateUtils.formatDateTime(this,
                                    pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        artistAlbumDate += album;
                        if (hasDate) {
                            Date pubDate = DateParser.parse(date);
                            artistAlbumDate += ", " + DateUtils.formatDateTime(this,
                                    pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date pubDate = DateParser.parse(date);
                        artistAlbumDate += DateUtils.formatDateTime(this,
                                pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    name = artistAlbumDate + ")";
                }
                // A non-empty name is followed by one space before the URL.
                description = (name.length() > 0 ? name + " " : name) + audioItem.url;
            } else {
                // Without a title only the URL is used; with neither, the description stays empty.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    description = audioItem.url;
                }
            }
        }
        // The description is always placed into the listening_to string resource.
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a ringtone, notification sound or alarm sound, first requesting the
     * WRITE_EXTERNAL_STORAGE permission if it has not been granted.
     */
    private void setRingtoneWithPermission(final int group,
                                           final int item) {
        // The request is stored first because the dialog button and onRequestPermissionsResult
        // complete it later and need to recover the group and position.
        pendingGroup = group;
        pendingItem = item;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button requests the permission with pendingGroup as the
                        // request code, which is how the result handler learns the ringtone type.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result will be received in onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Podcast7893.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            // Any other button, and cancelling the dialog below, drop the pending
                            // request so a later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingGroup = -1;
                        pendingItem = -1;
                    }
                });
            } else {
                // The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Permission has already been granted
            switch (group) {
                // With the permission already held, the type is chosen from the group at once; a
                // group outside 1 to 3 does nothing, and the pending request is then cleared.
                case GROUP_CONTEXT_MENU_RINGTONE:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_CONTEXT_MENU_NOTIFICATION:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_CONTEXT_MENU_ALARM:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroup = -1;
            pendingItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the playlist file.
     *
     * @param maxAge Maximum age (in milliseconds) of the playlist file.
     */
    private void requestPlaylistLoad(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; onCreate passes 0 while restoring the track info dialog
        // and LOAD_STALE_MILLISECS otherwise.
        Intent loadIntent = new Intent("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.action.LOAD",
                null, this, Podcast7893_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // maxAge is the oldest playlist file, in milliseconds, that the manager should accept.
        loadIntent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows the track info dialog for the given item and listener statistics.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final ListenerStatsInfo metadata) {
        // The in-flight markers are cleared at once, while the dialog work is posted to the
        // handler so it runs on the UI thread even when a fetch callback calls this from
        // elsewhere.
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The progress dialog is removed before the info dialog is shown, and the scroll
            // offset is reset so a new track opens at the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(trackInfoItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackInfoItem.url);
                }
            });
        }
    }

    private void setTrackInfo(final AudioItem trackInfoItem, final ListenerStatsInfo metadata) {
        String statusLine;
        // The reference comparison with ListenerStatsInfo.empty() treats that shared instance as
        // "no statistics".
        if (metadata != null && metadata != ListenerStatsInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // A non-empty stream song title is appended after a blank line; otherwise the track
            // title is used alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    trackInfoItem.title + eol + eol + metadata.getSongTitle() :
                    trackInfoItem.title;
            // Online or offline status, then current and unique listeners, peak, maximum and
            // bitrate, one per line.
            statusLine = getString(metadata.serverStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + eol +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            // Without statistics the status section is emptied, and onPrepareDialog hides it.
            trackInfoTitle = trackInfoItem.title;
            statusLine = "";
        }
        // The artist, album and year are cleared so onPrepareDialog hides those sections for live
        // streams.
        trackInfoShoutcast = statusLine;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfoItem.description;
    }

    /**
     * The text is kept in statusText so it can be saved and shown again after recreation.
     */
    private void showStatus(final String text) {
        statusText = text;
        // The title view is looked up lazily; playTrackAt and onStop set it back to null, so the
        // next call finds it again.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shows a dialog explaining why a permission is needed.
     *
     * @param explanation        Description of why the permission is needed.
     * @param clickListener      Listener to relay button clicks back to the activity.
     * @param cancelListener     Listener to relay cancel actions back to the activity.
     */
    private void showPermissionDialog(final String explanation,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the "which" argument;
        // back or outside taps go to the cancel listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Returns true if the given URL is not the one last found to have unusable metadata.
     */
    private boolean isNewBadHtml(final String html) {
        // Null is never new; while lastBadHtml is null, any non-null URL counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows a dialog asking permission to modify system settings,
     * needed to set ringtones, notification sounds and alarm sounds.
     */
    private void requestWriteSettingsPermission(final int group,
                                                final int item) {
        // The pending request is stored because onActivityResult continues it after the settings
        // screen returns.
        pendingGroup = group;
        pendingItem = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen that grants "modify system settings" to this
                        // package; the result comes back to onActivityResult under
                        // REQUEST_CODE_WRITE_SETTINGS.
                        Intent requestIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.mivorio.dev137436.app239156"));
                        startActivityForResult(requestIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroup = -1;
                        pendingItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingGroup = -1;
                pendingItem = -1;
            }
        });
    }

    /**
     * Starts the AudioService playing the track at a specified index in
     * the current playlist.
     */
    private void playTrackAt(int index) {
        // The activity's playlist moves its current index even if nothing is played afterwards.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, not from the playlist, so nothing starts before the
        // list has an adapter or when the service is not yet bound.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem trackItem = adapter != null ?
                adapter.getItem(index) : null;
        // The service object is configured directly and then sent a play intent via startService,
        // so playback keeps running after the activity unbinds.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, Podcast7893.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", index);
            // Saved progress from the cache service resumes the track there; a negative value
            // leaves SEEK_TO out, so playback starts from the beginning.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(trackItem.url);
                if (seekTo >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev137436.app239156.extra.SEEK_TO", seekTo);
                }
            }
            startService(serviceIntent);
            // Cleared so that showStatus looks the title view up again.
            titleView = null;

            // Bind to the service if not already bound
            if (!serviceBound) {
                // Binding reuses the play intent; serviceBinding stops onStart from binding a
                // second time while the connection is pending.
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets a selected item as a ringtone, notification or alarm.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: storage, playlist, item, live stream, phone.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid position yields null and so the "could not get selected item" toast.
                AudioItem audioItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip the isCellularPhone() check; only
                        // TYPE_RINGTONE depends on it.
                        if (isCellularPhone() || !(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // ringtone type; its result comes back as a broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app239156.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev137436.app239156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app239156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
                    , ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the label used in the "unable to set" messages.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        int namePrompt;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                namePrompt = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                namePrompt = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                namePrompt = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted, so callers must pass one of
                // them.
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(namePrompt);
    }

    /**
     * Returns "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * ServiceConnection used to connect this activity with the AudioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is taken from the ServiceBinder's reference; the null check
            // below covers a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // Only set up if a playlist is already loaded
                final Playlist servicePlaylist = audioService.getCurrentPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist.
                // If it holds the same playlist, the activity adopts the service's instance so
                // both share one current index and playback state, and the adapter is pointed at
                // it. A different non-empty playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give the service the playlist if it doesn't already have it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Switch to the service playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A cache sync now can mark the playing track, since the service's state is known.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }
                // The track from the launching intent wins over the pending first-track play, and
                // it is reset to -1 so a later reconnection does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Rebuilding the options menu lets onPrepareOptionsMenu recompute whether "go to
            // current track" is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private void savePlaylist() {
        // The intent carries only the filename, so the playlist is handed over through the
        // manager's static setCurrentPlaylist before the save starts.
        Intent saveIntent = new Intent(
                "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.action.SAVE", null, this,
                Podcast7893_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Podcast7893_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        // CLEAR_TOP brings back an existing episode screen instead of stacking another; the
        // playlist reaches it through the manager, not through the intent, and AdLoader decides
        // how the launch happens.
        Intent selectionIntent = new Intent(this, Podcast7893_Episode.class);
        selectionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        selectionIntent.putExtra("TRACK_INDEX", position);

        Podcast7893_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new ActivityLauncher(this, selectionIntent));
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry uses the row position as its item id and the action as its group id, which
        // onContextItemSelected decodes. Nothing is added for an invalid position or a missing
        // playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without the cache service only the share and track info entries are added.
            if (audioCacheService != null) {
                // The active track is the current index of this playlist while the service holds
                // the same playlist.
                final boolean isActiveTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getCurrentPlaylist())
                        && playlist.isCurrentIndex(position);
                // Remote URLs that are not local files and not yet cached get download and stream
                // options; everything else gets the playback options below.
                if (audioItem != null && audioItem.isUrl() && !audioItem.isLocalFile()
                        && !audioCacheService.isCached(audioItem.url)) {
                    if (sAllowDownloadMenu) {
                        if (canDownloadItem(audioItem.url)) {
                            // Options for pre-downloading files
                            if (audioCacheService.getState(audioItem.url) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                        position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_CONTEXT_MENU_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the cache reports DOWNLOADING.
                    if (isDownloadCancellable(audioItem.url)) {
                        menu.add(GROUP_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    if (canStreamItem(audioItem.url)) {
                        // Option for streaming files
                        menu.add(GROUP_CONTEXT_MENU_STREAM, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // For the active track, pause needs it to be playing, stop needs playing or
                    // paused, and rewind needs a position above 0; for other tracks, rewind
                    // appears when saved progress is above 0.
                    if (isActiveTrack && audioService.isPlaying()) {
                        menu.add(GROUP_CONTEXT_MENU_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isActiveTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_CONTEXT_MENU_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_CONTEXT_MENU_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.url) > 0) {
                        menu.add(GROUP_CONTEXT_MENU_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Options for playback
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Here the playlist's recorded playback state decides, not the service's: play
                    // is offered unless this is the active track and already Playing.
                    if (!isActiveTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_CONTEXT_MENU_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isActiveTrack) {
                        // Pause is also offered while Preparing, and stop for any state except
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_CONTEXT_MENU_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_CONTEXT_MENU_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_CONTEXT_MENU_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.url) > 0) {
                        menu.add(GROUP_CONTEXT_MENU_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Cached tracks can be deleted from this branch only.
                    if (audioItem != null && audioCacheService.isCached(audioItem.url)) {
                        menu.add(GROUP_CONTEXT_MENU_DELETE, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share, when enabled, and track info are appended for every valid position, whether
            // or not the cache service is bound.
            if (shareEnabled) {
                menu.add(GROUP_CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
            menu.add(GROUP_CONTEXT_MENU_SHOW_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7893_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the settings screen, a still-pending request continues into the
        // storage permission step only if writing settings is now allowed; otherwise it is
        // dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingItem != -1) {
                        setRingtoneWithPermission(pendingGroup, pendingItem);
                    }
                } else {
                    pendingGroup = -1;
                    pendingItem = -1;
                }
                break;
            default:
                break;
        }
        // The base class sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void expandPlaylist() {
        // Uses the application context so the intent does not hold on to this activity.
        Intent expandIntent = new Intent(
                "com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast7893_PlaylistManager.class);
        // The template playlist takes the same path, source, repeat mode and owner class as the
        // one onCreate builds from resources; it goes to the manager first, which then fills it
        // from the four resource arrays named below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast7893/"+"podcast_playlist"+"_"+String.valueOf(3);
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev137436.app239156.Podcast7893_Episode";
        Podcast7893_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast7893_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast7893_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast7893_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast7893_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with status
        // ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    private void bindPlaylistToList() {
        // Called before the list exists, it does nothing.
        if (trackList == null) {
            return;
        }
        // The adapter is created once; later calls only swap in the new playlist and, when bound,
        // the cache service.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast7893));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        // Scrolls to the row saved by savePlaybackState.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so it never interrupts what the user is hearing; autoPlayTrack is cleared either
            // way.
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistPlaying = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !servicePlaylistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean servicePlaylistPlaying = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !servicePlaylistPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to auto-play, the method leaves without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Plays the playlist's current index, or track 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves itself; otherwise only the local
                // cursor moves and the rows are redrawn, with no playback started.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the old mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        String message;
        // The item id is the row position given by onCreateItemContextMenu; an id of -1 goes
        // straight to the base class.
        int index = menuItem.getItemId();
        if (index != -1) {
            Intent serviceIntent;
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Only the item is recorded and the progress dialog shown; the fetch itself starts
                // in onPrepareDialog for that dialog.
                case GROUP_CONTEXT_MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                case GROUP_CONTEXT_MENU_RINGTONE:
                    // The ringtone, notification and alarm groups all take the same two steps:
                    // permission to modify system settings first, then storage permission, and
                    // only then setRingtone.
                    if (ringtonePermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(groupId, index);
                        } else {
                            requestWriteSettingsPermission(groupId, index);
                        }
                    }
                    return true;
                case GROUP_CONTEXT_MENU_NOTIFICATION:
                    if (notificationPermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(groupId, index);
                        } else {
                            requestWriteSettingsPermission(groupId, index);
                        }
                    }
                    return true;
                case GROUP_CONTEXT_MENU_ALARM:
                    if (alarmPermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(groupId, index);
                        } else {
                            requestWriteSettingsPermission(groupId, index);
                        }
                    }
                    return true;
                case GROUP_CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                message = describeTrack(audioItem);
                                // Falls back to the activity title when the description comes out
                                // empty.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActivityIds.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    return true;
                case GROUP_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isUrl() && !audioItem.trackType.isLiveStream()) {
                            // Each download gets its own request code, so its PendingIntent is
                            // distinct and keeps its own track index.
                            final int requestCode = IdGenerator.nextId();
                            PendingIntent playIntent = createPlayPendingIntent(this,
                                    playlist, index, audioItem.title, requestCode);
                            if (playIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request travels as an Intent with the autoplay flag and the
                                // PendingIntent to fire after downloading.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url,
                                            false, true, playIntent);
                                } else {
                                    // The cache service is not bound, so start it
                                    // with an Intent carrying the request.
                                    serviceIntent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI",
                                            audioItem.url);
                                    serviceIntent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(serviceIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Same as the previous case but without autoplay; live streams and non-URL items
                // are skipped.
                case GROUP_CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isUrl() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false);
                            } else {
                                // The cache service is not bound, so start it
                                // with an Intent carrying the request.
                                serviceIntent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI",
                                        audioItem.url);
                                serviceIntent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound service; there is no Intent fallback.
                case GROUP_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;
                // Both groups start playback through playTrackAt.
                case GROUP_CONTEXT_MENU_STREAM:
                case GROUP_CONTEXT_MENU_PLAY:
                    playTrackAt(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case GROUP_CONTEXT_MENU_PAUSE:
                    // Pause, stop and rewind touch the service only when the row is the current
                    // track of the playlist the service holds.
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistPlaying = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                        if (servicePlaylistPlaying && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                case GROUP_CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistPlaying = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                        if (servicePlaylistPlaying && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                case GROUP_CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistPlaying = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                        if (servicePlaylistPlaying && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            // Rewinding the active track seeks the service to 0 and also clears
                            // its saved progress, so a later play does not resume midway.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (audioCacheService != null) {
                            // For any other track only the saved progress is reset; the redraw
                            // updates the row's progress display.
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case GROUP_CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.url);
                            } else {
                                // The cache service is not bound, so start it
                                // with an Intent carrying the request.
                                serviceIntent = new Intent(
                                        "com.mivorio.dev137436.app239156.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI",
                                        audioItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        // Unknown groups go to the base class.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Receives the AudioService's local broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored, errors included, unless the service holds this
            // activity's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            // A state change only redraws the rows, which read the current state themselves.
            if ("com.mivorio.dev137436.app239156.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev137436.app239156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev137436.app239156.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time label; while there is no seek
                // bar the update is dropped.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev137436.app239156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(progress));
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app239156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev137436.app239156.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Service errors are shown as the status line.
            if ("com.mivorio.dev137436.app239156.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239156.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev137436.app239156.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Brings a newly loaded playlist up to date with the playlist held by the
     * AudioService and hands it to the service.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without the service or a new playlist; if the service has no playlist, the
        // new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.empty();
                // The index is carried over only when the service's playlist does not match the
                // activity's playlist but isSamePlaylist() newPlaylist. Otherwise only the playback
                // state below is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new playlist,
                    // first as an item and then by URL. Example: the service's index is -1 but its
                    // current item is row 2 of the new playlist, so row 2 becomes current.
                    int currentPlaylistTrack = servicePlaylist.getCurrentIndex();
                    if (currentPlaylistTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPlaylistTrack),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentPlaylistTrack = newPlaylist.indexOf(audioItem);
                            if (currentPlaylistTrack == -1) {
                                currentPlaylistTrack = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            currentPlaylistTrack = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index untouched.
                    if (newPlaylist.isValidIndex(currentPlaylistTrack)) {
                        newPlaylist.setCurrentIndex(currentPlaylistTrack);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, so the rows
                // show the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives the manager's load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // servicePlaylistPlaying is worked out against the old playlist before it is replaced;
            // it is also true when the service has no playlist.
            if ("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Switch to the currently playing playlist, if any
                boolean servicePlaylistPlaying = audioService != null &&
                        (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Podcast7893_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The loaded playlist has its repeat mode reset to OFF and its shuffle mode
                    // set before it is synced, shown and saved.
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncWithServicePlaylist(playlist);
                    bindPlaylistToList();
                    savePlaylist();
                    // A service that was on the old playlist is switched to the new instance.
                    if (servicePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            // Without a usable saved file the playlist is rebuilt from the resource arrays.
            if ("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load except that no save is started, since the expand request asked
            // the manager to save, and the refresh spinner is hidden.
            if ("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Switch to the currently playing playlist, if any
                boolean servicePlaylistPlaying = audioService != null &&
                        (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Podcast7893_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncWithServicePlaylist(playlist);
                    bindPlaylistToList();
                    if (servicePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
                return;
            }
            if ("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not know;
            // only ERROR_EXPANDING changes anything here.
            if ("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is asked to set the content view, which is why findViewById works right
        // after this call.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast7893_activity_title);
        // The list and its layout manager must exist before any playlist is bound, because
        // bindPlaylistToList and restoreScrollPosition use them.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // -1 marks the index as not yet set.
        if (activityIndex == -1) {
            activityIndex = ActivityIds.getDefaultId(this);
        }

        boolean loadedSavedTrackInfo = false;
        // Track info dialog state is restored here so onPrepareDialog can refill the dialog or
        // restart an interrupted fetch.
        if (savedInstanceState != null) {
            // Restore track info dialog if it was showing
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                loadedSavedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent selectionIntent = getIntent();
        if (selectionIntent != null) {
            // -1 means no track is to be played automatically.
            autoPlayTrack = selectionIntent.getIntExtra("AutoPlayTrack", -1);
            selectionIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load the playlist unless another instance is already loading it
        if (!Podcast7893_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from the saved file and arrives through
            // PlaylistManagerReceiver; otherwise it is built from the resource arrays and shown at
            // once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast7893_track_types, R.array.Podcast7893_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while the track info dialog is being restored, including
                // an interrupted fetch.
                long maxAge = showingTrackInfo || loadedSavedTrackInfo ? 0 : Podcast7893_PlaylistManager.LOAD_STALE_MILLISECS;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast7893/"+"podcast_playlist"+"_"+String.valueOf(3);
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast7893_track_files, R.array.Podcast7893_track_titles,
                        R.array.Podcast7893_track_descriptions, R.array.Podcast7893_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = "com.mivorio.dev137436.app239156.Podcast7893_Episode";
                playlist = resourceBuilder.build();
                bindPlaylistToList();
            }
        } else {
            // Another instance is already loading: only the refresh flags are set, the playlist
            // arrives by broadcast, and the spinner shows when the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast7893_track_types, R.array.Podcast7893_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast7893_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, contentAdLayout);

        // The display rotation at creation is recorded in rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view; both OK and cancel
                // clear showingTrackInfo.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // fresh one and runs onPrepareDialog again; with no task running, cancelling only
                // dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is pinned to the toolbar when showShareAction is set and removed
        // otherwise.
        if (showShareAction) {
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
        // The refresh item is remembered for showRefreshAction and hideRefreshAction; a spinner
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            // Without a refresh action the reference is dropped, so the spinner calls do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any fetch still running; unbinding from the services already happened in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_GOTO_CURRENT_TRACK:
                // Same rule as onPrepareOptionsMenu: there must be a current track in the playlist
                // the service holds.
                boolean servicePlaylistPlaying = playlist != null && audioService != null &&
                        playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                int currentPlaylistTrack = playlist != null ? playlist.getCurrentIndex() : -1;
                if (!servicePlaylistPlaying || currentPlaylistTrack == -1) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(this,
                            Podcast7893_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentPlaylistTrack);
                    Podcast7893_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String message = "";
                // Prefers the service's now-playing text and the URL of its current item; this
                // branch does not check which playlist the service holds.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += trackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the current playlist item is described.
                    message = describeTrack(playlist.getCurrentItem());
                }
                // An empty message falls back to the activity title.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityIds.getTitle(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    // Without a playlist the repeat items count as unhandled and go to the base
                    // class.
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Shuffle items are not handled here.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            default:
                handled = false;
                break;
        }
        // Short-circuit: the base class is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    @Override
    public void onPause() {
        // Saving on every pause keeps the list position and playback state current even if the
        // process is killed afterwards.
        super.onPause();

        // Save the list position and playback state in shared preferences
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Only filled while showingTrackInfo is set; each section's heading, divider and text
            // are shown when its text is non-empty and hidden otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                        if (titleText != null) {
                            // An empty title shows the "track has no title" text.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View divider = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(
                                R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it happens after layout; a direct scroll
                                // before layout would have no effect.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // This runs on each showDialog for the progress dialog, so the fetch is started here,
            // from pendingTrackItem.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem trackInfoItem = pendingTrackItem;

                    // A live stream's listener statistics are fetched unless its URL failed last
                    // time; a URL that failed shows the dialog at once with empty statistics.
                    if (trackInfoItem.trackType.isLiveStream()) {
                        final String html = trackInfoItem.url;
                        if (isNewBadHtml(html)) {
                            pendingTrackItem = trackInfoItem;
                            MetadataCallback callback = new MetadataCallback(trackInfoItem);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            currentTask = task;
                            task.execute(trackInfoItem.url);
                        } else {
                            showTrackInfo(trackInfoItem, ListenerStatsInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackInfoItem;
                        TrackInfoCallback callback = new TrackInfoCallback(trackInfoItem);
                        // Assets are read from the playlist folder, joined with "/" when the
                        // folder is non-empty.
                        if (trackInfoItem.isAsset()) {
                            AssetTagsFetchTask task = new AssetTagsFetchTask(callback);
                            currentTask = task;
                            try {
                                String path = trackInfoItem.url;
                                String base = playlist.folder;
                                if (base != null && !"".equals(base)) {
                                    path = base + "/" + path;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
                                task.execute(assetDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the fetch state is cleared and
                                // AssetErrorRunnable shows a toast and then the basic info.
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(trackInfoItem));
                                }
                            }
                        } else {
                            // Remote tracks have their tags fetched from the URL.
                            RemoteTagsFetchTask task = new RemoteTagsFetchTask(callback);
                            currentTask = task;
                            task.execute(trackInfoItem.url);
                        }
                    }
                } else {
                    // Without a pending item only the failure toast appears and the progress
                    // dialog is removed.
                    if (handler != null) {
                        handler.post(new MissingTrackRunnable());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean servicePlaylistPlaying = playlist != null && audioService != null &&
                    playlist.isSamePlaylist(audioService.getCurrentPlaylist());
            int currentPlaylistTrack = playlist != null ? playlist.getCurrentIndex() : -1;
            // Visible only when the service holds this playlist and it has a current track.
            item.setVisible(servicePlaylistPlaying && currentPlaylistTrack != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context group, so each group maps to its ringtone type; the
        // stored item is used only if the first result was granted.
        switch (requestCode) {
            case GROUP_CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_CONTEXT_MENU_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_CONTEXT_MENU_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other request codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped after any result.
        pendingGroup = -1;
        pendingItem = -1;
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, AdLoader is reset and the manager's stored status decides:
        // EXPANDED expands again, SAVED reloads the file if it is not stale, and any other status
        // does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast7893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(Podcast7893_PlaylistManager.LOAD_STALE_MILLISECS);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those onCreate reads, including "LastBad7Html" and
        // "GettingTrackInfo".
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is reread each time the activity becomes visible.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound, not started, with the START action; BIND_AUTO_CREATE creates
        // it if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev137436.app239156.audio.action.START",
                    null, Podcast7893.this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it outlives the binding, and
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // When still bound, the shared cache file is selected again and the activity's own
            // cache file merged into it, as on first connection.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast7893_cache.dat");
            }
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so they stay paired. Each filter's actions must match those
        // its receiver checks.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239156.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239156.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app239156.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app239156.Podcast7893.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Podcast7893_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, since it writes the same file.
            savePlaylist();
        }
        // Cancelling stops the sync loop at its next isCancelled check and suppresses its redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds even when only a bind is pending, so no connection from this start survives the
        // stop.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter lets go of the cache service before the cache is saved and unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // Called with the current field, which may be null if the cache service never connected.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so later updates look them up again; the refresh spinner is
        // collapsed.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarContrast) {
        // -1 means no swatch colour, which leaves the previous colour in place.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isPlayingPlaylist() {
        // Gates the service broadcasts and chooses whether prev and next go to the service or only
        // move the local cursor.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    /*
        From API 23 on, changing system settings requires the
        "Modify system settings" permission.
      */
    private boolean canWriteSettings() {
        // Below API 23 no extra permission is needed, so this returns true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        // Also true when no TelephonyManager is available; a device with phone type NONE is
        // refused a ringtone.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only storage is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true if the item is currently downloading.
     */
    private boolean isDownloadCancellable(String fromUri) {
        // False while the cache service is unbound.
        boolean result = audioCacheService != null &&
                audioCacheService.getState(fromUri) == CacheItem.CacheState.DOWNLOADING;
        return result;
    }

    /**
     * Returns true if the item is not streaming, downloading, downloaded or playing.
     */
    private boolean canStreamItem(String fromUri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fromUri);
            // Queued, paused, stopped and uncached tracks can be streamed; false without the cache
            // service.
            result = cacheState != CacheItem.CacheState.STREAMING &&
                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                    cacheState != CacheItem.CacheState.PLAYING;
        }
        return result;
    }

    /**
     * Returns true if the item is not queued, downloading, downloaded or playing.
     */
    private boolean canDownloadItem(String fromUri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fromUri);
            // Unlike canStreamItem, STREAMING is allowed, so a streaming track can still be
            // downloaded.
            result = (cacheState != CacheItem.CacheState.QUEUED)
                    && (cacheState != CacheItem.CacheState.DOWNLOADING)
                    && (cacheState != CacheItem.CacheState.DOWNLOADED)
                    && (cacheState != CacheItem.CacheState.PLAYING);
        }
        return result;
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity; listIndex comes from savePlaybackState and
        // defaults to row 0.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void showRefreshAction() {
        // If the refresh item is not yet in the menu, progressRunning stays true so
        // onCreateOptionsMenu starts the spinner later.
        boolean waitingForMenu = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitingForMenu = false;
        }
        progressRunning = waitingForMenu;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1, meaning no row is completely visible (for example an empty list), is stored as
            // row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state and current index are stored only when a playlist
                        // exists.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // On connection the shared cache file is selected and the activity's own cache file
            // merged into it, then the adapter gets the service and a sync starts.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast7893_cache.dat");
            // Caching is switched on in the service only when it holds this activity's playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
                    audioService.setUseCache(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service reference is kept; only the bound flag is cleared and the adapter
            // detached.
            cacheBound = false;
            metadataTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * The mode goes to the service and to the playlist, and is saved as REPEAT_MODE in the shared
     * preferences file named below.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev137436.app239156.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu items pass null, so they change the mode without a toast; the repeat indicator
        // passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // The toast is created once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Each run toggles the time label between visible and invisible; nothing happens while the
     * label has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Contents of the track info dialog, set by the fetch callbacks and shown by onPrepareDialog;
     * all but the view are saved in the instance state.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Status changes only redraw the rows, which read cache states from the adapter's
            // cache service.
            if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev137436.app239156.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
                return;
            }
            // A deletion is reported only when its URL belongs to this playlist.
            if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast7893.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev137436.app239156.extra.FILENAME");
                // Only the two cache files this activity uses start a fresh sync and redraw.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast7893_cache.dat"))) {
                    // The cache has been loaded. Proceed with syncing it.
                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            // Download errors with a non-empty message are shown as a toast.
            if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast7893.this, errorMessage, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Receives live stream statistics for one track and shows them in the info dialog.
     */
    private final class MetadataCallback implements com.mivorio.dev137436.app239156.MetadataCallback {
        private final AudioItem trackItem;

        private MetadataCallback(AudioItem trackItem) {
            this.trackItem = trackItem;
        }

        @Override
        public void onMetadataFetch(ListenerStatsInfo listenerStats) {
            // A null or empty result records the URL as bad, so the next request for it skips the
            // fetch and shows empty statistics.
            if (listenerStats == null || listenerStats == ListenerStatsInfo.empty()) {
                lastBadHtml = trackItem.url;
                showTrackInfo(trackItem, ListenerStatsInfo.empty());
            } else {
                showTrackInfo(trackItem, listenerStats);
            }
        }
    }

    /**
     * Posted to the handler when there is no pending item; it removes the progress dialog and
     * reports the failure.
     */
    private final class MissingTrackRunnable implements Runnable {

        @Override
        public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Podcast7893.this,
                    getString(R.string.failed_to_get_track_info),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when an asset cannot be opened; after the toast it still shows the track's title and
     * description.
     */
    private final class AssetErrorRunnable implements Runnable {
        private final AudioItem audioItem;

        private AssetErrorRunnable(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Podcast7893.this,
                    getString(R.string.failed_to_get_track_info),
                    Toast.LENGTH_LONG).show();
            showTrackInfo(audioItem, ListenerStatsInfo.empty());
        }
    }

    /**
     * Receives tag data for a non-live track.
     */
    private final class TrackInfoCallback implements com.mivorio.dev137436.app239156.TrackInfoCallback {
        private final AudioItem trackItem;

        private TrackInfoCallback(AudioItem trackItem) {
            this.trackItem = trackItem;
        }

        @Override
        public void onTrackInfoFetched(TrackInfo trackInfo) {
            // The in-flight markers are cleared first, so a cancel arriving later finds no task to
            // cancel.
            currentTask = null;
            pendingTrackItem = null;
            String artist = "";
            String album = "";
            String year = "";
            // With null trackInfo the three tags stay empty, and their sections are hidden.
            if (trackInfo != null) {
                // Missing tags stay empty, and their sections are hidden.
                album = trackInfo.album;
                artist = trackInfo.artist;
                year = trackInfo.year;
            }
            final String finalArtist = artist;
            final String finalAlbum = album;
            final String finalYear = year;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        trackInfoTitle = trackItem.title;
                        trackInfoAlbum = finalAlbum;
                        trackInfoArtist = finalArtist;
                        trackInfoYear = finalYear;
                        // Non-live tracks have no listener statistics, so that section is emptied.
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        showingTrackInfo = true;
                        trackInfoScrollY = 0;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Updates the seek bar and time label from the service, then reschedules itself.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getCurrentPosition();
                    // -1 means no position; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Repeats every second only while playing; pausing, stopping or a missing seek
                    // bar ends the loop until it is posted again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Track index from the AutoPlayTrack extra; -1 means none. The autoplay paths reset it once
     * they use it.
     */
    private int autoPlayTrack = -1;

    /**
     * Brings the cache entries of the playlist's tracks in line with the
     * files on storage and the AudioService's playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // The services are read once when the task runs, so onStop() clearing the activity's
        // fields cannot take them away in the middle of the loop.
        private AudioCacheService audioCacheService;
        /**
         * Captured in doInBackground, the same as the cache service field above.
         */
        private AudioService audioService;

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The services and playlist are read once at the start of the run; nothing is done
            // without a playlist and a cache service.
            audioCacheService = Podcast7893.this.audioCacheService;
            audioService = Podcast7893.this.audioService;
            final Playlist playlist = Podcast7893.this.playlist;
            boolean dataSetChanged = false;
            if (playlist != null && audioCacheService != null) {
                // readAccess gates the file-existence checks; writeAccess gates resuming queued
                // downloads.
                boolean readAccess = StorageUtils.canRead();
                boolean writeAccess = StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() stands in for its
                    // current item, and only a row matching it counts as the service's track.
                    boolean servicePlaylistPlaying = Podcast7893.this.playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    AudioItem serviceTrackItem = servicePlaylistPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = Podcast7893.this.playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel ends it
                    // quickly.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = Podcast7893.this.playlist.getItem(j);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isServiceTrack =
                                    AudioItem.areSame(audioItem, serviceTrackItem);
                            if (audioCacheService.contains(fromUri)) {
                                final CacheItem cacheItem =
                                        audioCacheService.getItem(fromUri);
                                // A pinned entry whose file is missing, or cannot be checked for
                                // lack of read access, is unpinned.
                                if (cacheItem.pinned) {
                                    boolean exists = false;
                                    if (readAccess &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path = audioCacheService.getFilePath(
                                                fromUri);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        audioCacheService.setPinned(fromUri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not pinned is pinned when its
                                    // file exists and reset to NONE otherwise; either way the rows
                                    // must redraw.
                                    boolean exists = false;
                                    if (readAccess &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path = audioCacheService.getFilePath(
                                                fromUri);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                CacheItem.CacheState cacheState =
                                        cacheItem.state;
                                // With writable storage, a QUEUED entry's download is started
                                // again, but only for non-live URLs.
                                if (writeAccess &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume a queued download
                                    if (audioItem.isUrl() &&
                                            !audioItem.trackType.isLiveStream()) {
                                        audioCacheService.download(audioItem.url,
                                                false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing is downgraded to STOPPED.
                                    if (!servicePlaylistPlaying || !isServiceTrack) {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            // The service's own track is marked STREAMING, PLAYING or PAUSED from
                            // the service's live state, whether or not it already had a cache
                            // entry.
                            if (servicePlaylistPlaying && isServiceTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback marks are left
                    // as they are.
                    int count = Podcast7893.this.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = Podcast7893.this.playlist.getItem(j);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            if (audioCacheService.contains(fromUri)) {
                                final CacheItem cacheItem =
                                        audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean exists = false;
                                    if (readAccess &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path = audioCacheService.getFilePath(
                                                fromUri);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        audioCacheService.setPinned(fromUri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (readAccess &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path = audioCacheService.getFilePath(
                                                fromUri);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (Podcast7893.this.playlist != null) {
                AudioCacheService audioCacheService = Podcast7893.this.audioCacheService;
            }
            // True when any entry changed, which tells onPostExecute to redraw.
            return dataSetChanged;
        }

        /**
         * A cancelled run ends without a redraw.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean dataSetChanged = result;
            // Runs on the UI thread and redraws only when the task was not cancelled and something
            // changed.
            if (!isCancelled() && dataSetChanged) {
                if (trackList != null) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
