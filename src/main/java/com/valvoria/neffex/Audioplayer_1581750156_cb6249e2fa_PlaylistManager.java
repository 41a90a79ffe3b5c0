package com.valvoria.neffex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Its status is
 * stored in shared preferences so the static getters work from any context, even when the service
 * is not running.
 */
public class Audioplayer_1581750156_cb6249e2fa_PlaylistManager
		extends IntentService
{
	// Action strings
	private static final String ACTION_PREFIX = "com.valvoria.neffex.Audioplayer_1581750156_cb6249e2fa.PlaylistManager.action";
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	// Broadcast action strings
	private static final String BROADCAST_PREFIX = "com.valvoria.neffex.Audioplayer_1581750156_cb6249e2fa.PlaylistManager.broadcast";
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	// Intent extras
	private static final String EXTRA_FILENAME = "com.valvoria.neffex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.valvoria.neffex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvoria.neffex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Shared preferences holding the manager status
	private static final String PREFERENCES_NAME = "com.valvoria.neffex.Audioplayer_1581750156_cb6249e2fa.PlaylistManager";

	// Local broadcast manager used to notify activities
	private LocalBroadcastManager broadcastManager;
	// Status of manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Workers
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	// Set to true if cancelled
	private volatile boolean cancelled = false;
	// Current playlist
	private static Playlist currentPlaylist = null;

	public Audioplayer_1581750156_cb6249e2fa_PlaylistManager()
	{
		// This name labels the worker thread.
		super("Audioplayer_1581750156_cb6249e2fa_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Remember local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is not interrupted, so a playlist file is not cut off mid-write. A load or
	 * expansion is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Stop the loader unless it is saving
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
			loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;

		// Stop the expander
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		// Call superclass
		super.onDestroy();
	}

	/**
	 * Ends with a dot, and differs from ACTION_PREFIX. The EXPAND and SAVE actions below are
	 * matched as this prefix followed by "action.EXPAND" or "action.SAVE".
	 */
	public static String getActionPrefix()
	{
		return "com.valvoria.neffex.Audioplayer_1581750156_cb6249e2fa.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A maximum age of 0 disables the age check in loadPlaylist, so the file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String f)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1581750156_cb6249e2fa_PlaylistManager.class);

		return intent.putExtra(EXTRA_FILENAME, f).
				putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}

	/**
	 * Returns UNKNOWN if no status has been stored yet. The stored string must be a PlaylistStatus
	 * constant name, because valueOf throws for any other value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status;

		// Get the manager status from shared preferences
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			String statusName = "STATUS";
			if (sharedPreferences.contains(statusName))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
					statusName, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Runs on the worker thread. CANCEL never does work here because onStartCommand handles it on
	 * the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent broadcastIntent = null;
		String action;
		String filename;

		if (intent == null)
			return;

		// Get the intent action
		action = intent.getAction();

		// Execute possible actions
		if (ACTION_LOAD.equals(action))
		{
			// Perform the LOAD action

			// Set the status
			setStatus(PlaylistStatus.LOADING);

			// Extract parameters (the default maximum age is one day)
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day is 24 * 60 * 60 * 1000 = 86400000 ms. It applies only when the extra is
			// absent, and createLoadIntent always sets it to 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			// Execute action if filename is provided
			if (filename == null || "".equals(filename))
			{
				// Set the status
				setStatus(PlaylistStatus.ERROR_LOADING);

				// Put the filename into the error status
				broadcastError(filename, null);
				return;
			}

			// Load the playlist
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked after the load returns. It takes priority over any result,
			// including a loaded playlist.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
			{
				// Load was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				// Put the filename into the error status
				broadcastError(filename, null);
				return;
			}
			else if (playlist == null)
			{
				// Notify that playlist was not loaded
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
				// is still LOADING if the loader failed or was cancelled without throwing.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			else
			{
				// Notify that playlist was loaded
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Set the current playlist
				setCurrentPlaylist(playlist);

				// Set the playlist filename and ID in extras
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			}
		}
		else if ("com.valvoria.neffex.Audioplayer_1581750156_cb6249e2fa.PlaylistManager.action.EXPAND".equals(action))
		{
			// Perform the EXPAND action

			// Set the status
			setStatus(PlaylistStatus.EXPANDING);

			// Extract the parameters
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null)
			{
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String basePlaylistId = currentPlaylist.id;
			// All four array IDs must be supplied. Resources.getStringArray throws for the default
			// ID 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean savePlaylistAfterExpand = false;
			if (!"".equals(filename))
				savePlaylistAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand the playlist
			Playlist playlist = null;
			if (cancelled)
			{
				// Expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Put the playlist ID into the error status
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null)
			{
				Resources resources= getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.name);
					if (expander != null)
					{
						String[] arrayFiles = resources.getStringArray(filesResId);
						String[] arrayTitles = resources.getStringArray(titlesResId);
						String[] arrayDescriptions = resources.getStringArray(descriptionsResId);
						String[] arrayTrackTypes = resources.getStringArray(trackTypesResId);
						// Copy the current playlist lists
						expander.files = currentPlaylist.files;
						expander.titles = currentPlaylist.titles;
						expander.descriptions = currentPlaylist.descriptions;
						expander.trackTypes = currentPlaylist.trackTypes;
						// Expand the playlist
						Playlist.PlaylistExpander expandedPlaylist =
								expander.expand(arrayFiles, arrayTitles,
								arrayDescriptions, arrayTrackTypes);
						playlist = expandedPlaylist.build();
					}
				}
			}

			// A CANCEL or onDestroy during expand() marks the expander as cancelled. The expanded
			// result is then discarded.
			if (expander != null && expander.isCancelled())
			{
				// Expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Put the playlist ID in error intent
				broadcastError(null, basePlaylistId);
				return;
			}
			else
			{
				// Expanding was not cancelled
				if (playlist != null)
				{
					// Set the PLAYLIST_EXPANDED status
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the expanded playlist, which becomes current only below.
					AudioService.onPlaylistExpanded(playlist);

					// Notify that playlist was expanded
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set the current playlist
					setCurrentPlaylist(playlist);

					// Set the playlist ID in the broadcast extras
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					// Send broadcast
					broadcastManager.sendBroadcast(broadcastIntent);

					// The EXPANDED broadcast has already gone out. A save then sends its own SAVED
					// or ERROR broadcast, and the return stops a second broadcast at the end of
					// the method.
					if (savePlaylistAfterExpand)
					{
						// Save the playlist if requested
						savePlaylist(playlist, filename);
					}
					return;
				}
				else
				{
					// Set error expanding status
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Put the playlist ID into the error status
					broadcastError(null, basePlaylistId);
					return;
				}
			}
		}
		else if ("com.valvoria.neffex.Audioplayer_1581750156_cb6249e2fa.PlaylistManager.action.SAVE".equals(action))
		{
			// Perform the SAVE action

			// Set the status
			setStatus(PlaylistStatus.SAVING);

			// Extract the parameters
			Playlist currentPlaylist = getCurrentPlaylist();
			// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
			filename = intent.getStringExtra(EXTRA_FILENAME);

			// Save the playlist
			savePlaylist(currentPlaylist, filename);
		}

		// Send the broadcast Intent
		if (broadcastIntent != null)
			broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Called on the main thread, so CANCEL takes effect while onHandleIntent is busy. The intent
	 * is still queued through super, where it matches no action. The cancelled flag is never
	 * cleared for this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;

		// Check for CANCEL action
		if (intent != null)
		{
			// Get the intent action
			action = intent.getAction();

			// Check for CANCEL action
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Stop the loader
				if (loader != null)
					loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;

				// Stop the expander
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// Call superclass
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field feeds the broadcast STATUS extras, and the stored copy feeds the static getters.
	 * Both must stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	/** Loads the playlist file; returns null if it is missing, stale,
	 * cancelled or unreadable.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Stored in the field before loading so that CANCEL and onDestroy can reach it during the
		// load.
		loader = new Playlist.PlaylistFile();
		Playlist.PlaylistFile playlistFile = loader;
		if (playlistFile != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading the file does not count
				// toward its age. With maxAge 86400000, a file modified 2 h earlier has age
				// 7200000 and is FRESH. At 25 h it is STALE. A modification time in the future
				// gives a negative age, which counts as STALE unless maxAge <= 0.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load was cancelled, no status is set here and null is returned; a failed
				// load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long lastModifiedMillis = currentTimeMillis -
							loader.timestamp;
					if (maxAgeMillis <= 0 || (lastModifiedMillis >= 0 &&
							lastModifiedMillis <= maxAgeMillis))
					{
						playlist = loader.read(this);

						// Set the FRESH status
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** Saves the playlist to the given file and reports the result.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Save the playlist
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy sees it. The SAVING status then keeps it from
			// being cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			Playlist.PlaylistFile playlistFile = loader;
			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		// Error saving playlist
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Put the filename into the error status
		broadcastError(filename, null);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// Save the manager status in shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status as the reason, plus the filename and/or playlist ID when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			// Set the filename in extras
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			// Set the playlist ID in extras
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Send local broadcast
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Send local broadcast
		broadcastManager.sendBroadcast(intent);
	}
}
