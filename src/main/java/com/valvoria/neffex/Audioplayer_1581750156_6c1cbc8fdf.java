/*
 * Player activity that keeps its track details in its own fields and exposes four static helpers
 * for its callbacks: handlePlaylistResult, resetTrackInfo, applyTrackInfo and refreshTrackView.
 * Each helper forwards to a base-class method (playEntries, clearTrackInfo, setTrackInfo,
 * resetTrackInfoDialog) using this activity's state. Playlist access goes to its own manager, and
 * each load builds new callbacks tied to the requested item.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 5: the player screen with its own tracks, playlist service
 * (Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager) and callback files
 * (Audioplayer_1581750156_6c1cbc8fdf_PlaylistLoadListener, _TrackInfoCallback, _ShowTrackInfoRunnable,
 * _TrackInfoErrorRunnable), which fill and call the members below.
 */
public class Audioplayer_1581750156_6c1cbc8fdf extends AudioplayerActivity {
    /**
     * Filled by the track info callback and the fallback runnable. itemId takes the first
     * setTrackInfo slot, where other players pass a title.
     */
    String itemId, itemPath, trackArtist, trackAlbum, trackGenre, trackComment;
    /**
     * Set true by both success paths; the error runnable leaves it as it was.
     */
    boolean trackInfoLoaded;

    public Audioplayer_1581750156_6c1cbc8fdf() {
        super(Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager.class, "1581750156_6c1cbc8fdf",
                R.string.Audioplayer_1581750156_6c1cbc8fdf_title,
                R.string.Audioplayer_1581750156_6c1cbc8fdf_playlist,
                R.array.Audioplayer_1581750156_6c1cbc8fdf_files,
                R.array.Audioplayer_1581750156_6c1cbc8fdf_titles,
                R.array.Audioplayer_1581750156_6c1cbc8fdf_descriptions,
                R.array.Audioplayer_1581750156_6c1cbc8fdf_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void loadPlaylist(AudioItem item) {
        PlaylistLoader.load(item.path, new Audioplayer_1581750156_6c1cbc8fdf_PlaylistLoadListener(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        TrackInfo.load(this, item.path, new Audioplayer_1581750156_6c1cbc8fdf_TrackInfoCallback(this, item),
                new Audioplayer_1581750156_6c1cbc8fdf_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1581750156_6c1cbc8fdf_TrackInfoErrorRunnable(this));
    }

    static void handlePlaylistResult(Audioplayer_1581750156_6c1cbc8fdf activity, AudioItem item,
            PlaylistResult result) {
        // lastErrorMessage is inherited and is written by this player's load listener for codes -3
        // and -1; it is passed on as it stands.
        activity.playEntries(result, activity.lastErrorMessage);
    }

    static void resetTrackInfo(Audioplayer_1581750156_6c1cbc8fdf activity) {
        // Static bridge to clearTrackInfo, so callbacks that hold the activity can reach it.
        activity.clearTrackInfo();
    }

    static void applyTrackInfo(Audioplayer_1581750156_6c1cbc8fdf activity) {
        // The order matters: itemId, artist, album, genre and comment, then itemPath as the sixth
        // value.
        activity.setTrackInfo(activity.itemId, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackComment, activity.itemPath);
    }

    static void refreshTrackView(Audioplayer_1581750156_6c1cbc8fdf activity) {
        // Only calls resetTrackInfoDialog; each callback decides whether this comes before or
        // after the fields are filled.
        activity.resetTrackInfoDialog();
    }
}
