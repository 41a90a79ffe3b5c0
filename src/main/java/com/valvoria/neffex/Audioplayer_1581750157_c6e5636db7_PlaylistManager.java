/*
 * Loads, expands and saves playlists in the background and reports each outcome as a local
 * broadcast whose action names the result. A LOAD reads a file through PlaylistFile, checks its
 * age and, on a fresh read, makes the result the static currentPlaylist. An EXPAND builds a new
 * playlist from the current one plus four string-array resources and may then save it, and a SAVE
 * writes currentPlaylist to a file. Every step records a PlaylistStatus through setStatus, and the
 * not-loaded and error broadcasts carry that status name. A CANCEL is acted on as it arrives in
 * onStartCommand by flagging the running PlaylistFile and PlaylistExpander, which the worker
 * checks after a load and after an expansion.
 */
package com.valvoria.neffex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valvoria.neffex.Playlist.PlaylistExpander;
import com.valvoria.neffex.Playlist.PlaylistFile;
import com.valvoria.neffex.Playlist.PlaylistFile.CancelReason;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each request on one worker thread, one intent at a time. The status also goes into
 * SharedPreferences, so other components can read it through the static helpers without binding to
 * the service.
 */
public class Audioplayer_1581750157_c6e5636db7_PlaylistManager
        extends IntentService {
    /**
     * Extra keys carry no screen id, unlike the action, broadcast and preference names from
     * ACTION_LOAD on, which all include this manager's id.
     */
    private static final String EXTRA_FILENAME = "com.valvoria.neffex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvoria.neffex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvoria.neffex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.valvoria.neffex.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD = "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.action.CANCEL";
    /**
     * Each outcome goes out on one of these five actions with CATEGORY_DEFAULT added, and an
     * IntentFilter matches only when it lists every category of the intent, so receivers must
     * declare that category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.broadcast.ERROR";
    /**
     * Names the private SharedPreferences file; readStatus and putStatus both open it under this
     * name, so the two must stay in step.
     */
    private static final String PLAYLIST_MANAGER_STATE = "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";
    /**
     * Static so the result outlives this service instance. Load and expand set it before they
     * broadcast, so receivers calling getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread. A cancel must be visible to work already in progress.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL in onStartCommand, which then stops the service; the worker reads it
     * after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every loadPlaylist and savePlaylist call, and read on the main thread by
     * onStartCommand and onDestroy, which flag it through cancelReason.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Created for each expansion and kept in the field so onStartCommand and onDestroy can cancel
     * it while expand runs.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set in onCreate, which the platform runs before any intent reaches onStartCommand or
     * onHandleIntent, so every broadcast helper can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the common prefix of every action and broadcast name above, ending with the dot.
     */
    public static String getPackagePrefix() {
        return "com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. A stored string must be a PlaylistStatus name or
     * valueOf throws; setStatus only ever stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper
                .getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_PREFERENCE))) {
            // Because contains was checked first, the default given to getString is not what gets
            // parsed here.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, result.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus ps = readStatus(wrapper);
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Example: during an expand started without a save request the status is EXPANDING, so this
     * still returns true until EXPANDED is stored.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus ps = readStatus(wrapper);
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus ps = readStatus(wrapper);
        return ps == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replacing the playlist here changes what the next SAVE writes and what the next EXPAND
     * starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1581750157_c6e5636db7_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1581750157_c6e5636db7_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the stored preference keeps its last value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store that is writing while the status is SAVING is not cancelled, so a save is allowed to
     * finish. A running expander is always cancelled.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && ((playlistFile.isReading()) || (playlistFile.isWriting()))) {
                playlistFile.cancelReason = CancelReason.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        // The cancel flags are set before super.onDestroy, which stops the worker's looper.
        super.onDestroy();
    }

    /**
     * A null playlist sends nothing. currentPlaylist is replaced before sending so receivers see
     * the loaded playlist.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            // Only the id goes into the intent; the playlist object is reached through
            // getCurrentPlaylist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent after SAVED is stored, with the file name as the only extra.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name lets receivers tell a cancel from a failure. A null file name or id is left
     * out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is never null here: the constructor sets it and setStatus is only passed enum
        // constants.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Actions are handled in arrival order. A cancel has already taken effect in onStartCommand
     * before it is queued here.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String fileName;
            String saveFileName;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so an empty name passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86400000 ms, which is 24 hours. A value of 0 or less turns the
                // age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the read, so a cancelled load reports
                    // CANCELLED_LOADING instead of any result.
                    if ((cancelled) || (((playlistFile != null) && (playlistFile.isCancelled()))) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // A null playlist means STALE, NOT_FOUND or ERROR_LOADING. The status set by
                    // loadPlaylist travels in the not-loaded broadcast.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(fileName, playlist);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Example: with no EXTRA_FILENAME the name is null, so the error broadcast
                    // carries the status but no file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // From here until EXPANDED or an error status is stored, isLoading and isSaving
                // both report true.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    // The id is kept here because currentPlaylist is replaced with the expanded
                    // playlist before the error paths below can run.
                    String _currentPlaylistID = sourcePlaylist.id;
                    // All four ids must be supplied: 0 is no valid resource id, and getStringArray
                    // throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // An absent extra gives null, and "".equals(null) is false, so needsSave then
                    // follows EXTRA_SAVE_AFTER_EXPANDING and a requested save ends as ERROR_SAVING
                    // for the null name.
                    String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                    boolean needsSave = false;
                    // An empty file name disables the save after expanding.
                    if (!"".equals(saveFile)) {
                        needsSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the request before any resource
                    // is read, reporting the source playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // handled by onStartCommand can reach it mid-expansion.
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The source's description, artwork, author and genre are copied
                                // onto the expander, which receives only the id and name through
                                // its constructor.
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.author = sourcePlaylist.author;
                                expander.genre = sourcePlaylist.genre;
                                PlaylistExpander pe = expander;
                                expandedPlaylist = pe.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expansion cancelled midway
                    // reports CANCELLED_EXPANDING even when build returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _currentPlaylistID);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService and receivers are told, so a
                        // readStatus from either sees it.
                        setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before currentPlaylist
						// switches to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast. The status moves on from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (needsSave) {
                            savePlaylist(expandedPlaylist, saveFile);
                        }
                    }
                    else {
                        // Reached when expand produced no playlist without being cancelled; the
                        // error carries the source id kept above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, _currentPlaylistID);
                    }
                } else {
                    // Without a current playlist nothing can be expanded, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last loaded or expanded. A null playlist or an empty
                // file name ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, saveFileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or at LOADING when
     * PlaylistFile reports a cancel without a failure; the caller checks cancellation before using
     * the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // A new PlaylistFile per load, stored before reading so a CANCEL or onDestroy on the main
        // thread can flag it during the read.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so time spent reading does not count toward
                // the age. Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
                // the age exceeds maxAge and the result is STALE.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed())) {
                    long age = now - playlistFile.timestamp;
                    // a negative age means the stored time lies in the future
                    if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only a fresh, uncancelled, successful read produces a playlist. Every other
                    // path returns null.
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist only on this fresh path, after FRESH
                    // is stored.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty name; otherwise ERROR_SAVING is stored and the
     * error broadcast includes the name when it is non-null. Example: a SAVE with no current
     * playlist stores SAVING, then ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            // Set again because the EXPAND path arrives here with EXPANDED; onDestroy leaves
            // playlistFile alone only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile makes a cancel or onDestroy target this write.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    // SAVED is committed before the broadcast, so a receiver calling readStatus
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Only IOException is caught; the error broadcast names the file that could
                    // not be written.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    // the status is also persisted so other components can query it via readStatus
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_PREFERENCE, newStatus);
    }

    /**
     * A null prefs or editor skips the write, while setStatus has already updated the in-memory
     * status, so the two can differ.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value. It blocks only the worker thread.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 loads the file however old its timestamp is.
        Intent loadIntent = new Intent("com.valvoria.neffex.Audioplayer_1581750157_c6e5636db7.PlaylistManager.action.LOAD", null, context, Audioplayer_1581750157_c6e5636db7_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Cancel is acted on here because this runs on the main thread as soon as the intent arrives.
     * Work queued for onHandleIntent would only see it after the current task ends.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Only CANCEL is acted on here; it flags whatever PlaylistFile and PlaylistExpander
            // the fields hold, and sets cancelled even when no work is running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelReason = CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks for a stop regardless of which start requests
                // are still outstanding.
                stopSelf();
            }
        }
        // Every intent, including cancel, is still passed on and so queued. onHandleIntent does
        // nothing for cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
