/*
 * The constructor fixes which resource ids and which playlist manager class the screen uses.
 * onCreate listens for that manager's playlist broadcasts, binds the cache service and sends the
 * load request. Every later step is driven by answers: broadcasts, the cache binding and the track
 * info callbacks, all arriving on the main thread. The two callback sets write separate fields,
 * but both format them through setTrackInfo into the one text that dialog 2 shows.
 */
package com.valvoria.neffex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen, here the c6e5636db7 player. On open it has its playlist service load the
 * saved playlist, or, when there is none, expand the player's resource arrays into a new playlist and
 * save it; then it lists the playlist's tracks. A tap plays a track through AudioService (a stream
 * playlist track through PlaylistLoader first); a long press opens the track's menu: track info
 * (dialog 3, then dialog 2) and the offline cache of AudioCacheService. Each Audioplayer_<id> screen
 * is this screen with its own ids, playlist service and callback files.
 */
public class AudioplayerActivity extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * Names of the extras in the EXPAND request begin with this prefix.
     */
    static final String EXTRA_PREFIX = "com.valvoria.neffex.PlaylistManager.extra.";
    /** Track types of a remote .m3u / .pls playlist; any other type is a file or stream played as it is. */
    static final String TYPE_M3U = "m3u", TYPE_PLS = "pls";
    /**
     * Item ids of the track popup menu; onTrackMenuItem dispatches on them.
     */
    static final int MENU_TRACK_INFO = 1, MENU_DOWNLOAD = 2, MENU_CANCEL_DOWNLOAD = 3, MENU_DELETE_CACHED_FILE = 4;

    final Class<?> managerClass;
    final String playlistId;
    /**
     * Resource ids of the screen title, the playlist file name string, and the four arrays that
     * expandPlaylist sends to the manager.
     */
    final int titleId, playlistFileId, filesId, titlesId, descriptionsId, trackTypesId;

    ListView trackList;
    /**
     * Starts empty and is replaced by the playlist's own list in showTracks, so a row's position
     * indexes straight into it.
     */
    List<AudioItem> tracks = new ArrayList<>();
    /**
     * Null until the binding connects and again after it drops. Every use checks it, so before
     * binding a tap plays the track's own path and the cache menu items do nothing.
     */
    AudioCacheService cache;
    /** What dialog 2 shows: the track info fields that the callbacks filled, one a line. */
    String trackInfoText;

    // Filled by this screen's callback files (AudioplayerPlaylistLoadListener, AudioplayerTrackInfoCallback,
    // AudioplayerShowTrackInfoRunnable, AudioplayerTrackInfoErrorRunnable) ...
    String lastErrorMessage;
    String postStreamSource, postStreamAlbum, postStreamTitle, postStreamTrack, postStreamComment, postStreamItemTitle;
    boolean postStreamReady;
    // ... and by the other set (TrackResultHandler, TrackInfoLoadedHandler, EmptyTrackInfoTask).
    String errorMessage;
    String infoPath, infoTitle, infoArtist, infoAlbum, infoComment, infoName;
    boolean infoReady;

    /**
     * Registered in onCreate and removed in onDestroy; LocalBroadcastManager delivers to it on the
     * main thread.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the action begins with the manager's prefix;
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both show the current playlist.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED"))
                expandPlaylist();
            else
                showTracks(getCurrentPlaylist());
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unchecked cast: this works only when the service's onBind returns a ServiceBinder.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * The public no-argument constructor, which the system uses to create the activity, fixes this
     * screen's ids.
     */
    public AudioplayerActivity() {
        this(Audioplayer_1581750157_c6e5636db7_PlaylistManager.class, "1581750157_c6e5636db7",
                R.string.Audioplayer_1581750157_c6e5636db7_title, R.string.Audioplayer_1581750157_c6e5636db7_playlist,
                R.array.Audioplayer_1581750157_c6e5636db7_files, R.array.Audioplayer_1581750157_c6e5636db7_titles,
                R.array.Audioplayer_1581750157_c6e5636db7_descriptions, R.array.Audioplayer_1581750157_c6e5636db7_track_types);
    }

    AudioplayerActivity(Class<?> managerClass, String playlistId, int titleId, int playlistFileId,
                        int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        this.managerClass = managerClass;
        this.playlistId = playlistId;
        this.titleId = titleId;
        this.playlistFileId = playlistFileId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    // The playlist service's static helpers; each screen answers with its own service's.
    Intent createLoadIntent(String fileName) {
        // This method and the next three call one manager class's static methods directly, whereas
        // expandPlaylist addresses the managerClass field.
        return Audioplayer_1581750157_c6e5636db7_PlaylistManager.createLoadIntent(this, fileName);
    }

    String getActionPrefix() {
        return Audioplayer_1581750157_c6e5636db7_PlaylistManager.getPackagePrefix();
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750157_c6e5636db7_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750157_c6e5636db7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    // The screen's callback files; each screen hands on its own.
    void loadPlaylist(AudioItem item) {
        // The listener keeps the activity and the item; a result plays the first entry, and an
        // error may fill lastErrorMessage.
        PlaylistLoader.load(item.path, new AudioplayerPlaylistLoadListener(this, item));
    }

    void loadTrackInfo(AudioItem item) {
        TrackInfo.load(this, item.path, new AudioplayerTrackInfoCallback(this, item), new AudioplayerShowTrackInfoRunnable(this, item),
                new AudioplayerTrackInfoErrorRunnable(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        setTitle(titleId);
        trackList = (ListView) findViewById(R.id.tracks);
        trackList.setOnItemClickListener(this);
        trackList.setOnItemLongClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        // The receiver is registered before the load request goes out, so even an immediate answer
        // finds it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding completes later, so cache may still be null when the first tracks show.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The file name comes from this screen's string resource, so each screen loads its own
        // playlist file.
        startService(createLoadIntent(getString(playlistFileId)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist: a new one is made from the player's resource arrays and saved. */
    void expandPlaylist() {
        // A new empty playlist carrying this screen's id and title becomes current before the
        // EXPAND request. The PLAYLIST_EXPANDED answer later shows whatever playlist is current at
        // that point.
        setCurrentPlaylist(new Playlist(playlistId, getString(titleId)));
        // Explicit intent to managerClass under its action prefix. SAVE_AFTER_EXPANDING together
        // with FILENAME lets the next open find a saved playlist.
        startService(new Intent(getActionPrefix() + "action.EXPAND", null, this, managerClass)
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesId)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesId)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsId)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesId)
                .putExtra(EXTRA_PREFIX + "FILENAME", getString(playlistFileId))
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    void showTracks(Playlist playlist) {
        // The adapter's titles are built in the same order as tracks, so a row's position means
        // the same track in both.
        tracks = playlist.tracks;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : tracks)
            titles.add(item.title);
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        play(tracks.get(position));
    }

    /** A cached track plays from its file; a stream playlist track plays what its playlist holds. */
    void play(AudioItem item) {
        // Example: a track of type "pls" goes to PlaylistLoader. A type "mp3" track already in the
        // cache plays its cached file path; otherwise it plays item.path.
        if (TYPE_M3U.equals(item.type) || TYPE_PLS.equals(item.type))
            loadPlaylist(item);
        else
            playPath(cache != null && cache.isCached(item.path) ? cache.getCachedFilePath(item.path) : item.path);
    }

    void playPath(String path) {
        startService(new Intent(this, AudioService.class).setAction(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PATH, path));
    }

    /** The first entry of a stream playlist plays; with none, the message kept for the playlist shows. */
    void playEntries(PlaylistResult result, String message) {
        // Only the first URL plays; later entries are ignored.
        if (!result.urls.isEmpty())
            playPath(result.urls.get(0));
        else
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        // Any clicked view other than the pause button sends STOP; only pause and stop are given
        // this listener.
        startService(new Intent(this, AudioService.class)
                .setAction(view.getId() == R.id.pause ? AudioService.ACTION_PAUSE : AudioService.ACTION_STOP));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is captured now, since the menu callback runs later.
        final AudioItem item = tracks.get(position);
        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();
        menu.add(0, MENU_TRACK_INFO, 0, R.string.audioplayer_track_info);
        menu.add(0, MENU_DOWNLOAD, 0, R.string.audioplayer_download);
        menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.audioplayer_cancel_download);
        menu.add(0, MENU_DELETE_CACHED_FILE, 0, R.string.audioplayer_delete_cached_file);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onTrackMenuItem(menuItem.getItemId(), item);
            }
        });
        popup.show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    boolean onTrackMenuItem(int menuId, AudioItem item) {
        if (menuId == MENU_TRACK_INFO) {
            // Dialog 3 appears before loading starts, so it covers the whole wait.
            showDialog(3);
            loadTrackInfo(item);
            return true;
        }
        // Without a bound cache, the cache items return false and the menu click goes unhandled.
        if (cache == null)
            return false;
        if (menuId == MENU_DOWNLOAD)
            cache.queueDownload(item.path);
        else if (menuId == MENU_CANCEL_DOWNLOAD)
            cache.cancelDownload(item.path);
        else if (menuId == MENU_DELETE_CACHED_FILE)
            cache.deleteCachedFile(item.path);
        // Any other id also returns true while the cache is bound.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog reuses a dialog it has already created, so trackInfoText is read only when
        // dialog 2 is built; that is why resetTrackInfoDialog removes it.
        if (id == 2)
            return new AlertDialog.Builder(this).setTitle(R.string.audioplayer_track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.audioplayer_reading_track_info));
            return progress;
        }
        // Other ids go to the base class.
        return super.onCreateDialog(id);
    }

    /** The callbacks' first step: the last track's info is dropped. */
    void clearTrackInfo() {
        trackInfoText = null;
    }

    /** The callbacks' fill step: the fields they filled become dialog 2's text, empty ones left out. */
    void setTrackInfo(String... fields) {
        // Example: the fields "Song", null, "" and "Album" give "Song\nAlbum"; a newline goes only
        // between non-empty fields.
        StringBuilder text = new StringBuilder();
        for (String field : fields)
            if (!TextUtils.isEmpty(field))
                text.append(text.length() > 0 ? "\n" : "").append(field);
        trackInfoText = text.toString();
    }

    /** The callbacks' dialog step: the shown dialog 2 is dropped, so showDialog(2) builds it anew. */
    void resetTrackInfoDialog() {
        removeDialog(2);
    }

    // Called by AudioplayerPlaylistLoadListener, AudioplayerTrackInfoCallback and AudioplayerShowTrackInfoRunnable.
    static void handlePlaylistLoad(AudioplayerActivity activity, AudioItem item, PlaylistResult result) {
        // This and handleTrackResult differ only in which error field supplies the message shown
        // when there are no entries.
        activity.playEntries(result, activity.lastErrorMessage);
    }

    static void clearTrackState(AudioplayerActivity activity) {
        activity.clearTrackInfo();
    }

    static void applyTrackInfo(AudioplayerActivity activity) {
        // The argument order sets dialog 2's lines: item title, stream title, album, track,
        // comment, source.
        activity.setTrackInfo(activity.postStreamItemTitle, activity.postStreamTitle, activity.postStreamAlbum,
                activity.postStreamTrack, activity.postStreamComment, activity.postStreamSource);
    }

    // Called by TrackResultHandler, TrackInfoLoadedHandler and EmptyTrackInfoTask; clearTrackState and
    // resetInfoDialog serve both sets.
    static void handleTrackResult(AudioplayerActivity activity, AudioItem item, PlaylistResult result) {
        activity.playEntries(result, activity.errorMessage);
    }

    static void updateTrackInfo(AudioplayerActivity activity) {
        // The same for the other set: name, title, artist, album, comment, path.
        activity.setTrackInfo(activity.infoName, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoComment, activity.infoPath);
    }

    static void resetInfoDialog(AudioplayerActivity activity) {
        activity.resetTrackInfoDialog();
    }
}
