package com.dravatec;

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

/**
 * An IntentService that loads, expands, and saves a playlist asynchronously.
 * See also {@link Playlist} and {@link Playlist.PlaylistLoader} and {@link Playlist.PlaylistExpander}.
 */
public class Audioplayer_1613071383_1114742d95_PlaylistManager extends IntentService {

	/**
	 * The loaded playlist.
	 */
	private static Playlist loadedPlaylist;


	/**
	 * The playlist file loader.
	 */
	private volatile Playlist.PlaylistLoader loader;


	/**
	 * The playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;


	/**
	 * true if the playlist loader or expander is to be cancelled, false otherwise.
	 */
	private volatile boolean cancelled;


	/**
	 * The {@link PlaylistStatus} of the PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



	/**
	 * The broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;


	public Audioplayer_1613071383_1114742d95_PlaylistManager()
	{
		// The name passed to IntentService names its single worker thread. Intents are handled
		// there one at a time, in order.
		super("Audioplayer_1613071383_1114742d95_PlaylistManager");
	}


	/**
	 * Returns an Intent to load a playlist.
	 * @param context
	 * @param fileName The name of the file to load the playlist from
	 * @return An Intent to load the playlist file.
	 */
	static Intent loadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1613071383_1114742d95_PlaylistManager.class);
		// This always sets a maximum age of 0, so a load started through this method never ends
		// STALE. An intent without the extra gets the one-day default in onHandleIntent instead.
		intent.putExtra(EXTRA_FILENAME, fileName);
		// No maximum age: the playlist is never treated as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);

		return intent;
	}


	/**
	 * Load the specified playlist file.
	 * @param fileName The name of the file to load the playlist from
	 * @param maxAgeMilliseconds The maximum playlist age in milliseconds; 0 or less for no limit
	 * @return The loaded playlist, or null if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The start time is taken before load() runs, so the time spent loading does not
				// count toward the playlist's age.
				long startTimeMilliseconds = System.currentTimeMillis();

				loader.load(this, fileName);

				if (!loader.isCancelled()
					&&
					loader.state != Playlist.PlaylistLoader.LoadState.FAILED) // not failed
				{
					// This is a difference in milliseconds. For example, a start of 90000000 and a
					// timestamp of 1000000 give 89000000, which exceeds a one-day limit of
					// 86400000 and so yields STALE.
					long ageMilliseconds = startTimeMilliseconds - loader.timestamp;

					// A limit of 0 or less turns the age check off. A negative age, meaning a
					// timestamp later than the start time, counts as stale only when a limit is
					// set.
					if ((maxAgeMilliseconds > 0) && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
					{
						// Playlist is older than the maximum age.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// FRESH is stored before AudioService hears of the playlist. When the
						// playlist is stale or has failed, playlist stays null and the caller
						// broadcasts NOT_LOADED.
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// This is null when the playlist is stale, failed, cancelled or threw.
		return playlist;
	}


	/**
	 * Returns the stored status.
	 * @param context
	 * @return The stored status.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

		// This reads the value that setStatus persisted, so other components can query the status
		// without a service instance. A status such as LOADING stays stored if the process dies
		// mid-task.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
			PREFS_PLAYLIST_MANAGER,
			Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(PREFS_STATUS))
			{
				String savedStatusString = sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a stored name that matches no
				// constant, so renaming a PlaylistStatus constant breaks previously stored values.
				storedStatus = PlaylistStatus.valueOf(savedStatusString);
			}
		}

		return storedStatus;
	}


	/**
	 * The broadcast action prefix.
	 */
	private static final String ACTION_PREFIX = "com.dravatec.Audioplayer_1613071383_1114742d95.PlaylistManager.";

	/**
	 * The "load" action.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";


	/**
	 * The "cancel" action.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	/**
	 * The "save" action.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";


	/**
	 * The "expand" action.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";


	/**
	 * The "playlist unavailable" broadcast action.
	 */
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";


	/**
	 * The "playlist loaded" broadcast action.
	 */
	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";


	/**
	 * The "playlist expanded" broadcast action.
	 */
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";


	/**
	 * The "playlist saved" broadcast action.
	 */
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


	/**
	 * The "error" broadcast action.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


	/**
	 * The extra field name that contains the file name to read a playlist from (load), or write a playlist to.
	 */
	private static final String EXTRA_FILENAME = "com.dravatec.PlaylistManager.extra.FILENAME";


	/**
	 * The extra field name that contains the maximum playlist age in milliseconds (load).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.dravatec.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * The extra field name that contains the status of the PlaylistManager when broadcasting.
	 * The status values can be matched with the {@link PlaylistStatus} enum.
	 */
	private static final String EXTRA_STATUS = "com.dravatec.PlaylistManager.extra.STATUS";


	/**
	 * The extra field name that contains the resource ID of the array of file names for parts of a playlist (expand)
	 */
	private static final String EXTRA_FILES_RESID = "com.dravatec.PlaylistManager.extra.FILES_RES_ID";


	/**
	 * The extra field name that contains the resource ID of the array of track titles for parts of a playlist (expand)
	 */
	private static final String EXTRA_TITLES_RESID = "com.dravatec.PlaylistManager.extra.TITLES_RES_ID";


	/**
	 * The extra field name that contains the resource ID of the array of descriptions for tracks in a playlist (expand)
	 */
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.dravatec.PlaylistManager.extra.DESCRIPTIONS_RES_ID";


	/**
	 * The extra field name that contains the resource ID of the array of track types for parts of a playlist (expand)
	 */
	private static final String EXTRA_TRACKTYPES_RESID = "com.dravatec.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	/**
	 * The extra field name that contains the flag to request that an expanded playlist be saved.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravatec.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * The extra field name that contains the playlist ID of a loaded or expanded playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.dravatec.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * The shared preferences name for the PlaylistManager.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.dravatec.Audioplayer_1613071383_1114742d95.PlaylistManager";


	/**
	 * The preference key for saving the last playlist status.
	 */
	private static final String PREFS_STATUS = "STATUS";


	/**
	 * Returns the prefix for action names to send to the PlaylistManager.
	 * @return The prefix for action names to send to the PlaylistManager.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}


	/**
	 * Sets the loaded playlist.
	 * @param playlist The loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}


	/**
	 * Saves the specified playlist.
	 * @param playlist The specified playlist.
	 * @param fileName The name of the file to save the specified playlist to
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null or empty file name is reported as ERROR_SAVING without creating a loader.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// This replaces the shared loader field, so a cancel or destroy during the save sees
			// this loader, not the one from a load.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}


	/**
	 * Set the status of the PlaylistManager.
	 * @param status The status of the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads status for its EXTRA_STATUS.
		this.status = status;
		storeStatus(PREFS_STATUS, status);
	}


	/**
	 * Broadcast that the playlist has been saved.
	 * @param fileName The name of the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Stores the specified status.
	 * @param name The name of the preference.
	 * @param status The status.
	 */
	private void storeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(
			PREFS_PLAYLIST_MANAGER,
			Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before any broadcast that follows. Its boolean result is ignored.
				preferencesEditor.commit();
			}
		}
	}


	/**
	 * Broadcast an error keyed on the specified filename.
	 * @param fileName The name of the file the load/expand/save was attempted on, may be null.
	 * @param playlistID The playlist ID of the playlist the error is related to, may be null.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell cancellation from failure by this status, so setStatus must run before
		// every broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Returns the loaded playlist, if there is one.
	 * @return The loaded playlist, if there is one, null otherwise.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}


	/**
	 * Whether the stored status shows a playlist being expanded.
	 * @param context
	 * @return True if it is, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Whether the stored status shows a playlist being loaded or expanded.
	 * @param context
	 * @return True if it is, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);

		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Whether the stored status shows a playlist being saved or expanded.
	 * @param context
	 * @return True if it is, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);

		// EXPANDING counts as saving as well, because an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
		// A save in progress is not cancelled when the service is destroyed. Loads and expansions
		// are cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (loader != null &&
					(loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
					 loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
				 expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Only LOAD, EXPAND and SAVE do work here. CANCEL must act on the main thread in
		// onStartCommand, since this worker is busy with the task being cancelled.
		if (intent != null)
		{
			final String action = intent.getAction();

			// Load a playlist from the specified file name.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

					// Cancellation is checked after loading, so a cancelled load broadcasts an
					// error even if a playlist was returned. Within an instance, cancelled is only
					// ever set, never cleared.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							// Broadcast that the playlist has been loaded
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is replaced before broadcasting, so receivers
								// calling getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It
							// stays LOADING if the loader reported FAILED without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			// Expand the currently loaded playlist
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// This takes a local copy because setLoadedPlaylist can replace the static field
				// from another thread during the expansion.
				Playlist loadedPlaylistLocal = loadedPlaylist;

				if (loadedPlaylistLocal != null)
				{
					String playlistID = loadedPlaylistLocal.id;

					// All four IDs must be supplied. 0 is never a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);

					String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistLocal.id);
					}
					else
					{
						if (loadedPlaylistLocal != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(loadedPlaylistLocal.id, loadedPlaylistLocal.title);

								if (expander != null)
								{
									String[] filesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] trackTypesArray = resources.getStringArray(trackTypesResId);

									// The metadata is copied onto the expander so that the
									// expanded playlist keeps it.
									expander.description = loadedPlaylistLocal.description;
									expander.author = loadedPlaylistLocal.author;
									expander.imageName = loadedPlaylistLocal.imageName;
									expander.category = loadedPlaylistLocal.category;

									playlist = expander
											.expand(
												filesArray,
												titlesArray,
												descriptionsArray,
												trackTypesArray)
											.toPlaylist();
								}
							}
						}
					}

					// Cancellation wins over a result, so a cancelled expansion is reported as
					// cancelled even if it produced a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null)
					{
						// AudioService receives the expanded playlist before loadedPlaylist is
						// replaced by it.
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service about the playlist that was expanded.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							// Broadcast that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving comes after the broadcast, so the status moves from EXPANDED to
						// SAVING to SAVED (or ERROR_SAVING).
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, fileName);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// The static playlist is saved. If none is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// If the action is "cancel", set the cancelled flag and mark the loader and expander as cancelled, to interrupt any current process
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while onHandleIntent may be mid-task. The volatile
				// fields make the flag and states visible to the worker thread.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf without a start ID stops the service even while intents are still
				// queued. onDestroy then cancels any pending or running loader and expander.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
