/*
 * Player activity whose constructor passes its playlist manager class, an id string and its title,
 * playlist and track resource ids to AudioplayerActivity. Each override forwards unchanged to a
 * static method of its own PlaylistManager, so the current playlist is read and written through
 * static calls rather than kept in this activity.
 */
package com.valvoria.neffex;

import android.content.Intent;

/**
 * Audio player 2: the player screen with its own tracks and playlist service
 * (Audioplayer_1581750155_27b2430230_PlaylistManager).
 */
public class Audioplayer_1581750155_27b2430230 extends AudioplayerActivity {
    public Audioplayer_1581750155_27b2430230() {
        // The id string passed here matches the suffix of the class name; keep the two in step
        // when this class is copied for another player.
        super(Audioplayer_1581750155_27b2430230_PlaylistManager.class, "1581750155_27b2430230",
                R.string.Audioplayer_1581750155_27b2430230_title,
                R.string.Audioplayer_1581750155_27b2430230_playlist,
                R.array.Audioplayer_1581750155_27b2430230_files,
                R.array.Audioplayer_1581750155_27b2430230_titles,
                R.array.Audioplayer_1581750155_27b2430230_descriptions,
                R.array.Audioplayer_1581750155_27b2430230_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        // The manager builds the intent with this activity as the Context.
        return Audioplayer_1581750155_27b2430230_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581750155_27b2430230_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581750155_27b2430230_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581750155_27b2430230_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
