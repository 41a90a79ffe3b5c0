/*
 * Player activity that forwards playlist access to its manager under that manager's own method
 * names and starts loads with callbacks bound to itself and the item. Two static helpers sit
 * between those callbacks and the base class: handlePlaylistResult plays a loaded result with
 * statusMessage, and applyTrackInfo pushes the info fields into setTrackInfo. The callbacks write
 * statusMessage, the info fields and trackInfoShown, then call these helpers.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 4: the player screen with its own tracks, playlist service
 * (Audioplayer_1581750156_461422204f_PlaylistManager) and callback files
 * (Audioplayer_1581750156_461422204f_PlaylistLoadListener, _TrackInfoCallback, _ShowTrackInfoRunnable,
 * _TrackInfoErrorRunnable), which fill and call the members below.
 */
public class Audioplayer_1581750156_461422204f extends AudioplayerActivity {
    /**
     * Written by the playlist load listener only for codes -3 and -1 and read when a result is
     * played; it keeps its last value across loads.
     */
    String statusMessage;
    /**
     * Genre slot for setTrackInfo; the other info fields are inherited from the base class.
     */
    String infoGenre;
    /**
     * Raised by both the track info callback and the fallback runnable, after applyTrackInfo.
     */
    boolean trackInfoShown;

    public Audioplayer_1581750156_461422204f() {
        super(Audioplayer_1581750156_461422204f_PlaylistManager.class, "1581750156_461422204f",
                R.string.Audioplayer_1581750156_461422204f_title,
                R.string.Audioplayer_1581750156_461422204f_playlist,
                R.array.Audioplayer_1581750156_461422204f_files,
                R.array.Audioplayer_1581750156_461422204f_titles,
                R.array.Audioplayer_1581750156_461422204f_descriptions,
                R.array.Audioplayer_1581750156_461422204f_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1581750156_461422204f_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581750156_461422204f_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750156_461422204f_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750156_461422204f_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void loadPlaylist(AudioItem item) {
        PlaylistLoader.load(item.path, new Audioplayer_1581750156_461422204f_PlaylistLoadListener(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        TrackInfo.load(this, item.path, new Audioplayer_1581750156_461422204f_TrackInfoCallback(this, item),
                new Audioplayer_1581750156_461422204f_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1581750156_461422204f_TrackInfoErrorRunnable(this));
    }

    static void handlePlaylistResult(Audioplayer_1581750156_461422204f activity, AudioItem item,
            PlaylistResult result) {
        // Static, so the listener can call it with the activity it holds; playEntries receives
        // statusMessage as it is at this moment.
        activity.playEntries(result, activity.statusMessage);
    }

    static void applyTrackInfo(Audioplayer_1581750156_461422204f activity) {
        // The sixth argument is infoPath, so this player puts the item's path where other players
        // pass a description.
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoPath);
    }
}
