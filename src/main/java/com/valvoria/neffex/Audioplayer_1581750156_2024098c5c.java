/*
 * Player activity that forwards playlist access to its own manager and starts playlist and track
 * info loads keyed by the item's path. Each load builds fresh callback objects that hold this
 * activity and the item, so one load never reuses another load's callbacks.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 3: the player screen with its own tracks, playlist service
 * (Audioplayer_1581750156_2024098c5c_PlaylistManager) and callback files
 * (Audioplayer_1581750156_2024098c5c_PlaylistLoadListener, _TrackInfoCallback, _ShowTrackInfoRunnable,
 * _TrackInfoErrorRunnable), which fill and call the members below.
 */
public class Audioplayer_1581750156_2024098c5c extends AudioplayerActivity {
    /**
     * Passed in this order to setTrackInfo by updateTrackInfoDialog, with the description slot
     * last.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription;
    boolean trackInfoShown;

    public Audioplayer_1581750156_2024098c5c() {
        super(Audioplayer_1581750156_2024098c5c_PlaylistManager.class, "1581750156_2024098c5c",
                R.string.Audioplayer_1581750156_2024098c5c_title,
                R.string.Audioplayer_1581750156_2024098c5c_playlist,
                R.array.Audioplayer_1581750156_2024098c5c_files,
                R.array.Audioplayer_1581750156_2024098c5c_titles,
                R.array.Audioplayer_1581750156_2024098c5c_descriptions,
                R.array.Audioplayer_1581750156_2024098c5c_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1581750156_2024098c5c_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581750156_2024098c5c_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750156_2024098c5c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750156_2024098c5c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void loadPlaylist(AudioItem item) {
        // PlaylistLoader receives only the path; the item travels inside the listener so the
        // result can be matched back to it.
        PlaylistLoader.load(item.path, new Audioplayer_1581750156_2024098c5c_PlaylistLoadListener(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        // TrackInfo.load receives three outcomes at once: a callback for a lookup result, a
        // runnable that shows the item without info, and a runnable for failure. Which one runs is
        // decided inside TrackInfo.load.
        TrackInfo.load(this, item.path, new Audioplayer_1581750156_2024098c5c_TrackInfoCallback(this, item),
                new Audioplayer_1581750156_2024098c5c_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1581750156_2024098c5c_TrackInfoErrorRunnable(this));
    }

    void handlePlaylistResult(AudioItem item, PlaylistResult result) {
        // Playback takes the result together with errorMessage as it stands when the result
        // arrives.
        playEntries(result, errorMessage);
    }

    void clearTrackInfoRequest() {
        // Delegates to clearTrackInfo without changing any field here.
        clearTrackInfo();
    }

    void updateTrackInfoDialog() {
        // The six fields are read at call time, so they must be filled before this runs; a field
        // never assigned is passed as null.
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment,
                trackInfoDescription);
    }

    void stopProgressUpdates() {
        // Calls resetTrackInfoDialog and nothing else.
        resetTrackInfoDialog();
    }
}
