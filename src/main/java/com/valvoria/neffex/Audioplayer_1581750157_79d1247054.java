/*
 * Connects AudioplayerActivity to this screen's resources and to the static playlist of
 * Audioplayer_1581750157_79d1247054_PlaylistManager, whose buildLoadIntent, getActionPrefix,
 * getCurrentPlaylist and setCurrentPlaylist back the four overrides. Playlist loads and track info
 * lookups hand their outcome to listener objects bound to this activity and one item; those
 * objects write the package-private fields and call the static handlePlaylistResult and
 * applyTrackInfo.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 9: the player screen with its own tracks, playlist service
 * (Audioplayer_1581750157_79d1247054_PlaylistManager) and callback files
 * (Audioplayer_1581750157_79d1247054_PlaylistLoadListener, _TrackInfoCallback, _ShowTrackInfoRunnable,
 * _TrackInfoErrorRunnable), which fill and call the members below.
 */
public class Audioplayer_1581750157_79d1247054 extends AudioplayerActivity {
    /**
     * Filled together with the inherited title, artist, album and comment fields before
     * applyTrackInfo reads them; location takes the item's path, not lookup data.
     */
    String infoGenre, infoLocation;
    /**
     * Set by the callback and the fallback runnable before dialog 2 is shown; the error runnable
     * leaves it as it was.
     */
    boolean showingTrackInfo;

    public Audioplayer_1581750157_79d1247054() {
        super(Audioplayer_1581750157_79d1247054_PlaylistManager.class, "1581750157_79d1247054",
                R.string.Audioplayer_1581750157_79d1247054_title,
                R.string.Audioplayer_1581750157_79d1247054_playlist,
                R.array.Audioplayer_1581750157_79d1247054_files,
                R.array.Audioplayer_1581750157_79d1247054_titles,
                R.array.Audioplayer_1581750157_79d1247054_descriptions,
                R.array.Audioplayer_1581750157_79d1247054_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1581750157_79d1247054_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581750157_79d1247054_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750157_79d1247054_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750157_79d1247054_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void loadPlaylist(AudioItem item) {
        PlaylistLoader.load(item.path, new Audioplayer_1581750157_79d1247054_PlaylistLoadListener(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        // The same item is bound to both success handlers, so whichever runs fills the dialog for
        // the item this lookup was started for.
        TrackInfo.load(this, item.path, new Audioplayer_1581750157_79d1247054_TrackInfoCallback(this, item),
                new Audioplayer_1581750157_79d1247054_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1581750157_79d1247054_TrackInfoErrorRunnable(this));
    }

    static void handlePlaylistResult(Audioplayer_1581750157_79d1247054 activity, AudioItem item, PlaylistResult result) {
        activity.playEntries(result, activity.lastErrorMessage);
    }

    static void applyTrackInfo(Audioplayer_1581750157_79d1247054 activity) {
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoLocation);
    }
}
