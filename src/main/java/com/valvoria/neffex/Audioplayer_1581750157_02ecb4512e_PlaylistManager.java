/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through local broadcasts. onHandleIntent picks the job from the intent action. A load reads a
 * playlist file and may reject it as stale. An expand builds a larger playlist from four
 * string-array resources on top of the current one. A save writes a playlist to a file. The
 * resulting playlist lives in a static field shared by every instance, while each status change is
 * also written to private shared preferences so other components can query it; cancel requests are
 * acted on at once in onStartCommand.
 */
package com.valvoria.neffex;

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

public class Audioplayer_1581750157_02ecb4512e_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.valvoria.neffex.Audioplayer_1581750157_02ecb4512e.PlaylistManager."; 
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";  
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";  
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";  
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";  
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";  
	public static final String EXTRA_FILENAME = "com.valvoria.neffex.PlaylistManager.extra.FILENAME"; 
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS= "com.valvoria.neffex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvoria.neffex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID= "com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the private preferences file that holds the last status; STATUS is the key inside
	 * it.
	 */
	public static final String SETTING_STATUS = "com.valvoria.neffex.Audioplayer_1581750157_02ecb4512e.PlaylistManager"; 
	public static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	public Audioplayer_1581750157_02ecb4512e_PlaylistManager() {
		super("Audioplayer_1581750157_02ecb4512e_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);  
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a file older than one day counts as stale; createLoadIntent
				// passes 0, which turns the age check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// load playlist
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancellation sources wins over a result, so a playlist read
					// just before a cancel is dropped rather than published.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							// if no error, broadcast load success
							if (newPlaylist != null) { 
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers that call
								// getCurrentPlaylist already see the new playlist.
								currentPlaylist = newPlaylist;
								newIntent.putExtra(EXTRA_FILENAME, filename);
								newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
						} else {  
							//  broadcast load failed
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status names the reason for the null result, such as STALE,
							// NOT_FOUND or ERROR_LOADING; a loader cancelled without failing never
							// reaches here because the check above routes it to CANCELLED_LOADING.
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);  
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {		
					String oldPlaylistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null and passes this test, so the flag alone decides;
					// savePlaylist then reports ERROR_SAVING for the null name.
					boolean saveAfterExpanding = (!"".equals(saveAfterExpandedFilename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before building starts stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the old id and name; the other metadata
							// is copied over just below.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;		
								expander.author  = oldPlaylist.author;		
								expander.version  = oldPlaylist.version;	
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build(); 
							}
						}
					} 
					// A cancel arriving during expand() marks the expander, so its result is
					// discarded here even if build() returned a playlist.
					if (expander == null || !expander.isCancelled()) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED); 	
							// Receives the new playlist, before currentPlaylist is replaced below.
							AudioService.onPlaylistExpanded(newPlaylist);
							// if no error, broadcast expand success
							if (newPlaylist != null) { 
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
							// Saving runs after the expanded broadcast, so listeners get a
							// separate SAVED or error broadcast, and the status moves from
							// EXPANDED to SAVING and then to its final value.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, saveAfterExpandedFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING); 
							sendErrorBroadcast(null, oldPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING); 
				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)); 
			}	else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get local broadcast manager instance 
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		// A save in progress also uses the loader field, so the SAVING check keeps a file write
		// from being cancelled on destroy.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the flags set
			// here reach a job already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass and later reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {		
		Playlist retVal = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Captured before loading, so age is measured from the start of the load; with a
				// one-day limit and a file timestamp two days earlier, age is about 172800000 ms,
				// above 86400000, giving STALE and a null result.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp; 
					// A negative age means the file timestamp lies in the future, which is also
					// treated as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retVal = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);
					} 
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
				retVal = null;
			} catch (IOException e) {
				 e.printStackTrace();
				retVal = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}				
		 return retVal;
	}


	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SETTING_STATUS, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				// The enum name stored by saveStatusToPrefs is turned back into the constant here.
				retVal =  PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The in-memory status is used for broadcast extras, and the stored copy is what the
		// static query methods read.
		saveStatusToPrefs(STATUS, newStatus);
	}
	
	private void sendErrorBroadcast(String playlistFilename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}
	

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field so cancel and onDestroy can find the file object doing the
			// save.
			loader = new Playlist.PlaylistFile(playlist); 
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Covers a null playlist, a null or empty filename and an IOException during the save
		// alike.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private void sendPlaylistSavedBroadcast(String filename) {
			Intent newIntent = new Intent();
			newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(newIntent);
	}
	
	private void saveStatusToPrefs(String key, PlaylistStatus value) {		
		SharedPreferences preferences = getSharedPreferences(SETTING_STATUS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is updated before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus checkStatus = getStatus(context);
		// EXPANDING also counts as loading.
		return checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus checkStatus = getStatus(context);
		// EXPANDING also counts as saving, matching an expand that can end with a save.
		return checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent newIntent = new Intent(Audioplayer_1581750157_02ecb4512e_PlaylistManager.ACTION_LOAD, null,
				context, Audioplayer_1581750157_02ecb4512e_PlaylistManager.class); 
		newIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero accepts a file of any age.
		newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);			
		return newIntent;
	}


}
