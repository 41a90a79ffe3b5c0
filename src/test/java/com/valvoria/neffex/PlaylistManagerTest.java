/*
 * Each parameter is one playlist manager IntentService. Every case clears the manager's static
 * current playlist, listens locally for the five broadcasts under the manager's prefix, and builds
 * a fresh service. handle runs onHandleIntent on the test thread, idles so broadcasts arrive, and
 * compares their names and STATUS extras in order. The tests cover saving, loading, expanding,
 * cancelling and failing steps, and read back the status the manager stores.
 */
package com.valvoria.neffex;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the same LOAD / EXPAND / SAVE / CANCEL checks over every playlist manager. Each manager
 * names its static helpers a little differently, so they are found by signature.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this one PlaylistManager prefix for every manager, while actions and broadcasts
     * use each manager's own prefix.
     */
    private static final String EXTRA = "com.valvoria.neffex.PlaylistManager.extra.";
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};
    /** Framework arrays of different lengths and contents, standing in for a player's four arrays. */
    private static final int[] ARRAYS = {android.R.array.organizationTypes, android.R.array.emailAddressTypes,
            android.R.array.postalAddressTypes, android.R.array.imProtocols};

    /**
     * The simple name labels each run; the class is the constructor's second argument.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> cls : Arrays.asList(AudioplayerPlaylistManager.class,
                Audioplayer_1581750157_c6e5636db7_PlaylistManager.class,
                Audioplayer_1581750155_27b2430230_PlaylistManager.class,
                Audioplayer_1581750156_2024098c5c_PlaylistManager.class,
                Audioplayer_1581750156_461422204f_PlaylistManager.class,
                Audioplayer_1581750156_6c1cbc8fdf_PlaylistManager.class,
                Audioplayer_1581750156_cb6249e2fa_PlaylistManager.class,
                Audioplayer_1581750157_02ecb4512e_PlaylistManager.class,
                Audioplayer_1581750157_1a1492fbc5_PlaylistManager.class,
                Audioplayer_1581750157_79d1247054_PlaylistManager.class,
                Audioplayer_1581750157_bd3010fc81_PlaylistManager.class,
                Audioplayer_1581750157_ebaea95c55_PlaylistManager.class))
            managers.add(new Object[]{cls.getSimpleName(), cls});
        return managers;
    }

    private final Class<? extends IntentService> cls;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private IntentService service;
    private String prefix;

    public PlaylistManagerTest(String name, Class<? extends IntentService> cls) {
        this.cls = cls;
    }

    @Before
    public void setUp() throws Exception {
        // Reads the manager's action prefix, then sets the shared playlist to null so none is left
        // from an earlier case.
        prefix = (String) call(String.class, "Prefix");
        call(void.class, "set", (Playlist) null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : BROADCASTS)
            filter.addAction(prefix + "broadcast." + broadcast);
        // Every broadcast received collects here; handle clears the list after each check.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(cls).create().get();
    }

    /** Calls the manager's one static method with this return type, name part and arguments. */
    private Object call(Class<?> returns, String namePart, Object... args) throws Exception {
        // Takes the first declared method that is static, has this return type, has a name
        // containing namePart and takes as many arguments as given. When it takes any, its first
        // parameter must be Playlist for void setters and ContextWrapper otherwise. For example,
        // status() passes "", which every name contains, so it matches the PlaylistStatus method
        // taking a ContextWrapper.
        for (Method method : cls.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && method.getName().contains(namePart) && params.length == args.length
                    && (params.length == 0 || params[0] == (returns == void.class ? Playlist.class : ContextWrapper.class))) {
                // Lets private helpers be called too.
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError(cls.getSimpleName() + " has no static " + namePart + " helper");
    }

    private Playlist current() throws Exception {
        return (Playlist) call(Playlist.class, "get");
    }

    private Intent action(String name, String fileName) {
        return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Runs the intent on the service, checks the broadcasts it sends ("NAME STATUS") and returns the last. */
    private Intent handle(Intent intent, String... expected) throws Exception {
        Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        try {
            onHandleIntent.invoke(service, intent);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so tests see the service's own exception; the status
            // test catches it as a RuntimeException.
            throw (Exception) e.getCause();
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // Each name is the action with the prefix and "broadcast." removed, plus a space and the
        // STATUS extra when present, for example "PLAYLIST_NOT_LOADED STALE".
        for (Intent broadcast : received)
            names.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length())
                    + (broadcast.hasExtra(EXTRA + "STATUS") ? " " + broadcast.getStringExtra(EXTRA + "STATUS") : ""));
        assertEquals(Arrays.asList(expected), names);
        // Returns the last broadcast so callers can read its extras. Clearing the list means the
        // next handle sees only its own broadcasts.
        Intent last = received.isEmpty() ? null : received.get(received.size() - 1);
        received.clear();
        return last;
    }

    /** The playlist that the manager last handed to AudioService. */
    private static Playlist audioServicePlaylist() throws Exception {
        // AudioService's private static playlist, read to check that EXPAND hands it the very same
        // object.
        java.lang.reflect.Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return (Playlist) playlist.get(null);
    }

    private Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Name of " + id);
        AudioItem item = new AudioItem();
        item.title = "First";
        item.path = "first.wav";
        playlist.tracks.add(item);
        return playlist;
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call(PlaylistStatus.class, "", (ContextWrapper) app);
    }

    @Test
    public void savedPlaylistLoadsBackFreshThenStale() throws Exception {
        call(void.class, "set", playlist("saved"));
        handle(action("SAVE", "list"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        call(void.class, "set", (Playlist) null);

        Intent loaded = handle(action("LOAD", "list"), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("list", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("Name of saved", current().name);
        assertEquals("first.wav", current().tracks.get(0).path);

        Thread.sleep(5);
        // After a 5 ms sleep the saved file is older than the 1 ms MAX_AGE_MILLISECS, so the LOAD
        // reports it stale instead of loading it.
        handle(action("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED STALE");
    }

    @Test
    public void loadWithoutFileOrNameOrAfterCancelIsNotLoaded() throws Exception {
        // A missing file gives NOT_FOUND and leaves no playlist, while an empty file name is
        // reported as an error.
        handle(action("LOAD", "missing"), "PLAYLIST_NOT_LOADED NOT_FOUND");
        assertNull(current());
        handle(action("LOAD", ""), "ERROR ERROR_LOADING");

        call(void.class, "set", playlist("saved"));
        handle(action("SAVE", "list"), "PLAYLIST_SAVED");
        // CANCEL goes through onStartCommand, not onHandleIntent, so it is recorded before the
        // LOAD runs. The LOAD then fails as cancelled even though the file exists.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle(action("LOAD", "list"), "ERROR CANCELLED_LOADING");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void expandAddsOneTrackPerEntryAndSavesWhenAsked() throws Exception {
        call(void.class, "set", new Playlist("new", "New list"));
        Intent expand = action("EXPAND", "expanded");
        String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        // The extras name the files, titles, descriptions and types arrays, in the order of
        // ARRAYS.
        for (int i = 0; i < 4; i++)
            expand.putExtra(EXTRA + extras[i], ARRAYS[i]);
        assertEquals("new", handle(expand, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertSame(current(), audioServicePlaylist());

        Resources res = app.getResources();
        String[][] arrays = new String[4][];
        for (int i = 0; i < 4; i++)
            arrays[i] = res.getStringArray(ARRAYS[i]);
        List<AudioItem> tracks = current().tracks;
        // One track per entry of the files array; entry i of each array fills the path, title,
        // description and type of track i.
        assertEquals(arrays[0].length, tracks.size());
        for (int i = 0; i < tracks.size(); i++)
            assertArrayEquals(new String[]{arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]},
                    new String[]{tracks.get(i).path, tracks.get(i).title, tracks.get(i).description, tracks.get(i).type});

        call(void.class, "set", new Playlist("new", "New list"));
        // putExtra changes this same intent, so SAVE_AFTER_EXPANDING stays set for the last EXPAND
        // below.
        handle(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        call(void.class, "set", (Playlist) null);
        handle(action("LOAD", "expanded"), "PLAYLIST_LOADED");
        assertEquals(arrays[0].length, current().tracks.size());
        assertEquals("New list", current().name);

        call(void.class, "set", (Playlist) null);
        // With no current playlist set, EXPAND fails instead of building one.
        handle(expand, "ERROR ERROR_EXPANDING");
    }

    @Test
    public void saveWithoutPlaylistOrFileNameFails() throws Exception {
        // SAVE fails with no playlist and again with an empty name; the LOAD afterwards shows
        // nothing was written.
        handle(action("SAVE", "list"), "ERROR ERROR_SAVING");
        call(void.class, "set", playlist("unsaved"));
        handle(action("SAVE", ""), "ERROR ERROR_SAVING");
        handle(action("LOAD", "list"), "PLAYLIST_NOT_LOADED NOT_FOUND");
    }

    /** A step that throws leaves its status stored; the helpers read it from any context. */
    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        call(void.class, "set", playlist("any"));
        // Each failing step is expected to throw and to leave its own in-progress status stored.
        PlaylistStatus[] steps = {PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING};
        Intent[] failing = {action("LOAD", "no/such"), action("SAVE", "no/such"), action("EXPAND", "list")};
        for (int i = 0; i < 3; i++) {
            try {
                handle(failing[i]);
                fail("no exception for " + steps[i]);
            } catch (RuntimeException expected) {
                // a path separator in the file name or a missing array id throws
            }
            assertEquals(steps[i], status());
            // EXPANDING counts as both loading and saving, so all three helpers answer true for
            // it. LOADING and SAVING each make only their own helper true.
            assertEquals(i != 1, call(boolean.class, "Loading", (ContextWrapper) app));
            assertEquals(i != 0, call(boolean.class, "Saving", (ContextWrapper) app));
            assertEquals(i == 2, call(boolean.class, "isExpanding", (ContextWrapper) app));
        }
    }
}
