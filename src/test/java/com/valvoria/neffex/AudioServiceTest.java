/*
 * Drives AudioService directly under Robolectric. The first test registers a one-track playlist
 * through the static onPlaylistLoaded and gives the shadow player media info for that track. It
 * then sends PLAY, PAUSE and STOP and checks the shadow player's state after each one. The second
 * test plays a bare asset name, using a media-info provider that answers for any data source.
 */
package com.valvoria.neffex;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own created service.
     */
    private final AudioService service = Robolectric.buildService(AudioService.class).create().get();

    private void send(String action, String path) {
        // Calls onStartCommand itself rather than starting the service, with flags 0 and start id
        // 1. It then idles the main looper so that work the service posted, such as preparing and
        // starting the player, has run before the asserts.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_PATH, path), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsATrackOfItsPlaylistThenPausesAndStopsIt() {
        Playlist playlist = new Playlist("cached", "Cached");
        AudioItem track = new AudioItem();
        track.path = "/data/data/com.valvoria.neffex/cache/track.mp3";
        playlist.tracks.add(track);
        AudioService.onPlaylistLoaded(playlist);
        // The shadow player can only prepare a data source that has media info registered: here
        // 1000 ms long with no preparation delay, so one idle reaches STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.path), new MediaInfo(1000, 0));

        send(AudioService.ACTION_PLAY, playlist.tracks.get(0).path);
        // Kept in a local because STOP clears the field, and its shadow must still be read
        // afterwards.
        MediaPlayer player = service.player;
        assertEquals(DataSource.toDataSource(track.path), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());

        send(AudioService.ACTION_PAUSE, null);
        assertEquals(State.PAUSED, shadowOf(player).getState());

        send(AudioService.ACTION_STOP, null);
        assertEquals(State.END, shadowOf(player).getState());
        assertNull(service.player);
    }

    /** A name that is neither a URL nor an absolute path is a file bundled in the assets. */
    @Test
    public void playsABundledAssetFile() {
        // Because the provider answers for every source, the test need not know the exact data
        // source the service builds for an asset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        send(AudioService.ACTION_PLAY, "placeholder.wav");
        assertEquals(State.STARTED, shadowOf(service.player).getState());
    }
}
