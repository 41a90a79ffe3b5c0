/*
 * Connects AudioplayerActivity to this screen's resources and, unlike the screens with their own
 * manager classes, to the shared AudioplayerPlaylistManager for load intents, the action prefix
 * and the current playlist. Playlist results arrive through the static handlePlaylistResult, while
 * the track info handlers call the instance methods finishTrackInfoRequest, applyTrackInfo and
 * prepareTrackInfoDialog, each a one-line forward to clearTrackInfo, setTrackInfo and
 * resetTrackInfoDialog. The handlers write the package-private fields directly.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 11: the player screen with its own tracks, playlist service
 * (AudioplayerPlaylistManager) and callback files
 * (Audioplayer_1581750157_c1eddba94a_PlaylistLoadListener, _TrackInfoCallback, _ShowTrackInfoRunnable,
 * _TrackInfoErrorRunnable), which fill and call the members below.
 */
public class Audioplayer_1581750157_c1eddba94a extends AudioplayerActivity {
    /**
     * Stored by the playlist listener for error codes -3 and -1 only, then handed to playEntries
     * with a result.
     */
    String playlistErrorMessage;
    /**
     * Read by applyTrackInfo in declaration order; the handlers take title and description from
     * the item and always empty the comment.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription;
    /**
     * Set by both success handlers after applyTrackInfo; the error runnable leaves it unchanged.
     */
    boolean trackInfoReady;

    public Audioplayer_1581750157_c1eddba94a() {
        super(AudioplayerPlaylistManager.class, "1581750157_c1eddba94a",
                R.string.Audioplayer_1581750157_c1eddba94a_title,
                R.string.Audioplayer_1581750157_c1eddba94a_playlist,
                R.array.Audioplayer_1581750157_c1eddba94a_files,
                R.array.Audioplayer_1581750157_c1eddba94a_titles,
                R.array.Audioplayer_1581750157_c1eddba94a_descriptions,
                R.array.Audioplayer_1581750157_c1eddba94a_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return AudioplayerPlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void loadPlaylist(AudioItem item) {
        PlaylistLoader.load(item.path, new Audioplayer_1581750157_c1eddba94a_PlaylistLoadListener(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        TrackInfo.load(this, item.path, new Audioplayer_1581750157_c1eddba94a_TrackInfoCallback(this, item),
                new Audioplayer_1581750157_c1eddba94a_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1581750157_c1eddba94a_TrackInfoErrorRunnable(this));
    }

    static void handlePlaylistResult(Audioplayer_1581750157_c1eddba94a activity, AudioItem item,
            PlaylistResult result) {
        activity.playEntries(result, activity.playlistErrorMessage);
    }

    void finishTrackInfoRequest() {
        clearTrackInfo();
    }

    void applyTrackInfo() {
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment,
                trackInfoDescription);
    }

    void prepareTrackInfoDialog() {
        resetTrackInfoDialog();
    }
}
