/*
 * Runs TrackInfo.load under Robolectric against ShadowMediaMetadataRetriever data and checks which
 * of its three outcomes fires. Each outcome appends one string to a shared list, so comparing the
 * list's printed form also catches a second or missing call.
 */
package com.valvoria.neffex;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Loads path and returns what answered: the info's fields, "noSource" or "onError". */
    private static List<String> load(String path) throws InterruptedException {
        final List<String> calls = new ArrayList<String>();
        TrackInfo.load(RuntimeEnvironment.getApplication(), path, new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                calls.add(info.title + "|" + info.artist + "|" + info.album + "|" + info.genre + "|" + info.year
                        + "|" + info.track + "|" + info.duration);
            }
        }, new Runnable() {
            @Override
            public void run() {
                calls.add("noSource");
            }
        }, new Runnable() {
            @Override
            public void run() {
                calls.add("onError");
            }
        });
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and stops once any
        // outcome is recorded; idling the paused main looper runs tasks posted to it.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls;
    }

    @Test
    public void metadataOfRegisteredStreamReachesCallback() throws Exception {
        String url = "http://127.0.0.1:9/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "1234");
        // Album and track were never registered, so they concatenate as the text null; the string
        // also pins the field order.
        assertEquals("[Song|Artist|null|Genre|2019|null|1234]", load(url).toString());
    }

    @Test
    public void emptyPathOrSourceWithoutMetadataRunsNoSource() throws Exception {
        assertEquals("[noSource]", load("").toString());
        // A file path with nothing registered in the shadow must take the no-source branch, not
        // the error one.
        assertEquals("[noSource]", load("/sdcard/Music/plain.mp3").toString());
    }

    @Test
    public void failingSourceRunsOnError() throws Exception {
        // The exception is keyed to the data source built from this path, so the shadow throws
        // when that source is set.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/broken.mp3"),
                new IllegalArgumentException("unreadable"));
        assertEquals("[onError]", load("/sdcard/Music/broken.mp3").toString());
    }
}
