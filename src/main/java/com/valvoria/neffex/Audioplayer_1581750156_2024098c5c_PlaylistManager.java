/*
 * Loads, expands and saves a playlist on a background worker thread. It reports progress through a
 * status kept in private SharedPreferences and reports results through in-process local
 * broadcasts. Static helpers let other components build a load intent and query the stored status
 * without binding to the service. onHandleIntent handles LOAD, EXPAND and SAVE, and both LOAD and
 * EXPAND replace the shared static current playlist that EXPAND and SAVE then use. EXPAND and SAVE
 * therefore need an earlier load or setCurrentPlaylist call. CANCEL is caught in onStartCommand on
 * the main thread, where it sets a flag and cancels the active loader or expander so the worker
 * ends the request as cancelled.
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

public class Audioplayer_1581750156_2024098c5c_PlaylistManager extends IntentService {

    /**
     * Reads the status that setStatus writes to preferences, so it shows the last state any
     * instance wrote, even after the service has stopped. It returns UNKNOWN when no status has
     * been written yet. A stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. Without this extra, onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581750156_2024098c5c_PlaylistManager.class);
        intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can be
     * followed by a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Prefix for every action and broadcast name; getActionPrefix exposes it so receivers can
     * match these broadcasts.
     */
    private static final String ACTION_PREFIX = "com.valvoria.neffex.Audioplayer_1581750156_2024098c5c.PlaylistManager.";

    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";

    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = "com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = "com.valvoria.neffex.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvoria.neffex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * When this extra is missing, onHandleIntent uses 1000*60*60*24 = 86,400,000 ms. A zero or
     * negative value accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used as the SharedPreferences file name, not as a key prefix. KEY_STATUS is the single entry
     * inside it.
     */
    private static final String KEY_PREFIX = "com.valvoria.neffex.Audioplayer_1581750156_2024098c5c.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * In-memory copy of the stored status; broadcastError and the NOT_LOADED broadcast send it as
     * the reason a request ended.
     */
    private volatile PlaylistStatus status;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is never cleared, so every LOAD or EXPAND this instance handles afterwards ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by all instances and by callers of getCurrentPlaylist and
     * setCurrentPlaylist, and it outlives a stopped service while the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the reader or writer for the request now running, so onDestroy and onStartCommand can
     * set its cancel reason from the main thread. Each load or save replaces it.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Holds the last expander so a cancel can reach it. LOAD also checks it, so a cancelled
     * earlier expand on this instance makes a later load end as cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name becomes the worker thread name. The status set here lives in memory only;
     * preferences keep whatever was stored before.
     */
    public Audioplayer_1581750156_2024098c5c_PlaylistManager() {
        super("Audioplayer_1581750156_2024098c5c_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null when the read is cancelled or fails, or when the file is stale, missing or
     * unreadable. A failed read sets ERROR_LOADING; on cancel the status is left as the caller
     * set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // The new reader is stored in the field before loading starts, so a cancel that arrives
        // during the read reaches this reader.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        Playlist.PlaylistFile playlistFile = loader;
        if (playlistFile != null) {
            try {
                // The clock is read before the load, so file age is measured against the moment
                // the request started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // age of the stored playlist; a positive max age rejects older or future-dated files
                    long age = currentTimeMillis - loader.timestamp;
                    // For example, with a max age of 86,400,000 and a file stamped 90,000,000 ms
                    // ago, the age is too large and the status becomes STALE with a null result. A
                    // future timestamp gives a negative age and is also treated as stale.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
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

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name, or a null playlist, is rejected without touching any file.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // The status is set again here because the EXPAND path reaches this method while the
        // status is still EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // The writer replaces loader, so a cancel during the save targets it. onDestroy, however,
        // skips that cancel while the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        Playlist.PlaylistFile playlistFile = loader;
        if (playlistFile != null) {
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This point is reached only when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates both copies so that readStatus in other components sees the same value the
     * broadcasts carry.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(KEY_STATUS, playlistStatus);
    }

    /**
     * commit writes synchronously on this worker thread, so the status is stored before the
     * broadcast that follows is sent.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers set status before calling, because its name is sent as the error reason. File name
     * and id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, since every broadcast goes through this
        // in-process manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read, or a write while the status is not SAVING, is asked to stop. A running or
        // pending expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            Playlist.PlaylistFile playlistFile = loader;
            if (!(playlistFile == null || (!playlistFile.isReading() && !playlistFile.isWriting()))) {
                // ask the running file operation to stop
                loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }
        Playlist.PlaylistExpander playlistExpander = expander;
        if (playlistExpander != null && (playlistExpander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. A CANCEL intent also reaches this
     * method but matches no branch.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the read, so isLoading is true while it runs.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any one of the three cancellation sources ends the load as
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (loader != null && loader.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    // A null result that is not a cancellation carries the status loadPlaylist
                    // set, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so that a concurrent setCurrentPlaylist cannot change the
                // source in the middle of the expansion.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // Missing ids default to 0. Each id is passed to getStringArray, so all four must
                // name string-array resources.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME");
                Playlist playlist = null;
                // "".equals(null) is false, so a null name with the flag set still triggers a
                // save, which savePlaylist then rejects with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Metadata comes from the current playlist and the tracks come from the
                        // four arrays. The expander is stored in the field first so a cancel can
                        // reach it.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.author = current.author;
                            playlistExpander.genre = current.genre;
                            playlistExpander.description = current.description;
                            playlistExpander.artwork = current.artwork;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel during expansion discards its result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // The order is: AudioService is notified, the current playlist is replaced,
                    // the EXPANDED broadcast is sent, then the optional save runs.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist. If nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets receivers build the full broadcast action names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
