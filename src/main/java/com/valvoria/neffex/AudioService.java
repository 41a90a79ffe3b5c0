/*
 * Keeps at most one MediaPlayer per service instance and drives it from startService commands.
 * Each PLAY releases the previous player before creating a new one, so only one track sounds at a
 * time. Preparation is asynchronous and playback begins in the prepared callback, so
 * onStartCommand returns at once.
 */
package com.valvoria.neffex;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time with MediaPlayer. ACTION_PLAY plays EXTRA_PATH: an http(s) URL, an
 * absolute file path (a cached file), or else a file bundled in the app's assets. ACTION_PAUSE
 * pauses and ACTION_STOP stops it. The playlist managers hand it the playlist their screen plays
 * from.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.valvoria.neffex.AudioService.action.PLAY";
    static final String ACTION_PAUSE = "com.valvoria.neffex.AudioService.action.PAUSE";
    static final String ACTION_STOP = "com.valvoria.neffex.AudioService.action.STOP";
    static final String EXTRA_PATH = "com.valvoria.neffex.AudioService.extra.PATH";

    /**
     * Static, so every instance shares it, and each of the two callbacks replaces it whole.
     */
    private static Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_PATH));
        } else if (ACTION_PAUSE.equals(action)) {
            if (player != null && player.isPlaying())
                player.pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        // Not sticky: if the process is killed, the service is not restarted, so playback does not
        // resume on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    private void play(String path) {
        stop();
        player = new MediaPlayer();
        try {
            // URLs and absolute paths are passed as they are. Anything else, such as a bare file
            // name, is opened as an asset file descriptor with an offset and length, because
            // assets packed in the app have no file path of their own.
            if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("/")) {
                player.setDataSource(path);
            } else {
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // setDataSource has already taken what it needs from the descriptor, so it can be
                // closed here.
                asset.close();
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A player that failed during setup is released, which leaves player null.
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            // release stops playback in any state, also while the track is still being prepared
            player.release();
            player = null;
        }
    }
}
