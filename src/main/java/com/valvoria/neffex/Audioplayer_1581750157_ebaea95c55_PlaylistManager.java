/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through the static readStatus
 * and is* helpers. The playlist that was last loaded or expanded sits in a static field: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it. CANCEL is handled in onStartCommand on the main
 * thread, where it flags the file or expander that is already running.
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

public class Audioplayer_1581750157_ebaea95c55_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is what getCurrentPlaylist returns; it is
     * set only after a load or expand succeeds, and before the matching broadcast goes out.
     */
    private static Playlist currentPlaylist;
    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any saved file is accepted; an
     * intent without this extra gets one day (86400000 ms) instead.
     */
    static Intent createLoadIntent(Context context, String f) {
        Intent intent = new Intent("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.action.LOAD", null, context, Audioplayer_1581750157_ebaea95c55_PlaylistManager.class);
        intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", f);
        intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1581750157_ebaea95c55_PlaylistManager() {
        super("Audioplayer_1581750157_ebaea95c55_PlaylistManager");
    }

    /**
     * Returns null unless the file loads without failing or being cancelled and passes the age
     * check. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, but a plain cancellation
     * leaves the status as it was and is left for the caller to detect.
     */
    private Playlist loadPlaylist(String filename, long lastModifiedInterval) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the file's age is measured against the
                // moment the load began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Verify last modified date
                    long interval = now - playlistFile.timestamp;
                    // && binds tighter than ||, so this reads as: no limit, or a timestamp not in
                    // the future and within the limit. For example, with a limit of 86400000 and a
                    // file written 7200000 ms before the load, the interval is 7200000, so the
                    // playlist is FRESH.
                    if (lastModifiedInterval <= 0L || interval >= 0L && interval <= lastModifiedInterval) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Returns UNKNOWN when nothing has been stored yet; a stored string must be a PlaylistStatus
     * constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750157_ebaea95c55_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
     * without touching storage; otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so a caller of readStatus sees the new value once this
     * returns; broadcastError reads the field, so this must run before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefName, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the current status field, which is why every caller sets the error
     * status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read only the stored status, so they work without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand may be followed by a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still in progress is flagged as cancelled, but a running save is left alone so
        // the file can be written out.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String playlistId,
                    filename;
            if ("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                long lastModifiedInterval = intent.getLongExtra("com.valvoria.neffex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, lastModifiedInterval);
                    // Cancellation from any of the three sources takes priority over a playlist
                    // that loaded anyway.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast the Playlist loaded event
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Returning here keeps the PLAYLIST_NOT_LOADED broadcast below from
                            // also being sent.
                            return;
                        }
                        // Broadcast the Playlist not loaded event
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.valvoria.neffex.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works on the playlist that is current when the intent is handled.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four resource IDs must name string-array resources; 0 is used when an
                    // extra is missing.
                    int filesResId = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.valvoria.neffex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME");
                    // Only an empty filename suppresses the save. A null filename still enables it
                    // when the flag is true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.valvoria.neffex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before this intent ran stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's lists, and
                                // expand() then receives the resource arrays; build() produces a
                                // new playlist rather than changing the current one.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled while expanding wins over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                // Broadcast the Playlist expanded event
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before PLAYLIST_EXPANDED
                                // is sent, and before the optional save, which reads the playlist
                                // passed to it.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.valvoria.neffex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The status moves on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist ID.
                    playlistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.valvoria.neffex.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this intent runs, which may be null if
                // nothing has loaded yet.
                savePlaylist(currentPlaylist, filename);
            } else {
                if ("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.action.CANCEL".equals(action)) {
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valvoria.neffex.Audioplayer_1581750157_ebaea95c55.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still queued to onHandleIntent as well, where it matches no work branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
