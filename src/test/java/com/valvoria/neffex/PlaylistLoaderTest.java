/*
 * Serves three playlist bodies from a local HttpServer and runs PlaylistLoader.load against them,
 * recording every callback as a string. The load helper waits on the main looper until a result
 * arrives. Each test then compares the whole sequence: any error callbacks with their codes,
 * followed by exactly one result.
 */
package com.valvoria.neffex;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The second entry is relative, so it resolves against the list's directory to base +
        // "sub/two.mp3"; the blank line between entries adds nothing.
        serve("/lists/radio.m3u", "#EXTM3U\n#EXTINF:10,One\nhttp://other.test/one.mp3\n\n#EXTINF:10,Two\nsub/two.mp3\n");
        // The entries are out of order and File1 is relative. The result follows the file numbers,
        // and FileX, which has no number, gives error -2 with its whole line as the message.
        serve("/lists/radio.pls", "[playlist]\nFile2=http://other.test/two.mp3\nTitle1=One\nFileX=skipped.mp3\nFile1=one.mp3\nNumberOfEntries=2\n");
        // The only entry line is blank, so nothing is playable.
        serve("/lists/empty.m3u", "#EXTM3U\n#EXTINF:10,Nothing\n\n");
        server.start();
        // base ends in "/lists/", so tests append bare file names; missing.m3u has no handler, and
        // the server answers 404.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    /** Loads url and returns the calls in order: "error:<code>:<message>" ..., then "result:<urls>". */
    private static List<String> load(String url) throws InterruptedException {
        final List<String> calls = new ArrayList<String>();
        PlaylistLoader.load(url, new PlaylistLoader.PlaylistLoadCallback() {
            @Override
            public void onResult(PlaylistResult result) {
                calls.add("result:" + result.urls);
            }

            @Override
            public void onError(String message, int code) {
                calls.add("error:" + code + ":" + message);
            }
        });
        // Up to 500 rounds of 10 ms, idling the main looper so callbacks posted there run. It
        // stops once the last call is a result, keeping any errors that came before it.
        for (int i = 0; i < 500 && (calls.isEmpty() || !calls.get(calls.size() - 1).startsWith("result:")); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls;
    }

    @Test
    public void m3uEntriesInOrderWithRelativeResolved() throws Exception {
        assertEquals(Arrays.asList("result:[http://other.test/one.mp3, " + base + "sub/two.mp3]"), load(base + "radio.m3u"));
    }

    @Test
    public void plsFilesInOrderOfNumberAndBadKeySkipped() throws Exception {
        assertEquals(Arrays.asList("error:-2:FileX=skipped.mp3", "result:[" + base + "one.mp3, http://other.test/two.mp3]"),
                load(base + "radio.pls"));
    }

    @Test
    public void failedFetchGivesMinusOneThenEmptyResult() throws Exception {
        List<String> calls = load(base + "missing.m3u");
        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("error:-1:") && calls.get(0).contains("404"));
        assertEquals("result:[]", calls.get(1));
    }

    @Test
    public void noPlayableEntryGivesMinusThree() throws Exception {
        List<String> calls = load(base + "empty.m3u");
        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("error:-3:"));
        assertEquals("result:[]", calls.get(1));
    }
}
