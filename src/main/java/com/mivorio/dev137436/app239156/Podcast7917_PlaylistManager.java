/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * chosen by intent action, and reports each outcome through local broadcasts. Every state change
 * goes through setStatus, which keeps the status field and a private preferences entry in step, so
 * static helpers such as readStatus can answer from other components without a reference to the
 * service. A loaded or expanded playlist is kept in a static field that later expand and save
 * requests read, so expanding or saving fails with an error broadcast until a playlist has been
 * stored there. Cancellation arrives through onStartCommand, which sets volatile fields that the
 * worker checks after each long step.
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

public class Podcast7917_PlaylistManager extends IntentService
{
	/**
	 * Each action and broadcast name is the shared prefix plus a suffix; onHandleIntent and
	 * onStartCommand match against these exact strings.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


	// Generic extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app239156.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app239156.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app239156.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app239156.PlaylistManager.extra.MAX_AGE_MILLISECS";


	// Preferences
	public static final String PREF_KEY_LAST_STATUS = "STATUS";
	private static final String PREFERENCES_NAME = "com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager";


	// Playlist expander
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app239156.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app239156.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app239156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app239156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app239156.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public Podcast7917_PlaylistManager()
	{
		super("Podcast7917_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which needs a positive limit,
	 * so any file found is read whatever its timestamp; intents without this extra get the one-day
	 * default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast7917_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by an ACTION_CANCEL intent and never cleared in this class, so later LOAD and
	 * EXPAND requests handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix()
	{
		return "com.mivorio.dev137436.app239156.Podcast7917.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE); // NON-NLS
		if (preferences != null)
		{
			if (preferences.contains(PREF_KEY_LAST_STATUS))
			{
				loadedStatus = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return loadedStatus;
	}

	/**
	 * Static, so it outlives any one service instance; it is replaced on each successful load or
	 * expansion and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving so a write in progress can finish, but a pending
		// or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			// A save in progress is not cancelled
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) // NON-NLS
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent carries no
				// max-age extra.
				final long defaultMaxAgeMilliseconds = 24L * 60L * 60L * 1000L; // 1 day
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliseconds);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation wins even when a playlist came back: the result is dropped and
					// an ERROR broadcast carries CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getLoadedPlaylist see the new one.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// playlist loaded broadcast sent
					}
					else
					{
						// EXTRA_STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader ended cancelled or failed
						// after open without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						// couldn't load playlist broadcast sent
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) // NON-NLS
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = loadedPlaylist;
				if (inputPlaylist != null)
				{
					String inputPlaylistId = inputPlaylist.playlistId;
					int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputPlaylistName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than ""; a null filename
					// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpand = ! "".equals(outputPlaylistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // NON-NLS
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, inputPlaylist.playlistId);
						return;
					}
					else if (inputPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before the build starts, so onStartCommand or
							// onDestroy can cancel it mid-build.
							expander = new Playlist.PlaylistBuilder(inputPlaylist.playlistId, inputPlaylist.playlistName);
							if (expander != null)
							{
								String[] files = res.getStringArray(fileArrayResId);
								String[] titles = res.getStringArray(titleArrayResId);
								String[] descriptions = res.getStringArray(descriptionArrayResId);
								String[] trackTypes = res.getStringArray(trackTypeArrayResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.author = inputPlaylist.author;
								builder.imageUrl = inputPlaylist.imageUrl;
								builder.description = inputPlaylist.description;
								builder.link = inputPlaylist.link;
								expandedPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// A cancel during the build takes precedence over any playlist it produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, inputPlaylistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// We have an expanded playlist!
							setStatus(PlaylistStatus.EXPANDED);

							// Notified with the expanded playlist, before loadedPlaylist is
							// replaced below.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Swapped in before the broadcast so receivers read the expanded
								// playlist; the optional save below writes expandedPlaylist
								// directly.
								loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// playlist expanded broadcast sent
							if (saveAfterExpand)
							{
								savePlaylist(expandedPlaylist, outputPlaylistName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, inputPlaylistId);
							// No playlist to save
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					// No playlist to expand
				}
			}
			else if (ACTION_SAVE.equals(action)) // NON-NLS
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the static field holds; if none is held, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) // NON-NLS
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is acted on here, on the main thread, because onHandleIntent takes intents in
		// order and would only reach a CANCEL after the current work ends; the intent is still
		// passed to super and queued, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist loadedPlaylist = null;
		// Kept in the field so a cancel arriving on the main thread can mark it CANCELLED while
		// open runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long fileTimestamp = loader.timestamp;
					final long age = now - fileTimestamp;
					// Example: maxAge 86,400,000 and a file stamped 90,000,000 ms ago give age >
					// maxAge, so STALE is set and null is returned without reading; a timestamp in
					// the future (negative age) is also stale.
					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch has to come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from write all fall through to
	 * the ERROR_SAVING path; only a successful write returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) // NON-NLS
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load-time loader in the field; because status is now SAVING, onDestroy
			// leaves this one uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_KEY_LAST_STATUS, status);
	}

	private void sendPlaylistSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE); // NON-NLS
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so every caller sets the failure status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
