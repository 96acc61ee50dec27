/*
 * Runs the podcast episode list screen, a RecyclerView of playlist tracks. AudioService plays the
 * tracks and AudioCacheService downloads them; onStart binds both and onStop unbinds them. The
 * playlist field is the shared state. It is built from resources or taken from
 * Podcast7917_PlaylistManager's static loaded-playlist slot, then pushed into the adapter, and
 * into the service when the service plays the same list. The services reply through local
 * broadcasts to inner receivers registered in onStart, and a background CacheSyncTask keeps cache
 * states in line with files on disk and with the player.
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

public class Podcast7917
        extends MivorioActivity
        implements View.OnClickListener,
                   ListItemEvents.ItemClickListener,
                   ListItemEvents.ContextMenuListener,
                   PlaylistAdapter.AdapterSelectionListener,
                   PlaylistAdapter.AdapterMenuListener
{
    /**
     * Request codes for the sound the user picked. They are passed to requestPermissions and kept
     * in pendingRequestCode, and the switches in checkPermissionAndSetSound and
     * onRequestPermissionsResult turn them into RingtoneManager types. They are not those types
     * themselves: ALARM_CODE is 3 while RingtoneManager.TYPE_ALARM is 4, so passing one where the
     * other is expected would pick the wrong sound or throw in getSoundTypeName.
     */
    private static final int RINGTONE_CODE = 1;
    private static final int NOTIFICATION_CODE = 2;
    private static final int ALARM_CODE = 3;

    /**
     * Group ids for the header-level entries of a track's context menu. onCreateItemContextMenu
     * adds each entry with one of these as its group id and the track index as its item id, and
     * onContextItemSelected switches on the group id. Every group id here and below must therefore
     * be distinct, or a tap would run another entry's action.
     */
    private static final int ID_RINGTONE_HEADER = 1;
    private static final int ID_NOTIFICATION_HEADER = 2;
    private static final int ID_ALARM_HEADER = 3;
    private static final int ID_SHARE_HEADER = 4;
    private static final int ID_TRACK_INFO_HEADER = 6;

    /**
     * Group ids for the cache and player entries of the same menu. They start at 11 so they stay
     * clear of the header ids 1 to 6; any group id not handled in onContextItemSelected falls
     * through to the superclass.
     */
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_DOWNLOAD = 12;
    private static final int ID_DOWNLOAD_CANCEL = 13;
    private static final int ID_STREAM = 14;
    private static final int ID_PLAY = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_REWIND = 18;
    private static final int ID_DELETE = 19;

    /**
     * Ids for the managed-dialog API. showDialog with one of these makes Android call
     * onCreateDialog once per id and onPrepareDialog on every show. DIALOG_GETTING_TRACK_INFO is
     * the progress dialog whose preparation starts the fetch; DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means not yet chosen. onCreate replaces it with ActivityIds.getDefaultId before anything
     * reads it, and the share paths pass it to ActivityIds.getTitle when no track text is
     * available.
     */
    int themeIndex = -1;
    /**
     * The sound request waiting on a permission step: a RINGTONE_CODE, NOTIFICATION_CODE or
     * ALARM_CODE value and a track index. They outlive the rationale dialogs, the system prompt
     * and the write-settings screen, because those callbacks carry only a request code. -1 in
     * either means nothing is waiting, and each outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayMode playerType = PlayMode.STREAM;

    private AudioService audioService;
    private boolean blinkVisible = false;
    private AudioCacheService cacheService;
    /**
     * True once cacheConnection has connected. cacheBindStarted is set as soon as the bind is
     * requested, before the connection arrives, and onStop unbinds when either is true, so a bind
     * still in flight is also released.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindStarted;
    private CacheManager cacheDataSource;
    private boolean retainingConfig;
    private int displayRotation = -1;
    private SeekBar seekBar;

    private Toast toast = null;
    private Playlist playlist;
    private int previousUiFlags = -536870913;
    private int currentUiFlags = -536870913;
    /**
     * Last text put in the track title view. It goes into the saved instance state, and onCreate
     * shows it again after recreation.
     */
    private String statusText;
    /**
     * Set when showRefreshProgress runs before the options menu exists, so there is no refresh
     * item to expand yet. onCreateOptionsMenu checks it after finding the refresh item and replays
     * showRefreshProgress; the flag is also carried across recreation.
     */
    private boolean startProgressWhenActionReady;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when Playlist.isExpandable says the track resources describe a playlist the manager
     * must build. It decides whether onCreate loads the saved JSON or builds the list directly,
     * whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * playServiceBound follows audioConnection; playServiceStartRequested is set as soon as
     * bindService is called. onStart binds only when both are false and onStop unbinds when either
     * is true, so the activity holds at most one binding to the audio service per start.
     */
    private boolean playServiceBound = false;
    private boolean playServiceStartRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * When true and autoPlayTrack is -1, track 0 is played once the playlist and the audio service
     * are both available. Both places that check it clear it afterwards.
     */
    private boolean pendingAutoPlay;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so every instance shares it. When false, onCreateItemContextMenu leaves out the two
     * download entries but still offers cancel and stream.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Created on the thread that builds the activity, the UI thread, so runnables posted from
     * showTrackInfo and onPrepareDialog run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int toolbarSwatch;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * by whichever of audioConnection.onServiceConnected and refreshRecyclerAdapter first finds
     * both a playlist and a service, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The most recently started sync task, kept so onStop can cancel it; startCacheSync replaces
     * the reference on each call.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it and onPrepareDialog fills
     * it; it stays null until the dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset and text sections of the track info dialog. They are saved in
     * onSaveInstanceState and restored in onCreate, so a dialog open before recreation shows the
     * same content; onPrepareDialog hides any section that is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, set when the user picks Track info. While it is non-null
     * a fetch counts as pending. It is saved as a parcelable so that onCreate can see a fetch was
     * under way.
     */
    AudioItem trackInfoItem;
    /**
     * Task fetching the track info, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it. showTrackInfo and resetTrackInfo drop it without cancelling once the fetch
     * has delivered.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * URL compared in isNewBadHtml. When a live stream's URL equals it, onPrepareDialog skips the
     * stats fetch and shows the dialog with empty stats. It survives recreation through the saved
     * state.
     */
    volatile String lastBadHtml;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * True while the track info dialog should be visible. showTrackInfo sets it, and the dialog's
     * OK button and cancel clear it. onCreate uses it to force a reload with a max age of 0.
     */
    boolean showingTrackInfo;

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips only when the time view exists. It starts false, so the first
                // tick hides the time and the next shows it, alternating on every tick after that.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position. The bar is still
                    // given -1, which SeekBar clamps to its minimum, and the time text falls back
                    // to "0:00" rather than formatting a negative number.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself one second later only while the player is
                    // playing, so the loop ends on pause or stop and must be posted again to
                    // restart. Posting through the seek bar runs it on the UI thread. onStop
                    // setting seekBar to null also ends the loop at the next tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast7917.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * With flags 0, Android hands back an existing PendingIntent whose request code and intent
     * match, keeping its old extras. Callers therefore pass a request code from
     * IdGenerator.nextId(), so each track keeps its own TRACK_INDEX.
     */
    static PendingIntent createPlayPendingIntent(Context appContext, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(appContext, playlist, trackIndex, title);
        // Flags 0 means neither FLAG_UPDATE_CURRENT nor FLAG_CANCEL_CURRENT, which is why the
        // request code has to differ between tracks. The result is a service intent, so when fired
        // it starts AudioService with the PLAY action.
        PendingIntent pendingIntent = PendingIntent.getService(appContext, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds the explicit PLAY intent for AudioService. Player type 2 matches the value this class
     * assigns to audioService.playerType. The playlist id is added only when a playlist exists and
     * the title only when it is non-empty, so either extra may be absent.
     */
    private static Intent createPlayIntent(Context appContext, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev137436.app239156.audio.action.PLAY", null, appContext, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYLIST_MANAGER_PREFIX", Podcast7917_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev137436.app239156.extra.TITLE", title);
        }
        // The play intent carries a PendingIntent that starts a load of the same playlist file.
        // Its request code also comes from IdGenerator.nextId(), so an earlier load intent is not
        // reused.
        final Intent loadIntent = Podcast7917_PlaylistManager.createLoadIntent(appContext, "Podcast7917_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(appContext, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share sentence for a track. With a title, the text is the title, then in
     * parentheses whichever of artist, album and date are present, separated by commas, then a
     * space and the URL. Without a title it is the URL alone, and a null item gives an empty
     * string. In every case the listening_to resource wraps the text. For title "Ep 1", artist
     * "Ann", no album and an unparseable date, the inner text is "Ep 1 (Ann) " followed by the
     * URL.
     */
    private String buildNowPlayingText(AudioItem item) {
        String whatsPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                // A date counts only if DateParser.parse accepts it, so a date string it cannot
                // read is dropped rather than shown raw; the branches below parse it again to
                // format it.
                boolean hasYear = year != null && year.length() > 0 && DateParser.parse(year) != null;

                whatsPlaying = title;
                // The three branches differ only in where commas go: the first part after "(" has
                // no leading comma, and each later part gets ", ". Changing one branch without the
                // others would give output such as "(, Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    whatsPlaying += " (";
                    if (hasArtist) {
                        whatsPlaying += artist;
                        if (hasAlbum) {
                            whatsPlaying += ", " + album;
                        }
                        if (hasYear) {
                            Date releaseDate = DateParser.parse(year);
                            whatsPlaying += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        whatsPlaying += album;
                        if (hasYear) {
                            Date releaseDate = DateParser.parse(year);
                            whatsPlaying += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date releaseDate = DateParser.parse(year);
                        whatsPlaying += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    whatsPlaying += ")";
                }
                if (whatsPlaying.length() > 0) {
                    whatsPlaying += " ";
                }
                whatsPlaying += item.url;
            } else {
                // A track without a title falls back to its URL; an item with neither leaves the
                // text empty.
                String trackUri = item.url;
                if (trackUri != null && trackUri.length() > 0) {
                    whatsPlaying = item.url;
                }
            }
        }
        String share = getString(R.string.listening_to, whatsPlaying);
        return share;
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. audioService may still end up null,
            // which is why the playlist block below checks it again.
            Podcast7917.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            playServiceBound = true;

            // Decides who owns the playlist. If the service has none, it takes ours. If it holds
            // the same playlist, this screen adopts the service's instance, so both sides see one
            // current index and state. If it holds a different playlist, that playback is left
            // alone and nothing is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The audio service does not have a playlist yet, so pass ours to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Set our playlist to be whatever the service has.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Starts a sync now that the player's state can be read, so rows show playing,
                // streaming or paused correctly. Pending auto play is served next, with an
                // explicit track taking precedence over track 0.
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that a service exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            playServiceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // On every connect the service gets the shared cache file name and this screen's own
            // cache file name. onStart repeats the same two calls when the service is already
            // bound, so any change to these names must be made in both places.
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast7917_cache.dat");
            // Cached playback is enabled only when the service is playing this screen's playlist,
            // so another screen's playback is not changed.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
                    audioService.setUseCache(true);
                }
            }
            // Hands the service to the adapter so rows can query cache state. The adapter may not
            // exist yet while the playlist is loading; refreshRecyclerAdapter then passes the
            // service when it creates or updates the adapter.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag, the data source and the adapter's reference are cleared here;
            // the cacheService field keeps its value until onStop.
            cacheServiceBound = false;
            cacheDataSource = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(null);
            }
        }
    };

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage may be written.
     * The request goes into the pending fields first, because the permission callbacks get only
     * the request code. If the permission is missing, a rationale dialog or the system prompt
     * follows and the work resumes in onRequestPermissionsResult. If it is granted, the sound is
     * set at once and the pending fields cleared. For example NOTIFICATION_CODE with track 4 and
     * permission granted calls setTrackAsSound(4, TYPE_NOTIFICATION).
     */
    private void checkPermissionAndSetSound(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showRationaleDialog(message, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at the moment OK is pressed rather than
                                // the soundType argument; both hold the same code unless another
                                // request replaced it while the dialog was up.
                                ActivityCompat.requestPermissions(Podcast7917.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly; the answer arrives
            // in onRequestPermissionsResult with soundType as its request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Any soundType other than the three codes sets nothing but still clears the pending
        // fields.
        switch (soundType) {
            case RINGTONE_CODE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_CODE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_CODE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7917_activity_title);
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

    /**
     * True only when the service exists, this screen has a playlist, and the service's current
     * playlist is the same one. Prev, next and the audio broadcasts use it to decide whether to
     * drive the service or only this screen's list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M the write-settings permission is granted at install time, so
     * only newer versions need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as a phone, so setTrackAsSound refuses a ringtone only
     * on a device that reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the allowed age in
     * milliseconds. The result comes back as a local broadcast to PlaylistManagerReceiver, where a
     * PLAYLIST_NOT_LOADED answer falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.action.LOAD", null, this, Podcast7917_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", "Podcast7917_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead. Callers rely on the negative and cancel
     * paths to clear the pending sound request.
     */
    private void showRationaleDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Podcast7917.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. A null URL counts as not new, so
     * a live stream without a URL gets empty stats instead of a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False with a null or empty file name. The name is the file's full path as the cache keeps
     * it, so the check needs no bound service and holds for a sync task that runs on after onStop.
     */
    private boolean isCacheFilePresent(String fileName) {
        return fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Used when the app may not yet write system settings. OK opens the system screen for this
     * package with request code 50. onActivityResult then rechecks canWriteSettings and, if
     * allowed, continues with checkPermissionAndSetSound, so one request can pass through two
     * permission steps: write settings, then storage.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showRationaleDialog(message, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app239156"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Callers assign playlist = newPlaylist before calling, so equals(playlist) compares the
     * service's list with the new one. If they already match, the service just takes the new list.
     * If the service holds a different playlist, the service is left alone. If it is the same
     * playlist with changed contents, the current track is found again in the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {

            // Pass the changes to the audio service playlist
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is trusted only if the item at that index is
                    // the item actually playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by URL. For example, if the service
                    // plays episode B at index 3 and the new list has one more episode above it, B
                    // is found at index 4 and the new list is moved there.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A track that could not be found (-1) leaves the new list at its own current
                    // index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the playback state keeps the list in step with the player;
                // onCreateItemContextMenu reads playlist.playbackState to decide which play, pause
                // and stop entries to offer.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The view is looked up lazily and cached. playTrackAt and onStop reset the cache so the next
     * call finds the view again. With no track_title view in the layout, the text is only stored.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a track in the audio service. The list's current index is set first, even when
     * nothing can be played. The item comes from the adapter, so nothing plays before the adapter
     * exists, and nothing plays without a service. The service receives this playlist, then a play
     * intent with the index. When the cache holds a saved position of 0 or more, that position is
     * added as the seek target; -1 leaves the extra out.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {

            // Pass the playlist to the service, set it for remote action,
            // and let the callback perform the action.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            // Start the audio playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", trackIndex);

            // Resume from the position saved in the cache, if there is one.
            if (cacheService != null) {
                int pos = cacheService.getProgress(item.url);
                if (pos >= 0) {
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.SEEK_TO", pos);
                }
            }
            startService(intent);
            trackTitleView = null;

            // Binds with the same intent if no binding exists yet. Setting
            // playServiceStartRequested first makes onStop release this binding and stops onStart
            // from binding a second time.
            if (!playServiceBound) {
                playServiceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, track not
     * a live stream, and, for a ringtone, a device with telephony. Only if all pass is
     * SetRingtoneService started with the item, the playlist folder and the sound type. soundType
     * must be a RingtoneManager type here, because the failure toasts call getSoundTypeName, which
     * throws for any other value.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Hands the work to SetRingtoneService; its result comes back as a
                        // RINGTONE_SET or ERROR broadcast, for which onStart registers
                        // SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app239156.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app239156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app239156.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a repeat mode in three places: the service, this screen's playlist, and the shared
     * preferences file named SavedPreferences.NAME. The file is written with commit, so it is on
     * disk before the method returns. A null or empty message shows nothing, which is how the
     * options menu entries change the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Save the repeat mode in the preferences
        SharedPreferences preferences = getSharedPreferences(SavedPreferences.NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SavedPreferences.REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created lazily and reused, so rapid taps replace the shown text
                // rather than queueing a toast per tap.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Passing ALARM_CODE (3) instead of
     * TYPE_ALARM throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Yields "podcast_event": the type string lowercased plus "_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * as the JSON file. The intent carries only resource ids, so the template playlist with path,
     * shuffle and repeat settings travels through the manager's static slot, and setLoadedPlaylist
     * must run before startService. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
     * and both hide the refresh progress started here.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist from the resources
        Intent intent = new Intent("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast7917_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast7917/podcast_playlist_4";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev137436.app239156.Podcast7917_Episode";
        final Playlist template = builder.build();
        Podcast7917_PlaylistManager.setLoadedPlaylist(template);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7917_track_files);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7917_track_titles);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7917_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7917_track_types);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", "Podcast7917_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list. The first call creates the adapter; later calls
     * swap its playlist and, if bound, its cache service. The saved scroll position is then
     * restored and any pending auto play served.
     */
    private void refreshRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast7917));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    playlistAdapter.setCacheService(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                // Auto play starts only if the player is stopped, or paused on another playlist,
                // so playing media or this screen's own paused list is not interrupted. The
                // request is cleared either way. For example, a launch with AutoPlayTrack 2 while
                // another show is playing plays nothing and does not retry later.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                pendingAutoPlay = false;
                boolean sameList = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
        }
    }

    /**
     * The shuffle mode comes from this screen's playlist first, then from the service, and falls
     * back to SEQUENTIAL when neither exists. New playlists are built with this value, so a reload
     * keeps the current setting.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Get the shuffle mode from our current playlist.  If we do not have a
        // playlist, get it from the audio service.  If that does not exist,
        // fall back to sequential.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * getPreferences uses this activity's own preferences file, not the SavedPreferences.NAME file
     * that setRepeatMode writes. With nothing saved, the list scrolls to item 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItemIndex = preferences.getInt(SavedPreferences.LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no item is fully visible, for example on an empty list, and is stored as 0
            // so restoreListPosition gets a valid start. The player state and current track are
            // stored beside it when a playlist exists.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SavedPreferences.LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(SavedPreferences.PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SavedPreferences.CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a fresh sync task on each call; the services' connect callbacks and the cache LOADED
     * broadcast each call it. AsyncTask.execute runs tasks one after another on the shared serial
     * executor, so repeated calls queue rather than run together.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Expands the refresh action view as the busy indicator. If the options menu has not been
     * built yet, the request is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Asks the manager to save the current playlist as the JSON file. The list is handed over
     * through the static loaded-playlist slot, which must be filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.action.SAVE", null, this, Podcast7917_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME", "Podcast7917_playlist.json");
        Podcast7917_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as RecyclerView's no-position value -1, are ignored.
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast7917_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The episode screen reads the playlist from the manager's static slot, so the slot is
        // filled before launching. CLEAR_TOP brings back an existing episode screen instead of
        // stacking another, and the launch goes through AdLoader.launch with an ActivityLauncher
        // wrapper.
        Podcast7917_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is not used; only canWriteSettings decides. If the permission is
        // now granted and a request is waiting, the storage check and sound setting continue;
        // otherwise the waiting request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, to the service;
            // nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only this screen's list moves its current index and the rows are
                // redrawn, with a toast if there is no playlist at all.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    // Shuffle is not on.  Turn it on.
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {

                    // Shuffle is on.  Turn it off.
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS,
                // OFF. With no playlist the mode is read as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {

                    case OFF:
                        {

                            // This will tell the service to repeat the track
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String repeatMessage = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, repeatMessage);
                        }
                        break;

                    case ONE_TRACK:
                        {

                            // This will tell the service to repeat all the tracks in the playlist
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            String repeatMessage = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, repeatMessage);
                            break;
                        }

                    case ALL_TRACKS:

                        // This will tell the service to repeat nothing.
                        repeatMode = Playlist.RepeatMode.OFF;
                        {
                            String repeatMessage = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, repeatMessage);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Every entry's item id is the track index and its group id names the action, as set up in
     * onCreateItemContextMenu. Entries with item id -1 or an unknown group go to the superclass.
     * Every known group returns true, even when its checks let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1 ) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case ID_TRACK_INFO_HEADER:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            // A new request code per download keeps this track's play
                            // PendingIntent apart from any earlier one, so when fired it starts
                            // the right track index.
                            final int requestCode = IdGenerator.nextId();
                            final PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the same request is sent as a DOWNLOAD
                                // intent carrying the URL, the autoplay flag and the play intent,
                                // which also starts the service.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", trackItem.url);
                                    intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev137436.app239156.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(trackItem.url, false);
                            }
                        }
                    }
                    break;

                case ID_DOWNLOAD_CANCEL:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.url);
                            }
                        }
                    }
                    break;

                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; on any other row they do nothing.
                case ID_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case ID_STREAM:
                case ID_PLAY:
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case ID_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewind on the current track seeks the player to 0 and clears the saved position.
                // On any other track only the saved position is cleared, which needs the cache
                // service. Whenever either happens the rows are redrawn so the shown progress
                // resets; with no cache service and a track that is not current, nothing changes.
                case ID_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);

                            // Rewind the player and reset the cached position.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUrl(trackIndex);
                                cacheService.setProgress(uri, 0);
                            }
                        } else {
                            if (cacheService != null) {
                                String uri = playlist.getUrl(trackIndex);
                                cacheService.setProgress(uri, 0);
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case ID_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app239156.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            } else {
                                cacheService.delete(trackItem.url);
                            }
                        }
                    }
                    break;

                // Sends the track's text as a plain-text ACTION_SEND; a missing playlist or item
                // is reported with a toast instead.
                case ID_SHARE_HEADER:
                    if (shareEnabled) {
                        int resId;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String share = buildNowPlayingText(trackItem);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, ActivityIds.getTitle(this, themeIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", share);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }

                        // start the intent...
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;

                // Ringtone, notification and alarm each need the write-settings permission first
                // and then storage access. They act only when their menu flag is set.
                case ID_RINGTONE_HEADER:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(RINGTONE_CODE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_CODE, trackIndex);
                        }
                    }
                    break;

                case ID_NOTIFICATION_HEADER:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(NOTIFICATION_CODE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_CODE, trackIndex);
                        }
                    }
                    break;

                case ID_ALARM_HEADER:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(ALARM_CODE, trackIndex);

                        } else {
                           requestWriteSettingsPermission(ALARM_CODE, trackIndex);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the saved state, reads an auto-play request and then gets a
     * playlist by one of three routes. A load already under way in the manager is left to finish,
     * an expandable playlist is loaded from the saved JSON, and any other playlist is built from
     * resources at once and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast7917_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ActivityIds.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SavedState.SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SavedState.LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(SavedState.GETTING_TRACK_INFO);
            // A saved track-info item means a fetch was under way when the activity was destroyed.
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SavedState.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SavedState.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SavedState.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SavedState.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SavedState.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SavedState.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SavedState.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SavedState.STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(SavedState.START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SavedState.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SavedState.PLAYLIST_IS_EXPANDABLE);
        }

        // Determine if the user is trying to play a specific track
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is started. Its
        // broadcast will deliver the playlist, and the refresh progress is shown again if it is
        // expanding.
        if (!Podcast7917_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7917_track_types, R.array.Podcast7917_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms; a saved playlist within that age is
                // accepted.
                long maxAge = 1000L * 60 * 60 * 24; // 24 hours
                // With the track info dialog open or a fetch pending, a max age of 0 is passed
                // instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast7917/podcast_playlist_4";
                builder = builder.fromResources(this, R.array.Podcast7917_track_files, R.array.Podcast7917_track_titles, R.array.Podcast7917_track_descriptions, R.array.Podcast7917_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = "com.mivorio.dev137436.app239156.Podcast7917_Episode";
                playlist = builder.build();
                refreshRecyclerAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7917_track_types, R.array.Podcast7917_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast7917_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, adViewLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates each dialog once; the managed-dialog API then reuses it and calls onPrepareDialog
     * before every show. The track info dialog is filled in there, and the progress dialog's
     * preparation starts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    AlertDialog alertDialog = builder.setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Clearing the flag on OK and on cancel stops
                                    // onSaveInstanceState and onCreate from treating the dialog as
                                    // open after recreation.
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
                    dialog = alertDialog;
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling acts only while a loader exists. The task is cancelled,
                            // the pending item dropped and the dialog removed, so the next
                            // showDialog builds and prepares a new one.
                            if (trackInfoLoader != null) {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Builds a track's long-press menu, titled with the track title. Cache and player entries are
     * added only when the cache service is bound, in two shapes. A downloadable remote track not
     * yet cached gets download, cancel, stream, pause, stop and rewind choices according to its
     * cache state. Any other track gets play, pause, stop, rewind and delete. Share, when enabled,
     * and track info are added for every valid index.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {

        // Make sure we have a playlist
        if (playlist != null) {

            // Can only do stuff if we have a valid index
            if (playlist.isValidIndex(itemIndex)) {

                // Get the current audio item
                AudioItem item = playlist.getItem(itemIndex);

                // Add the item name to be the header for the menu.  Then add the download option if we have not downloaded it.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (cacheService != null) {
                    // currentTrack is true only for the row the service is playing from this same
                    // playlist, so audioService is non-null whenever it is true.
                    boolean currentTrack = ((audioService != null) && playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && playlist.isCurrentIndex(itemIndex);
                    if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.url)) {
                        if (downloadOptionsEnabled) {
                            CacheItem.CacheState downloadState = cacheService.getState(item.url);
                            // Download choices are hidden while the track is queued, downloading,
                            // downloaded or playing, and "download and play" is also hidden while
                            // it streams. For a track in state NONE that is not playing, the menu
                            // offers download and play, download, and stream, plus rewind if a
                            // saved position above 0 exists.
                            if (downloadState != CacheItem.CacheState.QUEUED
                                    && downloadState != CacheItem.CacheState.DOWNLOADING
                                    && downloadState != CacheItem.CacheState.DOWNLOADED
                                    && downloadState != CacheItem.CacheState.PLAYING) {
                                if (cacheService.getState(item.url) != CacheItem.CacheState.STREAMING) {
                                    menu.add(ID_DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(ID_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
                            }
                        }
                        if (cacheService.getState(item.url) == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(ID_DOWNLOAD_CANCEL, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                        }

                        // item can be streamed if not streaming, downloading, already downloaded, or being played
                        CacheItem.CacheState streamState = cacheService.getState(item.url);
                        if (streamState != CacheItem.CacheState.STREAMING
                                && streamState != CacheItem.CacheState.DOWNLOADING
                                && streamState != CacheItem.CacheState.DOWNLOADED
                                && streamState != CacheItem.CacheState.PLAYING) {
                            menu.add(ID_STREAM, itemIndex, 0, R.string.audio_context_menu_stream);
                        }

                        // If it is now playing, allow pausing if it is playing
                        if (currentTrack && audioService.isPlaying()) {
                            menu.add(ID_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                        }

                        // If it is now playing, allow stopping if it is playing or paused
                        if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(ID_STOP, itemIndex, 0, R.string.audio_context_menu_stop);

                            // If it is now playing, allow rewinding if the position is > 0
                            if (audioService != null) {
                                int playbackPosition = audioService.getCurrentPosition();
                                if (playbackPosition > 0) {
                                    menu.add(ID_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            // For a track that is not current, rewind is offered when the cache
                            // keeps a saved position above 0.
                            int position = cacheService.getProgress(item.url);
                            if (position > 0) {
                                menu.add(ID_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {

                        // If it is now playing, allow playing if it is not playing
                        AudioService.PlaybackState state = playlist.playbackState;
                        // Play is offered on every row except the current track while the list's
                        // state is Playing.
                        if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                            menu.add(ID_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
                        }

                        // If it is now playing, allow pausing if it is playing
                        if (currentTrack) {
                            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                                menu.add(ID_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                            }

                            // If it is now playing, allow stopping if the current track is not stopped
                            if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(ID_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                            }

                            // If it is now playing, allow rewinding if the position is > 0
                            if (audioService != null) {
                                int playbackPosition = audioService.getCurrentPosition();
                                if (playbackPosition > 0) {
                                    menu.add(ID_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            int playbackPosition = cacheService.getProgress(item.url);
                            if (playbackPosition > 0) {
                                menu.add(ID_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Select the remove menu item to remove the file from the cache
                        if (item != null) {
                            // Delete is offered only for tracks whose file is in the cache.
                            if (cacheService.isCached(item.url)) {
                                menu.add(ID_DELETE, itemIndex, 0, R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }

                if (shareEnabled) {
                    menu.add(ID_SHARE_HEADER, itemIndex, 0, R.string.audio_context_menu_share);
                }
                menu.add(ID_TRACK_INFO_HEADER, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    /**
     * The share item becomes an always-visible action when shareMenuVisible is set and is removed
     * otherwise. The refresh item is kept as refreshMenuItem only when needRefreshAction is set,
     * and any progress requested before the menu existed starts now. Otherwise the reference is
     * cleared, so showRefreshProgress falls back to remembering the request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, adLayout);
    }

    /**
     * Saves the track info state so onCreate can restore it. The scroll offset is read from the
     * live dialog and written only while the dialog is showing; onCreate reads it with a default
     * of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(SavedState.GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SavedState.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SavedState.SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SavedState.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SavedState.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SavedState.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SavedState.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SavedState.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SavedState.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SavedState.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SavedState.START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(SavedState.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SavedState.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SavedState.STATUS_TEXT, statusText);
    }

    /**
     * Cancels a running track info fetch and drops the item and the service reference; the service
     * binding is released in onStop, not here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean isParentReachable = parentChecker.isReachable(this, "material");
        return isParentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * handled records whether this class consumed the item. Anything unhandled, including the
     * repeat entries when no playlist exists, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Intent intent = null;
        int handled = 0;
        if (id == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = 1;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = 1;
        } else if (id == R.id.share) {
            // Share text prefers what the service is playing: its now-playing text wrapped in
            // listening_to, unless it equals the no_track string, followed by a space and the
            // current item's URL. Without a service track it falls back to this screen's current
            // item, and with nothing at all to the screen title. For example, a now-playing text
            // "Ep 5" gives the listening_to text for "Ep 5", a space, then the URL.
            String trackTitle = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackTitle = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, ActivityIds.getTitle(this, themeIndex));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
            startActivity(shareIntent);
            handled = 1;
        } else if (id == R.id.goto_current_track) {
            // Opens the episode screen on the current track only when the service is playing this
            // playlist and the list has a current index. In every other case a "no current track"
            // toast is shown, and the item still counts as handled.
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                int position = playlist.getCurrentIndex();
                if (samePlaylist && position != -1) {
                    intent = new Intent(this, Podcast7917_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", position);
                    Podcast7917_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    handled = 1;
                }
            }
            if (handled == 0) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = 1;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = 1;
            }
        }  else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = 1;
            }
        } else if (id == R.id.shuffle_mode_on) {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        } else if (id == R.id.shuffle_mode_off) {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = 1;
        }
        // Equivalent to returning true when handled, else the superclass result.
        return handled != 0 ? handled != 0 : super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list position on every pause lets restoreListPosition return the user to the same
     * place when the list is refreshed or the activity recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For the track info dialog, fills the title and shows or hides each section. Artist, album,
     * year, stream stats and description each appear only when non-null and non-empty, with
     * heading, divider and text hidden together. For the progress dialog, starts the fetch for
     * trackInfoItem. Both run on every showDialog call, so updateTrackInfoViews can refresh an
     * open dialog by calling showDialog again.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the track_has_no_title text instead of a blank
                // line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    String noTitle = getString(R.string.track_has_no_title);
                    titleText.setText(noTitle);
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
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
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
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
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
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
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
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
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // ScrollView clamps scrollTo to the content height, so scrolling at once
                        // could stop short. The scroll position is only restored when there is a
                        // description.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast7917.this.trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks how to fetch info for the pending track. Live streams get listener stats
            // unless their URL equals lastBadHtml. Bundled assets are opened from the app's
            // assets, and anything else has its tags read from its URL.
            final AudioItem gettingTrackInfo = trackInfoItem;
            if (gettingTrackInfo != null) {

                if (gettingTrackInfo.trackType.isLiveStream()) {
                    if (isNewBadHtml(gettingTrackInfo.url)) {
                        trackInfoItem = gettingTrackInfo;
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(new Podcast7917_StreamStatsCallback(this, gettingTrackInfo));
                        trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{gettingTrackInfo.url});
                    } else {
                        showTrackInfo(gettingTrackInfo, ListenerStatsInfo.empty());
                    }
                } else {
                    trackInfoItem = gettingTrackInfo;
                    // The tags arrive on the UI thread, after the task has run.
                    TrackInfoCallback tagListener = new Podcast7917_TrackTagsCallback(this, gettingTrackInfo);
                    if (gettingTrackInfo.isAsset()) {
                        AssetTagsFetchTask assetTask = new AssetTagsFetchTask(tagListener);
                        trackInfoLoader = assetTask;
                        try {
                            String itemUri = gettingTrackInfo.url;
                            String folder = playlist.folder;
                            // Asset paths are the playlist folder joined to the track URL with
                            // "/", or the URL alone when the folder is null or empty. For example,
                            // folder "shows" and URL "ep1.mp3" open "shows/ep1.mp3". This step
                            // needs a playlist.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast7917_ShowUntaggedTrackInfo(this, gettingTrackInfo));
                            }
                        }
                    } else {
                        RemoteTagsFetchTask urlTask = new RemoteTagsFetchTask(tagListener);
                        trackInfoLoader = urlTask;
                        urlTask.execute(new String[]{gettingTrackInfo.url});
                    }
                }

            } else {
                // With no track to fetch, the progress dialog is removed in a posted task, after
                // this prepare call returns, and the failure is shown.
                if (handler != null) {
                    handler.post(new Podcast7917_ReportTrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Shows the go-to-current-track item only when the service is playing this playlist and the
     * list has a current index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem showCurrent = menu.findItem(R.id.goto_current_track);
        if (showCurrent != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                int position = playlist.getCurrentIndex();
                if (samePlaylist && position != -1) {
                    enable = true;
                }
            }
            showCurrent.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request for a sound, using the stored pendingTrackIndex. An
     * empty result array, which a cancelled request gives, or a denial sets nothing. The pending
     * fields are cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_CODE:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case NOTIFICATION_CODE:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case ALARM_CODE:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user returns to an expandable playlist, the manager's saved status decides what
     * happens. EXPANDED rebuilds from resources again, SAVED reloads the JSON if it is older than
     * 24 hours, and any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast7917_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000L * 60 * 60 * 24); // 24 hours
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the default play mode, binds the audio service, and starts and binds the cache service
     * unless a binding already exists or is pending. It then registers the four local broadcast
     * receivers. onStop undoes each step, so every start is paired with one stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound with BIND_AUTO_CREATE but not started here, so it keeps
        // running after onStop unbinds only if a play or control intent has started it.
        if (!playServiceBound && !playServiceStartRequested) {
            playServiceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app239156.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheBindStarted) {
            cacheBindStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app239156.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast7917_cache.dat");
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so a receiver is never registered twice.
        if (cacheServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, broadcastFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app239156.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app239156.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Podcast7917_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the bind is still pending, then resets both flags so the next onStart
        // binds afresh.
        if (playServiceBound || playServiceStartRequested) {
            unbindService(audioConnection);
            playServiceBound = false;
            playServiceStartRequested = false;
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheService(null);
        }
        // The cache is saved while cacheService still refers to the service. The field is set to
        // null only in the unbind block below, so this line must stay before it.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheServiceBound || cacheBindStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindStarted = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the views makes setStatusText look them up again. With seekBar null, the
        // progress loop stops at its next tick.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colour of -1 is ignored, keeping the previous swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            toolbarSwatch = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that brings each track's cache state in line with the files on disk and with
     * the player. startCacheSync starts it and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a background thread while the UI thread may replace playlist, or null
         * cacheService (onStop) or audioService (onDestroy), so the two services are read once
         * into locals and a cancelled task stops at the next track. The result is true only when a
         * cache state was changed, and only then is the list redrawn.
         */
        @Override
        protected final Boolean doInBackground(Object... ignore) {
            final AudioCacheService cacheService = Podcast7917.this.cacheService;
            final AudioService audioService = Podcast7917.this.audioService;
            boolean somethingChanged = false;
            if ((playlist != null) && (cacheService != null)) {
                // Storage readability and availability are read once per pass. If storage cannot
                // be read, every pinned file counts as missing.
                final boolean isStorageMounted = StorageUtils.canRead();
                final boolean autoDownloadAllowed = StorageUtils.isStorageAvailable();
                if (audioService != null) {

                    // We have a playlist and an audio service.  Bring the cache states of the
                    // tracks in line with the files on disk and the state of the player.
                    boolean sameList = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    // When the service is playing another playlist, no track here is current; the
                    // state checks below test sameList as well.
                    AudioItem currentTrack = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentTrack = AudioItem.areSame(audioItem, currentTrack);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned track whose file has gone, or whose storage cannot be
                                // read, is unpinned. An unpinned DOWNLOADED track is pinned if its
                                // file is present and reset to NONE if not; either outcome counts
                                // as a change.
                                if (cacheItem.pinned) {
                                    if (false == (isStorageMounted && isCacheFilePresent(cacheItem.fileName))) {

                                        // If the file does not exist, reset it (remove from cache)
                                        cacheService.setPinned(uri, false);
                                        somethingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStorageMounted && isCacheFilePresent(cacheItem.fileName)) {

                                        // If the file still exists, use it as a cached file.
                                        cacheService.setPinned(uri, true);
                                    } else {

                                        // If the file doesn't exist, reset it
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                                // check if the state of this item is QUEUED
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued track is handed to the downloader again when storage is
                                // available, but only if it is downloadable and not a live stream.
                                if (autoDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {

                                    // If auto download is allowed, queue up the download
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        cacheService.download(audioItem.url, false);
                                    }
                                }

                                // A playing or streaming item that is no longer the current track is marked as stopped.
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // For example, a track left STREAMING after the player moved
                                    // to the next one becomes STOPPED. So does every playing track
                                    // when the service plays another playlist.
                                    if (!sameList || !isCurrentTrack) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }

                            // This is the current track.  Set its state from the player.
                            if (sameList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    somethingChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // We have a playlist but no audio service.  Only bring the cache states
                    // in line with the files on disk.
                    int trackCount = playlist.size();
                    // Without an audio service only the file checks run. The continue statements
                    // skip the change flag, so it is set only when a pinned file is missing or a
                    // DOWNLOADED track is pinned or reset.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (false == (isStorageMounted && isCacheFilePresent(cacheItem.fileName))) {

                                        // If the file does not exist, reset it (remove from cache)
                                        cacheService.setPinned(uri, false);
                                    } else {

                                        // The file is still there.  Move along.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStorageMounted && isCacheFilePresent(cacheItem.fileName)) {

                                        // If the file still exists, use it as a cached file.
                                        cacheService.setPinned(uri, true);
                                    } else {

                                        // If the file doesn't exist, reset it
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            return somethingChanged;
        }

        /**
         * Runs on the UI thread after the pass. The rows are redrawn only when the pass changed
         * something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView recyclerView = Podcast7917.this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the list from the
     * manager's static slot, reset repeat to OFF, keep the current shuffle mode, and push the list
     * to the service and the adapter. LOADED also saves it back, and EXPANDED ends the refresh
     * progress. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Get the playlist from the playlist manager
                boolean hadSamePlaylist = true;
                // Computed before the playlist field is replaced. It is false when there is no
                // service or the service holds a different playlist, and true when the service
                // holds none or the old one. For example, a service with no playlist yet is given
                // the new list below.
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist)) {
                    hadSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getLoadedPlaylist returns what the manager left in its static slot; a null
                // result leaves the current playlist untouched.
                Playlist newPlaylist = Podcast7917_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerAdapter();
                    savePlaylist();
                    if (hadSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Get the playlist from the playlist manager
                boolean hadSamePlaylist = true;
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist)) {
                    hadSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast7917_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerAdapter();
                    if (hadSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app239156.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING does anything: it ends the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Shows the info dialog for a track with optional stream stats. The loader is dropped first,
     * so the progress dialog's cancel listener no longer acts. The rest is posted to the handler
     * and so runs on the UI thread, where the progress dialog is removed and the track info dialog
     * shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStatsInfo stats) {
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Stats count only when non-null and not the shared empty instance, compared
                    // by reference. The song title is placed two line breaks below the track
                    // title. The stats section lists server status, current and unique listeners,
                    // peak, maximum and bit rate on five lines, and a non-zero serverStatus reads
                    // as online.
                    if (stats != null && stats != ListenerStatsInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = stats.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + stats.getSongTitle()
                                : item.title;
                        final String status = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are cleared and
                    // hidden, and the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }
    /**
     * Forgets the fetch in progress, so it is neither cancelled nor restarted after it has ended.
     */
    void resetTrackInfo() {
        trackInfoLoader = null;
        trackInfoItem = null;
    }

    /**
     * Shows the track info fields in the dialog when it is already open.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            // showDialog on an existing managed dialog calls onPrepareDialog again, which refills
            // the views from the trackInfo fields.
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * The dialog opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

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
     * Preference keys. NAME is the file setRepeatMode writes. The other keys live in this
     * activity's own preferences file, used by saveListPosition and restoreListPosition. Renaming
     * a value orphans what was stored under the old one.
     */
    static class SavedPreferences {
        static final String LIST_INDEX = "listIndex";
        static final String NAME = "com.mivorio.dev137436.app239156.SoundBoardActivity";
        static final String PLAYER_STATE = "playerState";
        static final String REPEAT_MODE = "REPEAT_MODE";
        static final String CURRENT_TRACK = "currentTrack";
    }
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; each value must match on
     * both sides, or the state is lost on recreation.
     */
    static class SavedState {
        static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        static final String STATUS_TEXT = "StatusText";
        static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        static final String LAST_BAD_HTML = "LastBad7Html";
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    }
    /**
     * Reacts to cache service broadcasts. Status changes redraw the rows, and the deletion of a
     * track in this playlist shows a toast. A LOADED broadcast for either cache file starts a sync
     * and redraws, and an error with a non-empty message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView recyclerView = Podcast7917.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app239156.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOf(uri);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOf(uri);
                    }
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast7917.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache file names this screen uses trigger a sync; loads of
                    // other files are ignored.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast7917_cache.dat")) {
                        startCacheSync();
                        RecyclerView recyclerView = Podcast7917.this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app239156.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast7917.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist, so another screen's
     * playback does not move this seek bar or redraw these rows. State changes redraw the rows,
     * position changes move the seek bar and time, and errors show their message as the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev137436.app239156.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev137436.app239156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app239156.extra.PLAYER_TYPE", 0);
                RecyclerView recyclerView = Podcast7917.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app239156.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only while the seek bar exists; a missing extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app239156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev137436.app239156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app239156.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app239156.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

}
