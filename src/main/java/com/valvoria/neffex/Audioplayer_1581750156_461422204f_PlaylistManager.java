/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome to in-process receivers through
 * LocalBroadcastManager. Each step's progress is written as a PlaylistStatus name into private
 * SharedPreferences, so other components can query it through the static readers without binding
 * to the service. The current playlist lives in a static field: a successful load sets it,
 * expansion reads and replaces it, and save writes it to a file. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running file job or expander before the
 * queued intent reaches the worker.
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

public class Audioplayer_1581750156_461422204f_PlaylistManager extends IntentService {

    /**
     * Preference file that holds the persisted status, shared by saveStatus (writer) and
     * readStatus (static reader).
     */
    private static final String PREFS_NAME
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager";
    private static final String PREFIX
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager.";
    /**
     * Single key under which the latest PlaylistStatus name is stored; each setStatus call
     * overwrites it.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.valvoria.neffex.Audioplayer_1581750156_461422204f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extras carry the inputs into each action and the results out in the broadcasts; the same
     * filename and playlist-id keys serve both directions.
     */
    private static final String EXTRA_FILENAME = "com.valvoria.neffex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.valvoria.neffex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.valvoria.neffex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.valvoria.neffex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.valvoria.neffex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is the hand-off point between a load, a
     * later expand, and a later save.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status; broadcasts read this field, while other components read
     * the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
     * whichever job the worker thread has in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistIo;

    public Audioplayer_1581750156_461422204f_PlaylistManager() {
        super(Audioplayer_1581750156_461422204f_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sends the current status name along with whichever of the filename and playlist id are
     * known, so one error action covers failures in load, expand, save and cancel.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(loadedIntent);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These static checks read the persisted status rather than the instance field, so they work
     * from any context even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only
     * applies when maxAgeMillis is above zero.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1581750156_461422204f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every path except a successful read, and sets a status that tells why:
     * STALE, NOT_FOUND or ERROR_LOADING. If the file job was cancelled without failing, the status
     * stays at LOADING and onHandleIntent turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistFile();
        if (playlistIo != null) {
            try {
                // The clock is read before load, so the time spent loading does not count toward
                // the file's age.
                long currentTime = System.currentTimeMillis();
                playlistIo.load(this, fileName);
                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    // Example: with the default limit of 86400000 ms (one day), a timestamp
                    // 90000000 ms old gives age above the limit and is STALE. A timestamp in the
                    // future gives a negative age, which is also treated as stale.
                    long age = currentTime - playlistIo.timestamp;
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistIo.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the new playlist here, before onHandleIntent
                    // stores it in loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistIo.isFailed()) {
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

    /**
     * Falls back to UNKNOWN when the key has never been written. A stored name must match a
     * PlaylistStatus constant, since valueOf is used without a guard.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            savedStatus = PlaylistStatus.valueOf(statusName);
        }

        return savedStatus;
    }

    static void setLoadedPlaylist(Playlist newList) {
        loadedPlaylist = newList;
    }

    /**
     * Rejects a null playlist and a null or empty filename up front, so a save with nothing loaded
     * ends in ERROR_SAVING plus an error broadcast rather than an attempted write.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistFile(playlistToSave);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status and the persisted one together, so broadcasts and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(final String statusKey, final PlaylistStatus newStatus) {
        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                // commit writes synchronously, so the new status is on disk before the caller goes
                // on to send its broadcast.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistIo != null) {
            if (playlistIo.isRunning() || playlistIo.isPending()) {
                playlistIo.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through an error broadcast instead of a not-loaded
                    // broadcast.
                    if (cancelled
                            || (playlistIo != null && playlistIo.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Not-loaded carries the status set in loadPlaylist, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Publishes the playlist statically before broadcasting, so a receiver
                            // that calls getLoadedPlaylist sees the new list.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand left in loadedPlaylist; if
                // nothing is there, it ends in ERROR_EXPANDING with no id.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Resource ids default to 0 when the extras are missing, so callers must
                    // supply all four arrays for getStringArray to find them.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeKeysId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. With a null filename and the flag
                    // set, the save is still attempted, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = (!"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel flagged before this point stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(trackTypeKeysId);

                                // The expander starts from the current playlist's metadata and
                                // receives only the track arrays from resources.
                                expander.folderPath = playlist.folderPath;
                                expander.title = playlist.title;
                                expander.filePath = playlist.filePath;
                                expander.type = playlist.type;

                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // The expander's own cancel flag wins over a built result, so a cancel that
                    // arrives during expand reports CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list replaces the loaded one, so a later ACTION_SAVE
                            // writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving after expanding moves the status on from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING, and sends its own saved or error
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before savePlaylist validates its inputs; an invalid request
                // then overwrites it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which also triggers onDestroy's cancellation. The
                // cancel intent is still passed to super, which queues it, and onHandleIntent then
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
