/*
 * Exercises every AudioplayerActivity class in SCREENS the same way under Robolectric. open binds
 * a fresh AudioCacheService and sets the screen up. The test then steps the screen's services by
 * hand: next pulls the next started intent of one service class, and run executes an
 * IntentService's onHandleIntent on the test thread. await polls the main looper for work finished
 * on other threads. A local HTTP server on a free port serves an m3u list and a 1000-byte song,
 * and answers 404 to every other path. Every controller built is recorded, so tearDown can destroy
 * it.
 */
package com.valvoria.neffex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Runs the screen's jobs over every player screen: the playlist listed from its arrays, play / pause
 * / stop, track info, stream playlist tracks and the track menu's offline cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {
    /**
     * tearDown builds each of these with its no-argument constructor, so every screen class needs
     * one.
     */
    static final List<Class<? extends AudioplayerActivity>> SCREENS = Arrays.asList(
            AudioplayerActivity.class, Audioplayer_1581750155_27b2430230.class, Audioplayer_1581750156_2024098c5c.class,
            Audioplayer_1581750156_461422204f.class, Audioplayer_1581750156_6c1cbc8fdf.class,
            Audioplayer_1581750156_cb6249e2fa.class, Audioplayer_1581750157_02ecb4512e.class,
            Audioplayer_1581750157_1a1492fbc5.class, Audioplayer_1581750157_79d1247054.class,
            Audioplayer_1581750157_bd3010fc81.class, Audioplayer_1581750157_c1eddba94a.class,
            Audioplayer_1581750157_ebaea95c55.class);

    Application app;
    HttpServer server;
    String base;
    /**
     * The cache service of the screen opened last; the download test reads it, so it must be the
     * one bound to the screen under test.
     */
    AudioCacheService cache;
    /**
     * Every activity and service controller built during a test.
     */
    List<ActivityController<? extends AudioplayerActivity>> opened = new ArrayList<>();
    List<ServiceController<AudioCacheService>> caches = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The list holds one relative entry, song.mp3, which the screen must resolve against
            // the list's URL to reach /song.mp3. /song.mp3 is 1000 zero bytes, the length the
            // download test checks on disk.
            byte[] body = path.equals("/list.m3u") ? "#EXTM3U\n#EXTINF:1,Song\nsong.mp3\n".getBytes()
                    : path.equals("/song.mp3") ? new byte[1000] : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/mpeg");
            // An empty body becomes a 404 with length -1, which tells HttpServer that no body
            // follows. So /gone.pls and any other unknown path fail with the status the stream
            // test looks for in the toast.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // No trailing slash; tests append paths such as "/list.m3u".
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // The local broadcast manager and the playlist services' current playlists are static: leave
        // no receiver and no playlist behind.
        for (ActivityController<? extends AudioplayerActivity> screen : opened)
            screen.destroy();
        for (ServiceController<AudioCacheService> service : caches)
            service.destroy();
        for (Class<? extends AudioplayerActivity> screen : SCREENS)
            screen.getDeclaredConstructor().newInstance().setCurrentPlaylist(null);
    }

    @Test
    public void openingLoadsOrExpandsAndSavesThePlaylistAndListsItsTracks() throws Exception {
        // Opening a screen starts a LOAD on its manager. With nothing saved yet, running it leads
        // the screen to start an EXPAND, which builds the tracks from the screen's arrays and
        // writes the file named by playlistFileId.
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity first = open(screen);
            Intent load = next(first.managerClass);
            assertEquals(first.getActionPrefix() + "action.LOAD", load.getAction());
            run(load);
            Intent expand = next(first.managerClass);
            assertEquals(first.getActionPrefix() + "action.EXPAND", expand.getAction());
            run(expand);
            List<String> titles = Arrays.asList(app.getResources().getStringArray(first.titlesId));
            // At least two titles, so position 1, which the play test taps, exists.
            assertTrue(titles.size() >= 2);
            assertEquals(titles, listed(first));
            assertTrue(new File(app.getFilesDir(), app.getString(first.playlistFileId)).exists());

            // Clearing the playlist makes the second screen load again instead of reusing it. This
            // time the LOAD finds the saved file, so no EXPAND follows and the same titles are
            // listed.
            first.setCurrentPlaylist(null);
            AudioplayerActivity again = open(screen);
            run(next(again.managerClass));
            assertNull(screen.getName(), next(again.managerClass));
            assertEquals(titles, listed(again));
        }
    }

    @Test
    public void aTappedTrackPlaysAndPausesAndStops() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity a = open(screen);
            // LOAD then EXPAND, as in the opening test, so the list holds the tracks from the
            // arrays.
            run(next(a.managerClass));
            run(next(a.managerClass));
            // Position 1 rather than 0 shows that the tapped row's own path is sent: entry 1 of
            // the screen's files array.
            a.trackList.performItemClick(null, 1, 1);
            Intent play = next(AudioService.class);
            assertEquals(AudioService.ACTION_PLAY, play.getAction());
            assertEquals(app.getResources().getStringArray(a.filesId)[1], play.getStringExtra(AudioService.EXTRA_PATH));
            a.findViewById(R.id.pause).performClick();
            assertEquals(AudioService.ACTION_PAUSE, next(AudioService.class).getAction());
            a.findViewById(R.id.stop).performClick();
            assertEquals(AudioService.ACTION_STOP, next(AudioService.class).getAction());
        }
    }

    @Test
    public void trackInfoShowsTheMetadataTheFallbackOrTheError() throws Exception {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE};
        // tagged.mp3 gets "Meta <key>" for title, artist, album and genre, plus a year and a
        // duration. plain.mp3 gets nothing, and setting broken.mp3 as the data source throws.
        for (int key : keys)
            ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", key, "Meta " + key);
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "4321");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"),
                new IllegalArgumentException("unreadable"));
        // Matches any text holding one of the tagged values; (?s) lets it match across the lines
        // of the dialog message.
        String metadata = "(?s).*(Meta|1999|4321).*";
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity a = open(screen);
            hand(a, item("Tagged", "/music/tagged.mp3", "file"), item("Plain", "/music/plain.mp3", "file"),
                    item("Broken", "/music/broken.mp3", "file"));

            assertTrue(screen.getName(), trackInfo(a, 0).matches(metadata));
            String fallback = trackInfo(a, 1);
            // With no metadata, the dialog must fall back to the item's title or path and show
            // none of the tagged values.
            assertTrue(fallback, fallback.matches("(?s).*(Plain|/music/plain.mp3).*") && !fallback.matches(metadata));
            // The unreadable file gets no info dialog: trackInfo returns null, and the error toast
            // is the last one shown.
            assertNull(trackInfo(a, 2));
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aStreamPlaylistTrackPlaysItsEntryOrShowsTheKeptMessage() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity a = open(screen);
            // The m3u resolves to a single song; the pls path returns 404.
            hand(a, item("Stream", base + "/list.m3u", "m3u"), item("Gone", base + "/gone.pls", "pls"));
            // Cleared so the toast read below cannot be an earlier one.
            ShadowToast.reset();
            a.trackList.performItemClick(null, 0, 0);
            // The list is fetched off the main thread, so await polls until a PLAY intent appears.
            // Its path is song.mp3 resolved against the list's URL.
            assertEquals(base + "/song.mp3", await(() -> next(AudioService.class)).getStringExtra(AudioService.EXTRA_PATH));

            a.trackList.performItemClick(null, 1, 1);
            String message = await(ShadowToast::getTextOfLatestToast);
            // The failed fetch's message carries the HTTP status, and no PLAY is started for that
            // row.
            assertTrue(message, message.contains("404"));
            assertNull(next(AudioService.class));
        }
    }

    @Test
    public void theTrackMenuDownloadsDeletesAndCancelsAndACachedTrackPlaysFromItsFile() throws Exception {
        String url = base + "/song.mp3";
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity a = open(screen);
            hand(a, item("Song", url, "file"));
            // The two-argument menu helper acts on row 0.
            menu(a, AudioplayerActivity.MENU_DOWNLOAD);
            // The download goes to FileDownloader, with the URL in AudioCacheService's
            // EXTRA_FROM_URI extra.
            Intent download = next(FileDownloader.class);
            assertEquals(url, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            // run handles the download synchronously, fetching the 1000 bytes from the local
            // server into the cache of the last-opened service.
            run(download);
            assertTrue(cache.isCached(url));
            String file = cache.getCachedFilePath(url);
            assertEquals(1000, new File(file).length());
            // Once the song is cached, a tap plays the local file path instead of the URL.
            a.trackList.performItemClick(null, 0, 0);
            assertEquals(file, next(AudioService.class).getStringExtra(AudioService.EXTRA_PATH));

            menu(a, AudioplayerActivity.MENU_DELETE_CACHED_FILE);
            // Deletion finishes asynchronously. The supplier returns null while the URL is still
            // cached, so await waits until it is not.
            await(() -> cache.isCached(url) ? null : true);
            assertFalse(new File(file).exists());
            a.trackList.performItemClick(null, 0, 0);
            assertEquals(url, next(AudioService.class).getStringExtra(AudioService.EXTRA_PATH));

            // This second download is started but never run, so it can be cancelled. The cancel is
            // a separate FileDownloader intent with its own action and the same URL.
            menu(a, AudioplayerActivity.MENU_DOWNLOAD);
            assertEquals(url, next(FileDownloader.class).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            menu(a, AudioplayerActivity.MENU_CANCEL_DOWNLOAD);
            Intent cancel = next(FileDownloader.class);
            assertEquals("com.valvoria.neffex.FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(url, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
    }

    /** Opens a screen with a fresh cache service bound to it. */
    AudioplayerActivity open(Class<? extends AudioplayerActivity> screen) {
        // A new cache service for each screen. Binding to AudioCacheService's component hands out
        // this instance's binder, so the screen talks to this instance.
        caches.add(Robolectric.buildService(AudioCacheService.class).create());
        cache = caches.get(caches.size() - 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
        // setup takes the activity through create, start, resume and visible.
        opened.add(Robolectric.buildActivity(screen).setup());
        // Idles so that work posted during setup has run before the test reads the screen.
        idle();
        return opened.get(opened.size() - 1).get();
    }

    /** Hands the screen a playlist of its playlist service, as a LOAD does. */
    void hand(AudioplayerActivity a, AudioItem... items) {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.addAll(Arrays.asList(items));
        a.setCurrentPlaylist(playlist);
        // The action is the screen's prefix plus broadcast.PLAYLIST_LOADED, so the screen lists
        // the playlist just set.
        LocalBroadcastManager.getInstance(a).sendBroadcast(
                new Intent(a.getActionPrefix() + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    /**
     * The track info of a track: dialog 2's message, or null when a toast followed dialog 3 instead.
     * (Robolectric's removeDialog forgets a dialog without dismissing it, so the next dialog or toast is awaited.)
     */
    String trackInfo(AudioplayerActivity a, int position) throws InterruptedException {
        ShadowToast.reset();
        menu(a, position, AudioplayerActivity.MENU_TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Asking for track info first shows a progress dialog while the metadata is read.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress dialog is never dismissed here, so completion means either a newer latest
        // dialog or a toast.
        await(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.shownToastCount() > 0 ? true : null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If the latest dialog is still the progress dialog, only a toast came, so the result is
        // null.
        return dialog == progress ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    void menu(AudioplayerActivity a, int menuId) {
        menu(a, 0, menuId);
    }

    void menu(AudioplayerActivity a, int position, int menuId) {
        // Calls the long-click listener directly, with the list as the view and the position as
        // the id. It then picks the item from the newest popup menu.
        a.trackList.getOnItemLongClickListener().onItemLongClick(a.trackList, a.trackList, position, position);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(menuId, 0);
    }

    static AudioItem item(String title, String path, String type) {
        AudioItem item = new AudioItem();
        // id, title and description all take the title, so the listed text and the fallback info
        // can be checked against it.
        item.id = item.title = item.description = title;
        item.path = path;
        item.type = type;
        return item;
    }

    static List<String> listed(AudioplayerActivity a) {
        List<String> titles = new ArrayList<>();
        // Each row's item is read through its toString, which the opening test compares with the
        // titles array.
        for (int i = 0; i < a.trackList.getCount(); i++)
            titles.add(String.valueOf(a.trackList.getItemAtPosition(i)));
        return titles;
    }

    /** The next started service of that class, skipping others; null when there is none. */
    Intent next(Class<?> service) {
        // Each call consumes started intents from the shadow's queue. Intents of other classes
        // that are skipped are gone for later calls, and null means the queue ran dry.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        return null;
    }

    /** Runs an IntentService's job for the intent on this thread, then the broadcasts it sent. */
    @SuppressWarnings("unchecked")
    void run(Intent intent) throws Exception {
        // The class comes from the intent's component, so one helper serves both the playlist
        // managers and FileDownloader.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type, intent).create().get();
        // getDeclaredMethod only finds onHandleIntent when the class itself declares it.
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Invoking it directly bypasses the IntentService worker thread, so the job has finished
        // before idle delivers the broadcasts it sent.
        onHandleIntent.invoke(service, intent);
        idle();
    }

    /**
     * Tries up to 500 times with 10 ms sleeps, about five seconds. It idles the main looper before
     * each check so posted callbacks run; the supplier returns null for "not yet".
     */
    static <T> T await(Supplier<T> result) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            T value = result.get();
            if (value != null)
                return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
