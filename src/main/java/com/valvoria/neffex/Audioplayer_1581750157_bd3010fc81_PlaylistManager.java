/*
 * Runs playlist work on a background queue, one request at a time: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it. The
 * intent's action picks the branch in onHandleIntent. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * helpers can poll it from elsewhere. A loaded or expanded playlist becomes the static current
 * playlist, which later EXPAND and SAVE requests read, so a LOAD must succeed first. Results go
 * out as local broadcasts, and a CANCEL intent is caught in onStartCommand so it can flag work
 * already running.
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

public class Audioplayer_1581750157_bd3010fc81_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service and outlives any one of them while
	 * the process lives.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These four are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1581750157_bd3010fc81_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1581750157_bd3010fc81_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	 static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent("com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.action.LOAD", null, context, Audioplayer_1581750157_bd3010fc81_PlaylistManager.class);
		intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the staleness check in loadPlaylist off, so playlists loaded
		// through this intent are never rejected as STALE.
		intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	/**
	 * Returns null on every failure path, and sets a status on each of them except a cancelled
	 * load. The store field is replaced first so that a CANCEL or onDestroy arriving mid-load
	 * reaches this PlaylistFile.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist;
		PlaylistStatus playliststatus;
		playlist = null;
		store = new Playlist.PlaylistFile();
		if(store == null) {
			return playlist;
		}
		try {
			long loadTime;
			loadTime = System.currentTimeMillis();
			store.load(this, filename);
			// A cancelled load returns null here without setting a status, and onHandleIntent
			// chooses it; a failed load sets ERROR_LOADING.
			if(store.isFailed() || store.isCancelled()) {
				if(store.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long fileTime = store.timestamp;
			// Example: loaded at 10,000 from a file stamped 4,000 gives an age of 6,000, which is
			// STALE with a max of 5,000 and accepted with a max of 0.
			long age = loadTime - fileTime;
			// A positive max age rejects files that are older, or dated in the future
			if(maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = store.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent checks the cancel flags or
			// publishes the playlist.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch(FileNotFoundException filenotfoundexception) {
			playliststatus = PlaylistStatus.NOT_FOUND;
		} catch(IOException ioexception) {
			ioexception.printStackTrace();
			playliststatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(playliststatus);
		return null;
	}

	static PlaylistStatus readStatus(ContextWrapper contextwrapper) {

		PlaylistStatus playliststatus;
		SharedPreferences sharedpreferences;
		playliststatus = PlaylistStatus.UNKNOWN;
		sharedpreferences = contextwrapper.getSharedPreferences(
				"com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager", MODE_PRIVATE);
		if(sharedpreferences != null && sharedpreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return  playliststatus;
	}

	/**
	 * Every action string this service handles begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		Playlist playlist;
		playlist = currentPlaylist;
		return playlist;
	}

	static boolean isExpanding(ContextWrapper contextwrapper) {
		boolean flag;

		flag = readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
		return flag;


	}

	/**
	 * Returns true for LOADING and also for EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextwrapper) {
		PlaylistStatus playliststatus;
		boolean flag;
		flag = false;
		playliststatus = readStatus(contextwrapper);
		if(playliststatus == PlaylistStatus.LOADING) {
			flag = true;
			return flag;
		}
		if(playliststatus != PlaylistStatus.EXPANDING) {
			return flag;
		}
		flag = true;
		return flag;
	}

	/**
	 * Returns true for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper contextwrapper) {
		PlaylistStatus playliststatus;
		boolean flag;
		flag = false;
		playliststatus = readStatus(contextwrapper);
		if(playliststatus == PlaylistStatus.SAVING) {
			flag = true;
			return flag;
		}
		if(playliststatus != PlaylistStatus.EXPANDING) {
			return flag;
		}
		return true;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		PlaylistStatus playliststatus;
		String[] titles_res;
		// Actions other than LOAD, EXPAND, SAVE and CANCEL fall through every branch and do
		// nothing.
		action  = intent  != null ? intent.getAction() : null;
		if(intent == null) {
			return;
		}if("com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename;
			long maxAgeMilliSecs;
			Playlist playlist;
			filename = intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME");
			// When the extra is absent, this built-in default becomes the max age.
			// createLoadIntent always supplies 0, which disables the check.
			maxAgeMilliSecs = intent.getLongExtra("com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			if(filename == null || "".equals(filename))
			{  playliststatus = PlaylistStatus.ERROR_LOADING;
				setStatus(playliststatus);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked after the load whatever it returned, and it wins over
				// both the not-loaded and loaded outcomes.
				if(cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist == null) {
					Intent intentloadnot;
					intentloadnot = new Intent();
					intentloadnot.setAction("com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intentloadnot.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					intentloadnot.putExtra("com.valvoria.neffex.PlaylistManager.extra.STATUS", status.name());
					intentloadnot.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intentloadnot);
				}
				else {
					Intent intentloaded;
					intentloaded = new Intent();
					intentloaded.setAction("com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentloaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast goes out, so receivers that
					// read getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					intentloaded.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
					intentloaded.putExtra("com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(intentloaded);
				}
			}
		}else if("com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.action.EXPAND".equals(action)) {
			String id;
			int files_res_id;
			int titles_id;
			int descriptions_res_id;
			int track_types_res_id;
			String[] files_res;
			String[] descriptions_res;
			String[] track_types_res;
			String filename;
			boolean save_after_expanding;
			Playlist current;
			Playlist playlist_new;
			setStatus(PlaylistStatus.EXPANDING);
			playlist_new = null;
			// EXPAND works on the playlist set by an earlier LOAD. Without one it fails with
			// ERROR_EXPANDING and no filename or id.
			current = currentPlaylist;
			if(current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);}
			else {
				id = current.id;
				files_res_id = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.FILES_RES_ID", 0);
				titles_id = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptions_res_id = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				track_types_res_id = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME");
				save_after_expanding = false;
				// A null filename still reads the save flag, since "".equals(null) is false.
				// savePlaylist then rejects the null name with ERROR_SAVING.
				if(!"".equals(filename))
					save_after_expanding = intent.getBooleanExtra("com.valvoria.neffex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}else if(current != null) {
					Resources resources;
					resources = getResources();
					if(resources  != null){
					expander = new Playlist.PlaylistExpander(current.id, current.name);
					if(expander != null){

						// All four array ids must come with the intent. getStringArray throws
						// Resources.NotFoundException for an id that does not exist, and 0 is the
						// default.
						files_res = resources.getStringArray(files_res_id);
						titles_res = resources.getStringArray(titles_id);
						descriptions_res = resources.getStringArray(descriptions_res_id);
						track_types_res = resources.getStringArray(track_types_res_id);

						// The expander starts from the current playlist's own tracks, titles,
						// descriptions and types, and expand adds the resource arrays to them
						// before build produces a new Playlist.
						expander.tracks = current.tracks;
						expander.titles = current.titles;
						expander.descriptions = current.descriptions;
						expander.trackTypes = current.trackTypes;
						playlist_new = expander.expand(files_res, titles_res, descriptions_res, track_types_res).build();

					}}

				}

				// A cancelled expander is reported as CANCELLED_EXPANDING even if build returned a
				// playlist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);}
				else if(playlist_new == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);}
				else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist_new);
				if(playlist_new	!= null){
				Intent expand_playlist_intent;
				expand_playlist_intent = new Intent();
				expand_playlist_intent.setAction("com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expand_playlist_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one, so a later SAVE writes the
				// expanded version.
				setCurrentPlaylist(playlist_new);

				expand_playlist_intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID", playlist_new.id);
				broadcaster.sendBroadcast(expand_playlist_intent);}

				// The save runs on this same worker thread, and the status moves from EXPANDED to
				// SAVING.
				if(save_after_expanding)
					savePlaylist(playlist_new, filename);
				}

			}

		}else if("com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The filename is passed as received. savePlaylist reports ERROR_SAVING for a null or
			// empty name, or when no playlist is loaded.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME"));
		}else if("com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.action.CANCEL".equals(action))
			return;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this LocalBroadcastManager, so it must be set before any
		// intent is handled. Receivers must register locally in the same process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a read or write in any other state is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(store != null && (store.isReading() || store.isWriting()))
				store.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;

		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent would only see it
		// after the running request finished. The intent is still queued through super and later
		// ignored.
		if(intent != null && "com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(store != null)
				store.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}



	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}else{
			setStatus(PlaylistStatus.SAVING);
		// The store field now wraps this playlist, so a cancel arriving during the save reaches
		// this PlaylistFile.
		store = new Playlist.PlaylistFile(playlist);
			if(store == null)return;
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus playliststatus) {
		SharedPreferences sharedpreferences = getSharedPreferences(	"com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager", MODE_PRIVATE);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null) {
				editor.putString(key, playliststatus.name());
				// commit writes synchronously, so readStatus called from elsewhere sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}

	}



	/**
	 * Keeps the field and the persisted copy in step. broadcastError reads the field, so it must
	 * be set before any error is broadcast.
	 */
	private void setStatus(PlaylistStatus playliststatus) {
		status = playliststatus;
		writeStatus("STATUS", playliststatus);
	}

	/**
	 * The FILENAME and PLAYLIST_ID extras are added only when non-null, so receivers must allow
	 * for either one to be missing.
	 */
	private void broadcastError(String filename, String playlist) {
		Intent error_intent = new Intent();
		error_intent.setAction("com.valvoria.neffex.Audioplayer_1581750157_bd3010fc81.PlaylistManager.broadcast.ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.STATUS", this.status.name());
		
		if(filename != null)
			error_intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
		if(playlist != null)
			error_intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID", playlist);

		broadcaster.sendBroadcast(error_intent);
	}
}
