/*
 * Downloads the playlist text with HttpURLConnection on a new thread, chooses PLS or M3U parsing,
 * and turns each entry into an absolute URL in one PlaylistResult. Every callback goes through a
 * single Handler on the main looper, so the errors posted while parsing run before the final
 * onResult, in the order they were found. load returns at once and shares no state between calls.
 */
package com.valvoria.neffex;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fetches a remote .m3u or .pls playlist on a background thread and answers on the main thread:
 * onError zero or more times (-1: the fetch failed, -2: a line skipped, -3: no playable entry),
 * then onResult exactly once with the entries found.
 */
public class PlaylistLoader {

    public interface PlaylistLoadCallback {
        void onResult(PlaylistResult result);
        void onError(String message, int code);
    }

    public static void load(final String url, final PlaylistLoadCallback callback) {
        // The Handler is bound to the main looper, not to the caller's thread, so callbacks land
        // on the main thread even when load is called from a worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PlaylistResult result = new PlaylistResult();
                try {
                    String text = fetch(url);
                    // fetch has already parsed this same string, so this cannot throw once fetch
                    // has succeeded; it serves as the base for relative entries.
                    URL base = new URL(url);
                    // PLS is chosen when the URL contains ".pls" anywhere, in any case, or when
                    // the body begins with the [playlist] header; anything else is read as M3U.
                    if (url.toLowerCase().contains(".pls") || text.trim().toLowerCase().startsWith("[playlist]")) {
                        TreeMap<Integer, String> files = new TreeMap<Integer, String>();
                        // The pattern splits on CRLF, LF or a lone CR.
                        for (String line : text.split("\r?\n|\r")) {
                            line = line.trim();
                            int eq = line.indexOf('=');
                            // eq > 4 requires at least one character between "file" and '=':
                            // "File3=a.mp3" has eq 5 and index "3", while "file=a.mp3" (eq 4) is
                            // passed over with no error.
                            if (eq > 4 && line.substring(0, 4).equalsIgnoreCase("file")) {
                                try {
                                    // Keying by the parsed number sorts the entries numerically,
                                    // so File10 comes after File2, and a repeated index keeps only
                                    // the last value.
                                    files.put(Integer.parseInt(line.substring(4, eq).trim()), line.substring(eq + 1).trim());
                                } catch (NumberFormatException e) {
                                    // A non-numeric index, as in "filename=x", reports the whole
                                    // trimmed line with code -2, and parsing goes on.
                                    post(handler, callback, line, -2);
                                }
                            }
                        }
                        for (Map.Entry<Integer, String> file : files.entrySet())
                            add(handler, callback, result, base, file.getValue());
                    } else {
                        for (String line : text.split("\r?\n|\r")) {
                            line = line.trim();
                            // Blank lines and every '#' line, including directives such as
                            // #EXTINF, are skipped.
                            if (line.length() > 0 && !line.startsWith("#"))
                                add(handler, callback, result, base, line);
                        }
                    }
                    // -3 also fires when every entry failed to resolve. When fetch threw, control
                    // has already jumped to the catch, so a failed download gives -1 and no -3.
                    if (result.urls.isEmpty())
                        post(handler, callback, "No playable entry found in " + url, -3);
                } catch (IOException e) {
                    post(handler, callback, e.getMessage(), -1);
                }
                // This is posted last on the same Handler, so onResult runs after every onError
                // queued above, with whatever entries were collected (none after a fetch failure).
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the whole body as one string; any status other than 200 becomes an IOException that
     * names the code, the reason and the URL.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            in.close();
            // The bytes are decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    // A relative entry is resolved against the playlist's URL; an entry that can't be is skipped.
    private static void add(Handler handler, PlaylistLoadCallback callback, PlaylistResult result, URL base, String entry) {
        try {
            result.urls.add(new URL(base, entry).toString());
        } catch (IOException e) {
            post(handler, callback, entry, -2);
        }
    }

    private static void post(Handler handler, final PlaylistLoadCallback callback, final String message, final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(message, code);
            }
        });
    }
}
