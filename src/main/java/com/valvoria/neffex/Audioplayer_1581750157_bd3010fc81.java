/*
 * Connects AudioplayerActivity to this screen's resources and to the static playlist of
 * Audioplayer_1581750157_bd3010fc81_PlaylistManager through the four forwarding overrides. Unlike
 * the static helpers of the sibling screens, the listener classes call instance methods here:
 * populatePlaylistTableUsingPlaylistResult for playlist results, and cancelGetTrackInfo,
 * populateTrackInfoIntent and cancelOnScreenOrientationChange while building dialog 2. Each of
 * those is a one-line forward to an inherited method: playEntries, clearTrackInfo, setTrackInfo
 * and resetTrackInfoDialog respectively.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 10: the player screen with its own tracks, playlist service
 * (Audioplayer_1581750157_bd3010fc81_PlaylistManager) and callback files
 * (Audioplayer_1581750157_bd3010fc81_PlaylistLoadListener, _TrackInfoCallback, _ShowTrackInfoRunnable,
 * _TrackInfoErrorRunnable), which fill and call the members below.
 */
public class Audioplayer_1581750157_bd3010fc81 extends AudioplayerActivity {
    /**
     * Written by the playlist listener's onError for ids -3 and -1 and handed to playEntries when
     * a result arrives; otherwise it keeps its earlier value.
     */
    String pendingPlaylistUrl;
    /**
     * Read by populateTrackInfoIntent in the order title, artist, album, description, comment,
     * url; title and url come from the item's title and path.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoDescription, trackInfoComment, trackInfoUrl;
    /**
     * Set by both success handlers before dialog 2 is shown; the error runnable leaves it
     * unchanged.
     */
    boolean showingTrackInfo;

    public Audioplayer_1581750157_bd3010fc81() {
        super(Audioplayer_1581750157_bd3010fc81_PlaylistManager.class, "1581750157_bd3010fc81",
                R.string.Audioplayer_1581750157_bd3010fc81_title,
                R.string.Audioplayer_1581750157_bd3010fc81_playlist,
                R.array.Audioplayer_1581750157_bd3010fc81_files,
                R.array.Audioplayer_1581750157_bd3010fc81_titles,
                R.array.Audioplayer_1581750157_bd3010fc81_descriptions,
                R.array.Audioplayer_1581750157_bd3010fc81_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1581750157_bd3010fc81_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581750157_bd3010fc81_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750157_bd3010fc81_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750157_bd3010fc81_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void loadPlaylist(AudioItem item) {
        PlaylistLoader.load(item.path, new Audioplayer_1581750157_bd3010fc81_PlaylistLoadListener(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        TrackInfo.load(this, item.path, new Audioplayer_1581750157_bd3010fc81_TrackInfoCallback(this, item),
                new Audioplayer_1581750157_bd3010fc81_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1581750157_bd3010fc81_TrackInfoErrorRunnable(this));
    }

    void populatePlaylistTableUsingPlaylistResult(AudioItem item, PlaylistResult result) {
        playEntries(result, pendingPlaylistUrl);
    }

    void cancelGetTrackInfo() {
        clearTrackInfo();
    }

    void populateTrackInfoIntent() {
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoDescription, trackInfoComment,
                trackInfoUrl);
    }

    void cancelOnScreenOrientationChange() {
        resetTrackInfoDialog();
    }
}
