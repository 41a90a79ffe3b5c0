/*
 * Reads one track's tags off the main thread with MediaMetadataRetriever, choosing the data source
 * from the form of the path. The byte range is recorded while the source is being set, before the
 * tags are read. Exactly one of three Runnables is then posted to the main looper. The retriever
 * is released on every path before the worker thread ends.
 */
package com.valvoria.neffex;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

/**
 * The metadata of one track. length and startOffset are the byte range of the source (an asset's
 * range inside the package, a file's size from 0; unknown for a URL), duration its play time in ms.
 * MediaMetadataRetriever has no key for description, so it stays null.
 */
public class TrackInfo {
    /**
     * Every value stays a string, exactly as the retriever or File gave it, or null; callers parse
     * duration and the byte range themselves.
     */
    public String title, artist, album, genre, year, track, duration, description, length, startOffset;

    /**
     * Reads the metadata of path (an http(s) URL, an absolute file path, else a bundled asset name)
     * on a background thread. On the main thread: noSource when the path is empty or the source has
     * no metadata at all, onError when reading throws, else callback.
     */
    public static void load(final Context context, final String path, final TrackInfoCallback callback,
                            final Runnable noSource, final Runnable onError) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Even the empty case answers through a post, so noSource never runs inside load itself.
        if (TextUtils.isEmpty(path)) {
            handler.post(noSource);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackInfo info = new TrackInfo();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (path.startsWith("http://") || path.startsWith("https://")) {
                        // An empty header map is sent for remote sources; length and startOffset
                        // stay null for them.
                        retriever.setDataSource(path, new HashMap<String, String>());
                    } else if (path.startsWith("/")) {
                        retriever.setDataSource(path);
                        // This runs only after setDataSource accepted the file, so a path that
                        // fails there never gets a size.
                        info.length = String.valueOf(new File(path).length());
                        info.startOffset = "0";
                    } else {
                        // openFd works only on assets stored uncompressed in the package; any
                        // other asset throws here and ends in onError.
                        AssetFileDescriptor afd = context.getAssets().openFd(path);
                        try {
                            // The offset and length confine the retriever to this asset's bytes
                            // inside the shared package file.
                            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            info.length = String.valueOf(afd.getLength());
                            info.startOffset = String.valueOf(afd.getStartOffset());
                        } finally {
                            // The descriptor is closed whether or not setDataSource succeeded.
                            afd.close();
                        }
                    }
                    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    info.track = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                    info.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } catch (Exception e) {
                    handler.post(onError);
                    return;
                } finally {
                    try {
                        // release is wrapped because any exception it throws would otherwise
                        // escape from the worker thread.
                        retriever.release();
                    } catch (Exception e) {
                        // nothing left to free
                    }
                }
                // Only the seven tags count: a local file with no tags gives noSource even though
                // its length was read.
                if (info.title == null && info.artist == null && info.album == null && info.genre == null
                        && info.year == null && info.track == null && info.duration == null) {
                    handler.post(noSource);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTrackInfo(info);
                    }
                });
            }
        }).start();
    }
}
