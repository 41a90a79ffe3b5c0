/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each outcome as a local broadcast whose action starts with BROADCAST_PREFIX. Each step
 * records a PlaylistStatus in the volatile status field and also in a private shared-preferences
 * file, so the static helpers such as getStatus can read the latest status without a service
 * instance. A loaded or expanded playlist is kept in the static currentPlaylist, and EXPAND and
 * SAVE take their input from it, so a load or setCurrentPlaylist call must come first. A CANCEL
 * intent is acted on in onStartCommand on the main thread by setting flags that the worker checks
 * after its blocking calls.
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

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1581750155_27b2430230_PlaylistManager extends IntentService {

    /* package */ static final String EXTRA_PREFIX = "com.valvoria.neffex.PlaylistManager.extra.";
    /* package */ static final String ACTION_PREFIX = "com.valvoria.neffex.Audioplayer_1581750155_27b2430230.PlaylistManager.action.";
    /* package */ static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Every broadcast action is this prefix plus one of the short names below, so receivers must
     * register for the joined string, e.g. BROADCAST_PREFIX + "ERROR".
     */
    static final String BROADCAST_PREFIX = "com.valvoria.neffex.Audioplayer_1581750155_27b2430230.PlaylistManager.broadcast.";

    static final String FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
    static final String STATUS_KEY = EXTRA_PREFIX + "STATUS";

    private static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
    /* package */ static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "FILES_RES_ID";
    /* package */ static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
    /* package */ static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /* package */ static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String LOAD_ACTION = ACTION_PREFIX + "LOAD";

    static final String MAX_AGE_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These short names are never sent on their own; each broadcast method appends one to
     * BROADCAST_PREFIX.
     */
    private static final String ERROR_ACTION = "ERROR";
    private static final String LOADED_ACTION = "PLAYLIST_LOADED";
    private static final String LOAD_FAILED_ACTION = "PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_ACTION = "PLAYLIST_EXPANDED";
    private static final String SAVED_ACTION = "PLAYLIST_SAVED";

    /**
     * Static, so it outlives a single service run and is shared with callers in the same process;
     * broadcastLoaded, broadcastExpanded and setCurrentPlaylist write it, and EXPAND and SAVE read
     * it.
     */
    private static Playlist currentPlaylist;
    private static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
    static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** The name of the shared prefs file. */
    /* package */ static final String SETTINGS_NAME = "com.valvoria.neffex.Audioplayer_1581750155_27b2430230.PlaylistManager";

    /** The shared prefs key under which the current status is stored. */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * The broadcast methods copy this value's name into the STATUS_KEY extra, so setStatus must be
     * called before any broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The task in flight is kept in fields so that onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;

    public Audioplayer_1581750155_27b2430230_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1581750155_27b2430230_PlaylistManager");
    }
    
    // Creates and returns an Intent to load a new playlist
    static Intent createLoadIntent(final Context packageContext, final String playlistFileName) {
        final Intent loadIntent;
        loadIntent = new Intent(LOAD_ACTION, null, packageContext, Audioplayer_1581750155_27b2430230_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_KEY, playlistFileName);
        // A max age of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, so a file of any age
        // is read and this intent never yields STALE.
        loadIntent.putExtra(MAX_AGE_KEY, 0L);
        return loadIntent;
    }
    
    static PlaylistStatus getStatus(final ContextWrapper context) {
        final PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences;
        preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN when no status has been stored; Enum.valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        return preferences != null && preferences.contains(STATUS_PREF_KEY) ?
                PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, defStatus.name())) : defStatus;
    }

    public static String getActionPrefix() {
        return SETTINGS_NAME + ".";
    }

    /* package */ static void setCurrentPlaylist(final Playlist playlist) {
        // Lets callers pick the playlist that a later EXPAND or SAVE intent works on.
        currentPlaylist = playlist;
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /* package */ static boolean isExpanding(final ContextWrapper context) {
	// This check and the two below read the persisted status, so they report the last status
	// written by any run, even after the service has stopped.
	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /* package */ static boolean isLoadingOrExpanding(final ContextWrapper context) {
	final PlaylistStatus status;
	status = getStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /* package */ static boolean isSavingOrExpanding(final ContextWrapper context) {
	final PlaylistStatus status;
	status = getStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set once here; every broadcast method relies on it existing before onHandleIntent runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file task is left as it is; otherwise a running or pending load task
        // is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action;
            action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName;
                final Playlist loadedPlaylist;
                playlistFileName = intent.getStringExtra(FILENAME_KEY);
                final long maxAgeMillis;
                // defaults to one day
                maxAgeMillis = intent.getLongExtra(MAX_AGE_KEY, 86400000L);
                // A null or empty name fails at once with ERROR_LOADING; a null name leaves the
                // FILENAME extra out of the error broadcast.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Cancellation arrives from the main thread while the load blocks, so it is
                    // checked afterwards and overrides any result, even a playlist that did load.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (loadedPlaylist != null) {
                        // Status is FRESH at this point; broadcastLoaded also stores the playlist
                        // in currentPlaylist.
                        broadcastLoaded(playlistFileName, loadedPlaylist);
                    } else {
                        // This covers STALE, NOT_FOUND and ERROR_LOADING (also a failed file task);
                        // the STATUS extra tells them apart.
                        broadcastLoadFailure(playlistFileName);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                String fileName = null;
                final Playlist toExpand;
                final int filesR, titlesR, descriptionsR, trackTypesR;
                final boolean saveAfterExpansion;
                final String originalPlaylistId;
                // A local copy is taken so that a setCurrentPlaylist call from another thread
                // cannot swap the playlist partway through.
                toExpand = currentPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that the error broadcasts below can name the playlist whatever happens
                // to toExpand.
                originalPlaylistId = toExpand.id;
                // A missing extra gives id 0, which getStringArray cannot resolve, so callers must
                // supply all four array ids.
                filesR = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                titlesR = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                descriptionsR = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                trackTypesR = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                fileName = intent.getStringExtra(FILENAME_KEY);
                // A save happens only when the flag is set and the name is not empty; a null name
                // still passes, e.g. flag true and no FILENAME extra leads savePlaylist to report
                // ERROR_SAVING.
                saveAfterExpansion =
                        !"".equals(fileName) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
                // Checked before any resources are read, so a cancel that lands before this point
                // costs no work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else {
		    if (toExpand != null) {
			final Resources resources;
                        if ((resources = getResources()) != null) {
                            // The expander starts from the current playlist's entries. expand adds
                            // the resource arrays, and build makes a new Playlist.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                            if (expander != null) {
                                final String[] files, titles, descriptions, trackTypes;
                                files = resources.getStringArray(filesR);
                                titles = resources.getStringArray(titlesR);
                                descriptions = resources.getStringArray(descriptionsR);
                                trackTypes = resources.getStringArray(trackTypesR);
                                expander.files = toExpand.files;
				expander.descriptions = toExpand.descriptions;
				expander.titles = toExpand.titles;
				expander.trackTypes = toExpand.trackTypes;
                                expandedPlaylist = expander.expand(files,
					titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation is tested before the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and currentPlaylist all receive the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    // The save runs after the EXPANDED broadcast, so receivers get that broadcast
                    // first and then SAVED or an error; savePlaylist moves the status through
                    // SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpansion) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing or empty name ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_KEY));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier intent; the CANCEL intent is still passed
        // on and later reaches onHandleIntent, which does nothing with it.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels whatever task is still
            // pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; cancellation, failure,
     * STALE, NOT_FOUND and IO errors all return null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                final long now;
                // The time is taken before the load, so the time spent loading does not count
                // towards the file's age.
                now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Bail out if the task was cancelled or failed.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                final long age = now - playlistFile.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                // exceeds the limit and the result is STALE; a timestamp later than now gives a
                // negative age, which is also STALE unless maxAgeMillis is 0 or less.
                if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds the save task, which onDestroy leaves alone while the status is
            // SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                // SAVED is broadcast only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // The field and the preference are updated together; saveStatus commits synchronously, so
        // getStatus on another thread sees the new value once this returns.
        saveStatus(STATUS_PREF_KEY, newStatus);
    }

    /**
     * STATUS_KEY is always included; the file name and playlist id are added only when known, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorBroadcast;
        errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_PREFIX + ERROR_ACTION);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(STATUS_KEY, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent loadedBroadcast;
            loadedBroadcast = new Intent();
            loadedBroadcast.setAction(BROADCAST_PREFIX + LOADED_ACTION);
            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets
            // this playlist.
            currentPlaylist = playlist;
            loadedBroadcast.putExtra(FILENAME_KEY, filename);
            loadedBroadcast.putExtra(PLAYLIST_ID_KEY, playlist.id);
            localBroadcastManager.sendBroadcast(loadedBroadcast);
        }
    }

    private void broadcastLoadFailure(final String filename) {
        final Intent loadFailedBroadcast;
        loadFailedBroadcast = new Intent();
        loadFailedBroadcast.setAction(BROADCAST_PREFIX + LOAD_FAILED_ACTION);
        loadFailedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailedBroadcast.putExtra(STATUS_KEY, status.name());
        loadFailedBroadcast.putExtra(FILENAME_KEY, filename);
        localBroadcastManager.sendBroadcast(loadFailedBroadcast);
    }

    private void broadcastExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent expandedBroadcast;
            expandedBroadcast = new Intent();
            expandedBroadcast.setAction(BROADCAST_PREFIX + EXPANDED_ACTION);
            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, currentPlaylist is set before sending; this broadcast carries only
            // the playlist id, not a file name.
            currentPlaylist = expandedPlaylist;
            expandedBroadcast.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(expandedBroadcast);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent savedBroadcast;
        savedBroadcast = new Intent();
        savedBroadcast.setAction(BROADCAST_PREFIX + SAVED_ACTION);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is sent; receivers read the saved playlist from currentPlaylist if
        // they need it.
        savedBroadcast.putExtra(FILENAME_KEY, filename);
        localBroadcastManager.sendBroadcast(savedBroadcast);
    }
    
    /**
     * Saves a shared preference key/value pair for this playlist manager.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings;
        // The enum's name is stored, and getStatus turns it back with valueOf; commit writes to
        // disk before returning on the worker thread.
        settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor settingsEditor;
            settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, status.name());
                settingsEditor.commit();
            }
        }
    }

}
