/*
 * Runs playlist load, expand and save jobs requested by intents on the IntentService worker
 * thread, one at a time, and reports each result through in-process local broadcasts whose actions
 * share getActionPrefix(). Loading reads a playlist file and rejects it when it is older than a
 * maximum age. Expanding fills in the current playlist's tracks from string-array resources, and
 * saving writes the current or freshly expanded playlist to a file. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can query progress
 * through the static status helpers. The loaded or expanded playlist is kept in a static field
 * shared with callers, and a cancel intent, handled on arrival rather than queued, tells the
 * running loader or expander to stop.
 */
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

public class Audioplayer_1581750157_79d1247054_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared across instances and with the static accessors. It is replaced whenever a loaded or
	 * expanded broadcast is sent, and it is the input for both expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * uses these. Load and save both reuse the loader, so it holds whichever file operation ran
	 * last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so once set, any later load or expand handled
	 * by this same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts read it for their
	 * status extra.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1581750157_79d1247054_PlaylistManager() {
		super("Audioplayer_1581750157_79d1247054_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled=true;
			if(loader!=null) {
				loader.cancelReason=Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
			if(expander!=null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86400000 ms, one day. buildLoadIntent
				// passes 0, which turns the age check off in loadPlaylist.
				long maxAgeMilliSecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist=loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loading returns, because a cancel may arrive from the main thread
				// mid-load. A cancelled load reports an error even if a playlist was read.
				if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(loadedPlaylist!=null) {
					//Notify client that the playlist was loaded
					broadcastPlaylistLoaded(loadedPlaylist, filename);
				}
				else {
					// The status extra carries the reason set in loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent=new Intent();
					broadcastIntent.setAction(getActionPrefix()+ACTION_SUFFIX_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expand left in the static
				// field; without one it fails at once.
				Playlist playlistPartial=currentPlaylist;
				if(playlistPartial==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId=playlistPartial.id;
				Playlist expandedPlaylist=null;
				// Missing resource ids default to 0, which is not a valid id, so getStringArray
				// throws Resources.NotFoundException for it.
				int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fullFilename=intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a filename other than the empty string. A
				// missing filename still passes this test, and savePlaylist then ends with
				// ERROR_SAVING.
				boolean saveWhenDone=!"".equals(fullFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistPartial.id);
					return;
				}
				else {
					Resources resources=getResources();
					if(resources!=null) {
						this.expander=new Playlist.PlaylistExpander(playlistPartial.id, playlistPartial.name);
						if(this.expander!=null) {
							String filenames[]=resources.getStringArray(filesResId);
							String titles[]=resources.getStringArray(titlesResId);
							String descriptions[]=resources.getStringArray(descriptionsResId);
							String trackTypes[]=resources.getStringArray(trackTypesResId);
							// Copies the partial playlist's permalink and loop settings so the
							// built playlist keeps them.
							expander.permalinkUrl=playlistPartial.permalinkUrl;
							expander.loopable=playlistPartial.loopable;
							expander.loopCount=playlistPartial.loopCount;
							expander.loopsInfinitely=playlistPartial.loopsInfinitely;
							expandedPlaylist=expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, because a cancel from the main thread may have
				// stopped the expander partway.
				if(expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expandedPlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist. Clients get it through the broadcast,
				// which also replaces currentPlaylist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				//Notify client that expanding is done
				broadcastPlaylistExpanded(expandedPlaylist);
				// The save runs only after the expanded broadcast, so receivers see EXPANDED
				// before the status moves on to SAVING and then SAVED or ERROR_SAVING.
				if(saveWhenDone) {
					savePlaylist(expandedPlaylist, fullFilename);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist=currentPlaylist;
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				//handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is
	 * within the age limit. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist=null;
		loader=new Playlist.PlaylistFile();
		if(loader!=null) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the file's age.
				long currentSystemMilliSecs=System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					long playlistAgeMilliSecs=currentSystemMilliSecs-loader.timestamp;
					// Example: now 90,000,000 ms and timestamp 1,000,000 ms give an age of
					// 89,000,000, over the default 86,400,000, so the result is STALE. A timestamp
					// later than now gives a negative age, which is also stale. A limit of 0 or
					// less skips the check.
					if(maxAgeMilliSecs>0 && (playlistAgeMilliSecs<0 || playlistAgeMilliSecs>maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist=loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the new playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader, so a cancel intent arriving now sets the cancel reason on this
		// save's file object.
		loader=new Playlist.PlaylistFile(playlist);
		if(loader==null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Writes the field first, then commits to shared preferences synchronously, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		persistStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent=new Intent();
		intent.setAction(getActionPrefix()+ACTION_SUFFIX_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist!=null) {
			Intent intent=new Intent();
			intent.setAction(getActionPrefix()+ACTION_SUFFIX_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before sending, so a receiver calling getCurrentPlaylist
			// gets this playlist.
			currentPlaylist=playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if(playlist!=null) {
			Intent intent=new Intent();
			intent.setAction(getActionPrefix()+ACTION_SUFFIX_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist=playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Filename and playlist id are added only when not null, so receivers must treat either extra
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent=new Intent();
		intent.setAction(getActionPrefix()+ACTION_SUFFIX_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		// readStatus reads the same preferences file and key.
		SharedPreferences preferences=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences!=null) {
			SharedPreferences.Editor editor=preferences.edit();
			if(editor!=null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone. Other reads or writes, and any pending or running
		// expansion, are cancelled as the service goes down.
		if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isReading() || loader.isWriting())) {
			loader.cancelReason=Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
		if(expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus=PlaylistStatus.UNKNOWN;
		SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences!=null && preferences.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			return PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		else {
			return defaultStatus;
		}
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		// EXPANDING counts as saving too, because an expand job can end with a save.
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return "com.valvoria.neffex.Audioplayer_1581750157_79d1247054.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 disables the staleness check, so a file of any age is accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent=new Intent(ACTION_LOAD, null, context, Audioplayer_1581750157_79d1247054_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private static final String PREFS_NAME="com.valvoria.neffex.Audioplayer_1581750157_79d1247054.PlaylistManager";
	private static final String PREF_STATUS="STATUS";
	private static final String ACTION_SUFFIX_PLAYLIST_EXPANDED="broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SUFFIX_PLAYLIST_LOADED="broadcast.PLAYLIST_LOADED";
	private static final String ACTION_SUFFIX_PLAYLIST_NOT_LOADED="broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SUFFIX_PLAYLIST_SAVED="broadcast.PLAYLIST_SAVED";
	private static final String ACTION_SUFFIX_ERROR="broadcast.ERROR";
	/**
	 * Commands use the action. segment and broadcasts the broadcast. segment after the shared
	 * prefix, so both can be told apart while sharing one namespace.
	 */
	private static final String ACTION_LOAD=getActionPrefix()+"action.LOAD";
	private static final String ACTION_EXPAND=getActionPrefix()+"action.EXPAND";
	private static final String ACTION_CANCEL=getActionPrefix()+"action.CANCEL";
	private static final String ACTION_SAVE=getActionPrefix()+"action.SAVE";
	private static final String EXTRA_FILES_RES_ID="com.valvoria.neffex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.valvoria.neffex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.valvoria.neffex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.valvoria.neffex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME="com.valvoria.neffex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS="com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS="com.valvoria.neffex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID="com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.valvoria.neffex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
