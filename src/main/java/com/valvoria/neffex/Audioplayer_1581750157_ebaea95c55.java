/*
 * A player screen that fixes its identity and content in the constructor and sends all playlist
 * work to Audioplayer_1581750157_ebaea95c55_PlaylistManager. The overrides below only forward to
 * that class's static methods, so the current playlist is read and written there and never held on
 * the activity instance.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 12: the player screen with its own tracks and playlist service
 * (Audioplayer_1581750157_ebaea95c55_PlaylistManager).
 */
public class Audioplayer_1581750157_ebaea95c55 extends AudioplayerActivity {
    public Audioplayer_1581750157_ebaea95c55() {
        // The manager class passed here must be the same class the overrides below call, so both
        // paths reach one playlist store.
        super(Audioplayer_1581750157_ebaea95c55_PlaylistManager.class, "1581750157_ebaea95c55",
                R.string.Audioplayer_1581750157_ebaea95c55_title,
                R.string.Audioplayer_1581750157_ebaea95c55_playlist,
                R.array.Audioplayer_1581750157_ebaea95c55_files,
                R.array.Audioplayer_1581750157_ebaea95c55_titles,
                R.array.Audioplayer_1581750157_ebaea95c55_descriptions,
                R.array.Audioplayer_1581750157_ebaea95c55_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1581750157_ebaea95c55_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581750157_ebaea95c55_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750157_ebaea95c55_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750157_ebaea95c55_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
