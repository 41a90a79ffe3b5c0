/*
 * Player activity whose track info uses the base class's info fields plus its own infoGenre and
 * infoDescription. Playlist access forwards to its own manager, and each load builds fresh
 * callback objects carrying this activity and the requested item. The static handlePlaylistResult
 * and applyTrackInfo are the entry points those callbacks use; they turn the stored error message
 * and the info fields into base-class calls.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 6: the player screen with its own tracks, playlist service
 * (Audioplayer_1581750156_cb6249e2fa_PlaylistManager) and callback files
 * (Audioplayer_1581750156_cb6249e2fa_PlaylistLoadListener, _TrackInfoCallback, _ShowTrackInfoRunnable,
 * _TrackInfoErrorRunnable), which fill and call the members below.
 */
public class Audioplayer_1581750156_cb6249e2fa extends AudioplayerActivity {
    /**
     * infoDescription is set from item.description by both the callback and the fallback runnable,
     * so it always holds the item's own text, never looked-up info.
     */
    String infoGenre, infoDescription;
    /**
     * Raised after applyTrackInfo on both paths that show dialog 2.
     */
    boolean trackInfoShown;

    public Audioplayer_1581750156_cb6249e2fa() {
        super(Audioplayer_1581750156_cb6249e2fa_PlaylistManager.class, "1581750156_cb6249e2fa",
                R.string.Audioplayer_1581750156_cb6249e2fa_title,
                R.string.Audioplayer_1581750156_cb6249e2fa_playlist,
                R.array.Audioplayer_1581750156_cb6249e2fa_files,
                R.array.Audioplayer_1581750156_cb6249e2fa_titles,
                R.array.Audioplayer_1581750156_cb6249e2fa_descriptions,
                R.array.Audioplayer_1581750156_cb6249e2fa_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1581750156_cb6249e2fa_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581750156_cb6249e2fa_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750156_cb6249e2fa_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750156_cb6249e2fa_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void loadPlaylist(AudioItem item) {
        PlaylistLoader.load(item.path, new Audioplayer_1581750156_cb6249e2fa_PlaylistLoadListener(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        TrackInfo.load(this, item.path, new Audioplayer_1581750156_cb6249e2fa_TrackInfoCallback(this, item),
                new Audioplayer_1581750156_cb6249e2fa_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1581750156_cb6249e2fa_TrackInfoErrorRunnable(this));
    }

    static void handlePlaylistResult(Audioplayer_1581750156_cb6249e2fa activity, AudioItem item, PlaylistResult result) {
        // The item argument is not forwarded; playback takes the result and the last stored error
        // message.
        activity.playEntries(result, activity.lastErrorMessage);
    }

    static void applyTrackInfo(Audioplayer_1581750156_cb6249e2fa activity) {
        // The fields are read at call time, so callers must assign all six first.
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoDescription);
    }
}
