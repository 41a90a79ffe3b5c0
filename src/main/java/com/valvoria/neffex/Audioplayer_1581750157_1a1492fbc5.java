/*
 * Ties the shared AudioplayerActivity logic to this screen's resources and to the static playlist
 * kept by Audioplayer_1581750157_1a1492fbc5_PlaylistManager. The overrides only forward: intents,
 * the action prefix and the current playlist all go through the manager's static methods. Playlist
 * and track info lookups hand their outcome to listener objects that write this activity's fields
 * and call its static helpers, so the fields below stay package-private.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 8: the player screen with its own tracks, playlist service
 * (Audioplayer_1581750157_1a1492fbc5_PlaylistManager) and callback files
 * (Audioplayer_1581750157_1a1492fbc5_PlaylistLoadListener, _TrackInfoCallback, _ShowTrackInfoRunnable,
 * _TrackInfoErrorRunnable), which fill and call the members below.
 */
public class Audioplayer_1581750157_1a1492fbc5 extends AudioplayerActivity {
    /**
     * Filled by the track info handlers before applyTrackInfo reads them; length, start offset and
     * duration become empty strings when no lookup data is used.
     */
    String infoLength, infoStartOffset, infoDuration, infoDescription;
    boolean trackInfoLoaded;

    public Audioplayer_1581750157_1a1492fbc5() {
        super(Audioplayer_1581750157_1a1492fbc5_PlaylistManager.class, "1581750157_1a1492fbc5",
                R.string.Audioplayer_1581750157_1a1492fbc5_title,
                R.string.Audioplayer_1581750157_1a1492fbc5_playlist,
                R.array.Audioplayer_1581750157_1a1492fbc5_files,
                R.array.Audioplayer_1581750157_1a1492fbc5_titles,
                R.array.Audioplayer_1581750157_1a1492fbc5_descriptions,
                R.array.Audioplayer_1581750157_1a1492fbc5_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1581750157_1a1492fbc5_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581750157_1a1492fbc5_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750157_1a1492fbc5_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750157_1a1492fbc5_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    void loadPlaylist(AudioItem item) {
        // Each load gets a new listener bound to this item, so its result comes back with the item
        // that requested it.
        PlaylistLoader.load(item.path, new Audioplayer_1581750157_1a1492fbc5_PlaylistLoadListener(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        TrackInfo.load(this, item.path, new Audioplayer_1581750157_1a1492fbc5_TrackInfoCallback(this, item),
                new Audioplayer_1581750157_1a1492fbc5_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1581750157_1a1492fbc5_TrackInfoErrorRunnable(this));
    }

    static void handlePlaylistResult(Audioplayer_1581750157_1a1492fbc5 activity, AudioItem item, PlaylistResult result) {
        // lastErrorMessage is whatever the listener last stored for error code -3 or -1.
        activity.playEntries(result, activity.lastErrorMessage);
    }

    static void applyTrackInfo(Audioplayer_1581750157_1a1492fbc5 activity) {
        // Argument order is title, length, start offset, duration, album, description.
        activity.setTrackInfo(activity.infoTitle, activity.infoLength, activity.infoStartOffset, activity.infoDuration,
                activity.infoAlbum, activity.infoDescription);
    }
}
