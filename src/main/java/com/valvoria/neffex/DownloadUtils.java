/*
 * Streams an HTTP response to disk after checking status and MIME type, reports progress to an
 * optional listener, and finishes with a rename. The connection, both streams and the partial file
 * are released on every path out.
 */
package com.valvoria.neffex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class DownloadUtils {

    public interface ProgressListener {
        /** Number of bytes to read between two onProgress calls. */
        int getReportInterval();

        /** The expected size, 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** Bytes read so far; returning true stops the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * HTTP GET of fromUri into toFile. The body is written to toFile's ".part" sibling and renamed
     * only when complete, so a failed or stopped download leaves no file behind (FileDownloader
     * takes an existing file as downloaded). A stop requested by the listener returns normally.
     */
    public static void download(String fromUri, File toFile, String acceptType, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptType != null)
                connection.setRequestProperty("Accept", acceptType);
            // Any status outside 200 to 299 throws before the part file is created, so nothing is
            // left to clean up.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the rest trimmed and lowercased, so "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg"; entries in unacceptableMimeTypes must be
                // in that lowercase, parameter-free form.
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0)
                    mimeType = mimeType.substring(0, semicolon);
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            }
            long nextReport = 0;
            if (listener != null) {
                // getContentLength returns -1 when the length is unknown; max turns that into the
                // 0 the listener expects.
                listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
                nextReport = listener.getReportInterval();
            }
            File partFile = new File(toFile.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                int count;
                boolean stopped = false;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // With an interval of 65536 and full 8192-byte reads, the first report comes
                    // at 65536 bytes and the next at 131072; the next threshold counts from the
                    // actual total, so short reads push reports later, never earlier.
                    if (listener != null && bytes >= nextReport) {
                        stopped = listener.onProgress(bytes);
                        nextReport = bytes + listener.getReportInterval();
                    }
                }
                // Closing here lets a flush or close failure throw before the download counts as
                // complete; the second close in finally then does nothing.
                out.close();
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                if (!complete)
                    partFile.delete();
            }
            // A failed rename also removes the part file, so no partial data stays on disk.
            if (complete && !partFile.renameTo(toFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
