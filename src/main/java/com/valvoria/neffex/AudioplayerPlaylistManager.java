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
 *	Loads, expands and saves playlists in the background and reports the results through local broadcasts.
 *	The current status is also written to shared preferences so that it can be read with readStatus().
 */
public class AudioplayerPlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; load and expand set it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist = null;								// playlist shared with callers through getCurrentPlaylist()
	
	//// PlaylistManager intent actions:
	private static final String BASE = "com.valvoria.neffex.Audioplayer_1581750157_c1eddba94a.PlaylistManager.";
	static final String LOAD_ACTION_STRING = BASE + "action.LOAD";
	static final String SAVE_ACTION_STRING = BASE + "action.SAVE";
	static final String EXPAND_ACTION_STRING = BASE + "action.EXPAND";
	static final String CANCEL_ACTION_STRING = BASE + "action.CANCEL";
	
	//// PlaylistManager's extras:
	private static final String EXTRA_BASE = "com.valvoria.neffex.PlaylistManager.";
	static final String FILENAME_EXTRA_STRING = EXTRA_BASE + "extra.FILENAME";
	static final String PLAYLIST_ID_EXTRA_STRING = EXTRA_BASE + "extra.PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA_STRING = EXTRA_BASE + "extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA_STRING = EXTRA_BASE + "extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA_STRING = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA_STRING = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA_STRING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	static final String STATUS_EXTRA_STRING = EXTRA_BASE + "extra.STATUS";
	static final String MAX_AGE_MILLISECS_EXTRA_STRING = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	
	//// PlaylistManager's broadcasts:
	static final String PLAYLIST_LOADED_BROADCAST = BASE + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST = BASE + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST = BASE + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST = BASE + "broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST = BASE + "broadcast.ERROR";
	
	// I/O
	private volatile boolean cancelled = false;
	/**
	 * Volatile because onStartCommand() and onDestroy() read these on the main thread while
	 * onHandleIntent() writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	/** Name of the shared preferences file that holds the status. */
	private static final String PROPERTIES = "com.valvoria.neffex.Audioplayer_1581750157_c1eddba94a.PlaylistManager";
	
	/**
	 * Creates an intent that makes the PlaylistManager service load a playlist from local storage.
	 * @param c				A Context object.
	 * @param filename		The name of the playlist file to load.
	 * @return The intent for loading a playlist, which is given to c.<br>
	 * <code>startService()</code> to trigger it.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION_STRING, null, c, AudioplayerPlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA_STRING, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA_STRING, 0L);			// 0 = accept a playlist of any age
		return intent;
	}
	
	/**
	 * Loads a playlist file.
	 * @return The playlist, or null if it is missing, stale, cancelled or could not be read.
	 */
	private Playlist loadPlaylist(String fname, long maxAgeMillisecs)
	{
		Playlist PL = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, fname);
				// A cancelled load returns null and leaves the status the caller set; a failed one
				// sets ERROR_LOADING.
				if (!(loader.isCancelled() || loader.isFailed()))
				{
					long ageMillisecs = now - loader.timestamp;
					// A limit of 0 or less turns the check off. Example: saved at 1000, now 5000
					// and a limit of 3000 give an age of 4000, so the playlist is STALE. A saved
					// time later than now is also stale.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
					{
						// don't use a stale playlist
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						PL = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before onHandleIntent() sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(PL);
					}
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException ioe) { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}

		return PL;
	}

	/**
	 * Returns the last status saved by the service.
	 * @param wrapper	A ContextWrapper whose shared preferences hold the status.
	 * @return The status of this service.<br>
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = wrapper.getSharedPreferences(PROPERTIES, MODE_PRIVATE);
		// valueOf() throws if the stored name is not a PlaylistStatus constant, so renaming a
		// constant breaks reading a status written earlier.
		if (pref != null) if (pref.contains("STATUS")) status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() { return BASE; }

	static void setCurrentPlaylist(Playlist PL)
	{
		currentPlaylist = PL;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast, and
	 * storage is not touched.
	 */
	private void savePlaylist(Playlist PL, String filename)
	{
		if ((PL == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(PL);
			if (loader == null) return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field feeds broadcasts and onDestroy() in this instance. The preference copy is what
	 * readStatus() returns to other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	/** Sends a local broadcast indicating that the playlist has been saved. */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA_STRING, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Writes a status into this service's shared preferences.
	 * @param key		A string key.
	 * @param status	A status value.
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences pref = getSharedPreferences(PROPERTIES, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			// commit() writes synchronously. It is only reached through setStatus() on the worker
			// thread of onHandleIntent().
			if (edit != null) { edit.putString(key, status.name()); edit.commit(); }
		}
	}
	
	/**
	 * The status field is read here, so setStatus() must be called before this.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA_STRING, status.name());
		if (filename != null) intent.putExtra(FILENAME_EXTRA_STRING, filename);
		if (playlistID != null) intent.putExtra(PLAYLIST_ID_EXTRA_STRING, playlistID);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist held by the service.
	 * @return The current playlist.<br>
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These read the stored status, which stays as last written even after the service has
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper) { return readStatus(wrapper) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus s = readStatus(wrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus s = readStatus(wrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public AudioplayerPlaylistManager()	{ super("Audioplayer_1581750157_c1eddba94a_PlaylistManager"); }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast is sent; onCreate() runs before onHandleIntent().
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels unfinished loading and expanding.
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Only loading and expanding are cancelled here.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning())) loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;		// tell loader to stop
		}
		if (expander != null) { if (expander.isPending() || expander.isRunning()) expander.cancel(); }			// stop a running expander
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions.
	 * 
	 * @param intent		The Intent object containing the action string that triggered this service.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean saveAfterExpander = false;
		if (intent != null)
		{
			String action = intent.getAction();
			if (LOAD_ACTION_STRING.equals(action))
			{
				// retrieve filename from intent
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA_STRING);
				// One day is 86,400,000 ms. This default applies only when the extra is absent,
				// and createLoadIntent() always sets 0.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_STRING, 86400000L);		// default 1 day
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);		// no playlist ID, doesn't exist
				}
				else
				{				
					Playlist PL = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals counts, including an expander left cancelled
					// by an earlier expand in this instance.
					if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);		// no playlist ID, load was cancelled
					}
					else
					{
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// after a failed read.
						if (PL == null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(STATUS_EXTRA_STRING, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA_STRING, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							if (PL != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers can call
								// getCurrentPlaylist() at once.
								setCurrentPlaylist(PL);
								broadcastIntent.putExtra(FILENAME_EXTRA_STRING, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_STRING, PL.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (EXPAND_ACTION_STRING.equals(action))
			{
				// All four resource IDs must be given. A missing one stays 0, and getStringArray()
				// then throws Resources.NotFoundException.
				int filesResID = 0, titlesResID = 0, descriptionsResID = 0, trackTypesResID = 0;
				String playlistID = "", filename = "";
				setStatus(PlaylistStatus.EXPANDING);
				Playlist PL = null, srcPL = getCurrentPlaylist();
				if (srcPL != null)
				{
					playlistID = srcPL.id;				// for error broadcasts
					filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA_STRING, 0);
					titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA_STRING, 0);
					descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_STRING, 0);
					trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_STRING, 0);
					filename = intent.getStringExtra(FILENAME_EXTRA_STRING);
					// An empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist() and ends in ERROR_SAVING.
					saveAfterExpander = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_STRING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPL.id);
						return;
					}
					else
					{
						if (srcPL != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								expander = new Playlist.PlaylistExpander(srcPL.id, srcPL.name);
								if (expander != null)
								{
									String[] files = res.getStringArray(filesResID);
									String[] titles = res.getStringArray(titlesResID);
									String[] descriptions = res.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);
									
									expander.uri = srcPL.uri;
									expander.expiryTime = srcPL.expiryTime;
									expander.returnUri = srcPL.returnUri;
									expander.createdTime = srcPL.createdTime;
									
									// A null result leads to ERROR_EXPANDING below.
									PL = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// a run cancelled while expanding is caught here
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if (PL != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// The expanded playlist goes to AudioService before currentPlaylist is
							// replaced by it.
							AudioService.onPlaylistExpanded(PL);

							if (PL != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(PL);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_STRING, PL.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							
							// Runs after the expanded broadcast, so receivers get that first and
							// then a saved or error broadcast.
							if (saveAfterExpander) savePlaylist(PL, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand and no ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION_STRING.equals(action))
			{
				// retrieve filename from intent
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA_STRING);
				Playlist PL = getCurrentPlaylist();
				savePlaylist(PL, filename);
			}
			else if (CANCEL_ACTION_STRING.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Makes service cancellable.
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		// Runs on the main thread, so a cancel takes effect while an earlier intent is still being
		// handled.
		if (intent != null)
		{
			String action = intent.getAction();
			if (CANCEL_ACTION_STRING.equals(action))
			{
				// Never reset, so every later intent handled by this instance sees the cancel.
				cancelled = true;			// user pressed cancel button
				if (loader != null) loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf() leads to onDestroy(), which cancels a pending or running loader and
				// expander again unless a save is in progress.
				stopSelf();		// shutdown
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent(), which ignores it.
		return super.onStartCommand(intent, flags, startID);
	}

}
