/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, reporting each outcome as a local broadcast and persisting a status string in shared
 * preferences. onHandleIntent dispatches on the intent action. A successful load or expand
 * replaces the static currentPlaylist, which later expand and save requests read, so those depend
 * on an earlier load or setCurrentPlaylist. Cancel requests are acted on in onStartCommand on the
 * main thread, setting volatile fields that the worker checks between steps. Every status change
 * goes through setStatus so the static query methods can read it from other components.
 */
package com.valvoria.neffex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.valvoria.neffex.Audioplayer_1581750156_6c1cbc8fdf.PlaylistManager.";

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.valvoria.neffex.PlaylistManager.";
	
	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot, for example
	 * "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * 86,400,000 ms; used as the default maximum playlist age when a load intent carries no age
	 * extra.
	 */
	private static final long ONE_DAY = 1000L * 60 * 60 * 24;

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; holds the file object for both loads and saves.
	 */
	private volatile Playlist.PlaylistFile loader;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only in onStartCommand and checked by the worker before and after a load or expand.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a destroyed service instance while the process lives and is shared
	 * with the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager() {
		super("Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Creates an intent that loads a playlist without an age limit.
	 * @param context The context.
	 * @param filename The filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 disables the age check in loadPlaylist; without this extra onHandleIntent
		// would default to ONE_DAY.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Tries to load a playlist.
	 * @param filename
	 * @param maxAgeMilliseconds The maximum age of the playlist, in milliseconds. If the 
	 * information in the playlist is older than this, it won't be loaded. If lte 0, 
	 * this check isn't done.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			PlaylistStatus reason;
			try {
				// Captured before loading so the age reflects when the request started, not when
				// reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = (now - loader.timestamp);
					// Age is now minus the stored timestamp: with now at 100,000 and timestamp at
					// 40,000, age is 60,000 and passes a one-day limit. A negative age, from a
					// timestamp after now, is treated as stale unless the limit is 0 or less.
					if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends its
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					} 
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// On cancel this returns null and leaves the status as the caller set it; a silent
				// failure sets ERROR_LOADING.
				return playlist;

			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; a missing file gets its own
				// NOT_FOUND status.
				reason = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				reason = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(reason);
		}

		return playlist;
	}

	/**
	 * Handle an incoming intent - called from the framework on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// load a playlist from a file, or notify if failure
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filePath = intent.getStringExtra(EXTRA_FILENAME);

				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

				// An empty or missing filename fails straight away without creating a loader.
				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}

				Playlist playlist = loadPlaylist(filePath, maxAgeMilliseconds);

				// Cancellation is checked even when a playlist came back, so a cancel wins over a
				// finished load and currentPlaylist is left unchanged.
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filePath, null);

				} else if (playlist != null) {
					if (playlist != null) {
						Intent nextIntent = new Intent();
						nextIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the source for later expand and save
						// requests.
						currentPlaylist = playlist;
						nextIntent.putExtra(EXTRA_FILENAME, filePath);
						nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(nextIntent);
					}
				
				} else {
					Intent nextIntent = new Intent();
					nextIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing loaded.
					nextIntent.putExtra(EXTRA_STATUS, status.name());
					nextIntent.putExtra(EXTRA_FILENAME, filePath);
					broadcastManager.sendBroadcast(nextIntent);
				}
				
			// expand the current playlist with the tracks given as resource arrays
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot switch
				// the source partway through expanding.
				Playlist storedPlaylist = currentPlaylist;

				if (storedPlaylist != null) {
					String playlistId = storedPlaylist.id;

					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename still passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filePath)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (!cancelled) {
						Resources r = null;

						if ((playlist = storedPlaylist) != null && ((r = getResources()) != null)) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(typesId);

								// The expander constructor takes only id and name, so the rest of
								// the metadata is copied here.
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;

								// The four resource arrays are passed as parallel lists describing
								// the tracks to add.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// The expander's own cancel flag, set from onStartCommand, is checked before
					// the result is used.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent nextIntent = new Intent();
							nextIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after a successful expand, so a following save writes
							// the expanded playlist.
							currentPlaylist = expandedPlaylist;
							nextIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(nextIntent);
						}
						
						if (save) {
							savePlaylist(expandedPlaylist, filePath);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// Reached when no playlist has been loaded or set yet; the error broadcast
					// then carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			// save current playlist to file
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null playlist makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Saves a playlist to file.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist == null ||		
			filePath == null ||		
			"".equals(filePath)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field so onStartCommand and onDestroy can reach the file
		// operation.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
				
		try {
			loader.save(this, filePath);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filePath);
			
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}
	
	/**
	 * Sets and persists current playlist status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is written through, so getStoredStatus in other components sees the
		// newest value.
		persistStatus(SHARED_PREFS_STATUS_KEY, status);
	}
	
	/**
	 * Gets current playlist status, as persisted in the shared prefs.
	 * @return The status, or {@code PlaylistStatus.UNKNOWN} if not found.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cxt.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);	
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
			// valueOf needs a stored enum name, which persistStatus always writes via name().
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Whether a playlist is currently expanding.
	 * @param cxt
	 */
	static boolean isExpanding(ContextWrapper cxt) {
		return (getStoredStatus(cxt) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether a playlist is currently expanding or loading.
	 * @param cxt
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus status = getStoredStatus(cxt);
		return (status == PlaylistStatus.LOADING) || 
			(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether a playlist is currently expanding or saving.
	 * @param cxt
	 */
	static boolean isSavingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus status = getStoredStatus(cxt);
		return (status == PlaylistStatus.SAVING) || 
			(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Persists status in shared prefs.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because setStatus runs on
				// the worker thread for all requests.
				ed.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error.
	 * @param filePath An optional filename to include.
	 * @param playlistId An optional playlist id to include.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers set the failure status first and the broadcast carries it.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts playlist saved.
	 */
	private void broadcastPlaylistSaved(String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Gets action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Gets current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					// Marks the running file operation as cancelled through its cancelReason
					// field.
					this.loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests a stop for the service, after which onDestroy cancels any expander
				// still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Tear down.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted on teardown, so only reads or writes outside the
		// SAVING status are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
