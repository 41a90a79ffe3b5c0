/*
 * Drives AudioCacheService under Robolectric against a local HTTP server whose endpoints serve an
 * audio body, an HTML body and a slow body. Every broadcast the service or FileDownloader sends is
 * recorded in order by one receiver, and the tests assert on those lists. Intent services are not
 * left to run alone: each test pops the next started intent and runs it itself, either
 * synchronously through onHandleIntent or through startCommand. It then idles the main looper so
 * that posted work and local broadcasts are delivered. The hold latch parks the slow endpoint
 * mid-body, so a download can be caught while it is still running.
 */
package com.valvoria.neffex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 2621440 is exactly 40 chunks of 65536, so answer writes whole chunks and the slow endpoint's
     * pause offset falls on a chunk boundary.
     */
    private static final int SONG_SIZE = 2621440;        // 2.5 MiB: one progress report (every 2 MiB)
    /**
     * 8 MiB is 128 chunks; the slow answer stops after its first 40 and waits on hold, so its
     * download stays in DOWNLOADING until the test releases it.
     */
    private static final int SLOW_SIZE = 8 * 1048576;
    /**
     * received() only sees actions listed here; a test that checks a new broadcast needs its
     * action added.
     */
    private static final String[] ACTIONS = {AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADED,
            AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
            AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
            "com.valvoria.neffex.FileDownloader.broadcast.DOWNLOADED", "com.valvoria.neffex.FileDownloader.broadcast.CANCELLED"};
    /**
     * This list is kept in delivery order; statuses() and the get(0) and get(1) lookups depend on
     * that order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each service bind() creates is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * The value is written on the server's pool threads and read on the test thread; it holds the
     * Accept header of the latest request.
     */
    private final AtomicReference<String> accept = new AtomicReference<>();
    private final CountDownLatch hold = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Stays null unless a FileDownloader DOWNLOADED broadcast arrived.
     */
    private Notification progressNotification;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", SONG_SIZE, null));
        // This path also ends in .mp3, so a failure here can only come from the HTML content type.
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", 100, null));
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", SLOW_SIZE, hold));
        // A cached pool serves each request on its own thread, so a request parked on hold does
        // not stop others from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any service, so it hears FileDownloader's DOWNLOADED before the service
        // does, while the progress notification is still up.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Local broadcasts are dispatched through the main looper, so this runs only when a
            // test idles it.
            broadcasts.add(intent);
            // The notification is looked up by the download notification's id in the shadow
            // NotificationManager.
            if ("com.valvoria.neffex.FileDownloader.broadcast.DOWNLOADED".equals(intent.getAction()))
                progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
        }
    };

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: take this test's receivers off it
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : services)
            service.destroy();
        // Releasing hold lets a parked handler thread finish now instead of waiting out its
        // 20-second timeout.
        hold.countDown();
        server.stop(0);
    }

    /**
     * Records the Accept header, then sends size zero bytes with that exact Content-Length, in 64
     * KiB writes; for example, size 100 gives a single 100-byte write.
     */
    private void answer(HttpExchange exchange, String type, int size, CountDownLatch latch) {
        accept.set(exchange.getRequestHeaders().getFirst("Accept"));
        byte[] chunk = new byte[65536];
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, size);
            for (int sent = 0; sent < size; sent += chunk.length) {
                // When a latch is given, the write stops at offset SONG_SIZE until the latch opens
                // or 20 s pass; the result of await is ignored, so the body finishes either way.
                if (latch != null && sent == SONG_SIZE)
                    latch.await(20, TimeUnit.SECONDS);
                out.write(chunk, 0, Math.min(chunk.length, size - sent));
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // create() runs onCreate only, with no start command; the controller is kept for tearDown.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService service = services.get(services.size() - 1).get();
        // onBind is called directly and its Binder is cast to get the service instance.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including Handler posts and pending local
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the app started, which must be of class cls. */
    private Intent next(Class<?> cls) {
        // Each call removes one intent from the shadow's queue of started services, so two calls
        // in a row return two different starts.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started service (of class cls) with its intent. */
    private void run(Class<? extends android.app.IntentService> cls) throws Exception {
        Intent intent = next(cls);
        // A fresh instance is built for each intent. onHandleIntent is protected, so reflection is
        // used to call it on the test thread, and onStartCommand with the IntentService worker is
        // never reached.
        Object service = Robolectric.buildService(cls, intent).create().get();
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Idling afterwards delivers the broadcasts and posts that the handled intent queued.
        idle();
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s in all, idling each round so that work
        // posted from background threads reaches the main thread.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // A timeout shows up as this assertion failing.
        assertTrue(condition.getAsBoolean());
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    /**
     * Gives the status strings reported for one URI, in order, so tests with several downloads can
     * check each one on its own.
     */
    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : received(AudioCacheService.BROADCAST_STATUS_CHANGE))
            if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))
                found.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return found;
    }

    /** Downloads uri through the service and FileDownloader; returns the cached file. */
    private File download(AudioCacheService service, String uri) throws Exception {
        // The download has finished when this returns, because the FileDownloader intent is run
        // synchronously.
        assertTrue(service.download(uri, false, false, null));
        run(FileDownloader.class);
        return new File(service.getCachedFilePath(uri));
    }

    @Test
    public void downloadCachesTheFileThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "/song.mp3";
        File file = download(service, uri);

        // The sequence must match exactly, so any extra status, such as a second DOWNLOADING,
        // fails the test.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        // The downloader's Accept header, captured by answer.
        assertEquals("audio/*", accept.get());
        assertEquals(SONG_SIZE, file.length());
        assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), file.getParent());
        assertTrue(service.isCached(uri));
        Intent downloaded = received(AudioCacheService.BROADCAST_DOWNLOADED).get(0);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The progress maximum equals the Content-Length the server sent.
        assertEquals(SONG_SIZE, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // 2097152 is 2 MiB, so the progress shown must have come from the report at the 2 MiB
        // mark.
        assertTrue(progressNotification.extras.getInt(Notification.EXTRA_PROGRESS) >= 2097152);
        assertEquals(file.getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URI still returns true, but it is answered from the cache.
        assertTrue(service.download(uri, false, false, null));
        idle();
        assertEquals(file.getPath(), received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).get(0)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        // nothing runs, so the service does not go back to the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void textHtmlAnswerEndsInError() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "/page.mp3";
        assertTrue(service.download(uri, false, false, null));
        File file = new File(service.getCachedFilePath(uri));
        // The cached path was taken before running the download, so the next checks can prove that
        // nothing was left at it.
        run(FileDownloader.class);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
        Intent error = received(AudioCacheService.BROADCAST_ERROR).get(0);
        // The error message has to name the content type that was refused.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertFalse(service.isCached(uri));
        assertFalse(file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "/slow.mp3";
        assertTrue(service.download(uri, false, false, null));
        Intent request = next(FileDownloader.class);
        // startCommand sends the intent through the real IntentService path, so the download runs
        // on its worker thread while the test goes on.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // The server is now parked at 2.5 MiB, so the item stays DOWNLOADING.
        await(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        service.cancelDownload(uri);
        // The cancel request that cancelDownload started is delivered with startId 2 while the
        // download is still running; the downloader must stop itself right away.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // hold is released only after the cancel was delivered, so the body could not finish
        // first.
        hold.countDown();
        // one CANCELLED from the cancel request, one when the running download has stopped
        await(() -> received("com.valvoria.neffex.FileDownloader.broadcast.CANCELLED").size() == 2);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED", "CANCELLED"), statuses(uri));
        assertFalse(service.isCached(uri));
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertFalse(new File(path).exists());
        // Neither the target file nor its .part file may be left after a cancel.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancellingAQueuedDownloadDoesNotEndItInError() throws Exception {
        AudioCacheService service = bind();
        String slow = base + "/slow.mp3";
        String song = base + "/song.mp3";
        assertTrue(service.download(slow, false, false, null));
        assertTrue(service.download(song, false, false, null));
        // One downloader instance gets both requests, so song waits in its queue behind slow.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 1);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        await(() -> service.getCacheItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);

        service.cancelDownload(song);                    // queued behind slow, so it matches no running download
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 3);
        String page = base + "/page.mp3";                // queued last: once it has failed, the cancel has been handled
        assertTrue(service.download(page, false, false, null));
        // page is queued after the cancel request, and it fails on its content type.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 4);
        // Releasing hold lets slow finish, after which the queued requests run in order.
        hold.countDown();
        // ERROR for page marks the point where the earlier queued work has all been handled.
        await(() -> statuses(page).contains("ERROR"));

        // The cancel matched no running download, so song still downloads in full.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(song));
        // The only error is page's: neither slow nor the cancelled song reports one.
        assertEquals(1, received(AudioCacheService.BROADCAST_ERROR).size());
        // This controller is not in services, so it is destroyed here.
        downloader.destroy();
    }

    @Test
    public void aCancelWithNoExtrasCancelsWhateverRuns() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A bare CANCEL intent with no extras still broadcasts CANCELLED once and stops the
        // service.
        downloader.onStartCommand(new Intent("com.valvoria.neffex.FileDownloader.action.CANCEL"), 0, 1);
        idle();
        assertEquals(1, received("com.valvoria.neffex.FileDownloader.broadcast.CANCELLED").size());
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "/song.mp3";
        File file = download(service, uri);

        Intent delete = new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        // The delete request is handled off the test thread, so its DELETED broadcast is awaited.
        service.onStartCommand(delete, 0, 1);
        await(() -> !received(AudioCacheService.BROADCAST_DELETED).isEmpty());

        Intent deleted = received(AudioCacheService.BROADCAST_DELETED).get(0);
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // The item stays in the map, back in READY, rather than being removed.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void cacheFilesAreSavedLoadedMergedAndUpdated() throws Exception {
        String oldUri = "http://127.0.0.1/old.mp3";
        String uri = "http://127.0.0.1/kept.mp3";
        AudioCacheService first = bind();
        // setCurrentFile starts an AudioCacheLoader for "old".
        first.setCurrentFile("old");
        run(AudioCacheLoader.class);                      // not found: a new file
        first.setItemFlag(oldUri, true);
        first.setItemStatus(oldUri, CacheItem.CacheStatus.DOWNLOADED);
        first.setCurrentFile("cache1");                   // saves "old", loads "cache1"
        // The saver was started before the loader, and run() checks each class in turn, so this
        // order is required.
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        Thread.sleep(5);                                  // a change after the save of "old" started
        first.setItemFlag(uri, true);
        first.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        // Only-if-changed still starts a saver here, because uri changed after the last save.
        first.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        run(AudioCacheSaver.class);
        // Index 0 is the SAVED for "old"; index 1 must be for cache1.
        assertEquals("cache1", received(AudioCacheService.BROADCAST_SAVED).get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // a new process: no service, no map in memory
        services.remove(0).destroy();
        AudioCacheService.registerCache("old", null);
        AudioCacheService.registerCache("cache1", null);
        AudioCacheService second = bind();
        second.setCurrentFile("cache1");
        run(AudioCacheLoader.class);
        assertTrue(second.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getCacheItem(uri).status);
        // oldUri was recorded only in "old", so cache1 alone does not contain it.
        assertFalse(second.hasCacheItem(oldUri));

        // The loader run next merges "old" into the current map; the file itself is deleted
        // afterwards, so its removal is awaited.
        second.mergeAndDelete("old");
        run(AudioCacheLoader.class);
        await(() -> !app.getFileStreamPath("old").exists());
        assertTrue(second.isCached(oldUri));
        assertTrue(second.isCached(uri));
        second.mergeAndDelete("old");                    // merged once, never again
        // The second mergeAndDelete starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        // a download requested for cache1 ends after the switch to cache2: the updater records it in cache1
        String song = base + "/song.mp3";
        // The download is requested while cache1 is current, but its intent is held back and not
        // run yet.
        assertTrue(second.download(song, false, false, null));
        Intent request = next(FileDownloader.class);
        second.setCurrentFile("cache2");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        // FileDownloader is in the same package, so its protected onHandleIntent is called
        // directly; idling then delivers DOWNLOADED, which starts the AudioCacheUpdater run next.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        run(AudioCacheUpdater.class);

        // The finished download is not added to cache2, the map now current.
        assertFalse(second.hasCacheItem(song));
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(path, received(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Reads cache1 back from its file to check what the updater wrote there.
        AudioCacheMap saved = AudioCacheMap.load(app, "cache1", 10);
        assertTrue(saved.isCached(song));
        assertEquals(path, saved.getPath(song));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(song));
        assertTrue(saved.isCached(oldUri));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        AudioCacheService service = bind();
        service.setCurrentFile("busy");
        run(AudioCacheLoader.class);
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        Intent saveIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        service.onStartCommand(saveIfChanged, 0, 1);
        Intent save = next(AudioCacheSaver.class);
        // The saver writes the file, but its SAVED answer waits on the main looper until the next
        // idle.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // the change lands after the file is written and before its SAVED answer is handled
        Thread.sleep(5);
        service.setItemStatus("http://127.0.0.1/b.mp3", CacheItem.CacheStatus.DOWNLOADED);
        idle();
        // Exactly one save was handled.
        assertEquals(1, received(AudioCacheService.BROADCAST_SAVED).size());

        // A second only-if-changed save must start a saver, so b's change, made while the first
        // save ran, still counts as unsaved.
        service.onStartCommand(saveIfChanged, 0, 2);
        next(AudioCacheSaver.class);
    }

    @Test
    public void noNetworkQueuesNothing() {
        AudioCacheService service = bind();
        // With no active network, download must refuse at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String uri = base + "/song.mp3";
        assertFalse(service.download(uri, false, false, null));
        idle();
        assertTrue(statuses(uri).isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        // A refused download never puts the service in the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "/song.mp3";
        File file = download(service, uri);
        // Each new flagged URI adds one item; after DEFAULT_CACHE_SIZE of them the song is the
        // least recently used and gets evicted.
        for (int i = 0; i < AudioCacheService.DEFAULT_CACHE_SIZE; i++)
            service.setItemFlag("http://127.0.0.1/" + i, true);
        idle();

        assertFalse(service.hasCacheItem(uri));
        assertFalse(file.exists());
        // The eviction reports the song's URI in a DELETED broadcast, the same way an explicit
        // delete does.
        assertEquals(uri, received(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
}
