/*
 * Player activity with its own error message and track info fields, which its playlist listener
 * and track info runnable fill before calling the two static helpers here. handlePlaylistResult
 * plays a result with playlistErrorMessage, and applyTrackInfo pushes the six trackInfo fields to
 * setTrackInfo in a fixed order. Playlist access goes through its own manager, and each load
 * creates new callbacks bound to this activity and the item.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 7: the player screen with its own tracks, playlist service
 * (Audioplayer_1581750157_02ecb4512e_PlaylistManager) and callback files
 * (Audioplayer_1581750157_02ecb4512e_PlaylistLoadListener, _TrackInfoCallback, _ShowTrackInfoRunnable,
 * _TrackInfoErrorRunnable), which fill and call the members below.
 */
public class Audioplayer_1581750157_02ecb4512e extends AudioplayerActivity {
    /**
     * Written by the playlist listener only for codes -3 and -1 and read by handlePlaylistResult;
     * a later success does not clear it.
     */
    String playlistErrorMessage;
    /**
     * The fourth setTrackInfo slot holds trackInfoYear here, where other players pass a genre; the
     * fallback runnable leaves it empty.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription;
    /**
     * Set true by the fallback runnable once the fields are applied.
     */
    boolean trackInfoReady;

    public Audioplayer_1581750157_02ecb4512e() {
        super(Audioplayer_1581750157_02ecb4512e_PlaylistManager.class, "1581750157_02ecb4512e",
                R.string.Audioplayer_1581750157_02ecb4512e_title,
                R.string.Audioplayer_1581750157_02ecb4512e_playlist,
                R.array.Audioplayer_1581750157_02ecb4512e_files,
                R.array.Audioplayer_1581750157_02ecb4512e_titles,
                R.array.Audioplayer_1581750157_02ecb4512e_descriptions,
                R.array.Audioplayer_1581750157_02ecb4512e_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1581750157_02ecb4512e_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581750157_02ecb4512e_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750157_02ecb4512e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750157_02ecb4512e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void loadPlaylist(AudioItem item) {
        PlaylistLoader.load(item.path, new Audioplayer_1581750157_02ecb4512e_PlaylistLoadListener(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        TrackInfo.load(this, item.path, new Audioplayer_1581750157_02ecb4512e_TrackInfoCallback(this, item),
                new Audioplayer_1581750157_02ecb4512e_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1581750157_02ecb4512e_TrackInfoErrorRunnable(this));
    }

    static void handlePlaylistResult(Audioplayer_1581750157_02ecb4512e activity, AudioItem item, PlaylistResult result) {
        // The item is not used here; playEntries sees the current playlistErrorMessage.
        activity.playEntries(result, activity.playlistErrorMessage);
    }

    static void applyTrackInfo(Audioplayer_1581750157_02ecb4512e activity) {
        // Values are read when this is called, so a caller must assign them first, as the fallback
        // runnable does.
        activity.setTrackInfo(activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                activity.trackInfoYear, activity.trackInfoComment, activity.trackInfoDescription);
    }
}
