/*
 * Runs queued downloads on the IntentService worker thread and reports each stage through local
 * broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the destination,
 * holds a Wi-Fi lock and hands the transfer to DownloadUtils.download with a ProgressNotifier. The
 * outcome becomes a DOWNLOADED, CANCELLED or ERROR broadcast. Cancel requests arrive in
 * onStartCommand on the main thread, are matched against the fromUri and timestamp of the running
 * download, and set the volatile cancelled flags that the worker reads. The broadcast helpers copy
 * the given intent's extras so receivers can match replies to requests.
 */
package com.valvoria.neffex;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URI of the download in progress, written by the worker thread and compared in onStartCommand
     * on the main thread; volatile so that thread sees the latest value.
     */
    private volatile String fromUri;
    /**
     * Request time of the current download; 0 means none was given, which turns off the staleness
     * check in onStartCommand.
     */
    private volatile long timestamp;
    /**
     * Checked after downloadFile returns, so a cancel takes precedence over the success broadcast.
     */
    private volatile boolean cancelled; // set when the download is cancelled
    /**
     * Set in onCreate; every broadcast helper uses it, so none may run before the service is
     * created.
     */
    LocalBroadcastManager broadcastManager;
    volatile ProgressNotifier progressListener;	// listener of the running download, used to signal cancellation

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file when it already exists and overwrite is false, or when
     * DownloadUtils.download completes. Returns null on null inputs, or on IOException after an
     * ERROR broadcast. A directory path gets a file name guessed from the URI, e.g. a URI ending
     * in /song.mp3 with toPath /sdcard/Music gives /sdcard/Music/song.mp3.
     */
    private File downloadFile(String fromUri, String toPath, String acceptType, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File toFile = null;

        if(fromUri == null || toPath == null)
            return toFile;

        // Check if save path is a directory.
        toFile = new File(toPath);
        if (toFile.isDirectory()) {							// Save path is a directory, lets try to guess filename from url.
            String strFileName = URLUtil.guessFileName(fromUri, null, null);
            // This is thrown before the try block, so no error broadcast is sent and the exception
            // leaves onHandleIntent.
            if(strFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, strFileName);
        }
        if (!overwrite && toFile.exists()) {				// Don't download if file exists and not overwriting.
            return toFile;
        }

        String toPath2, fromUri2;

        // Create a wifi lock to prevent sleeping while downloading.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                // Devices that reject the lock throw here; the download then goes ahead without
                // it.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            toPath2 = toFile.getAbsolutePath();					// Get absolute path of destination file.
            fromUri2 = fromUri;									// Copy fromUri to effectively final variable.

            Intent broadcastIntent = new Intent();						// Send start downloading broadcast.
            broadcastIntent.setAction("com.valvoria.neffex.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null)											// Copy over original intent extras.
            	broadcastIntent.putExtras(intent.getExtras());
            // Put after the copied extras so these values replace any same-named keys from the
            // request; the other broadcast helpers follow the same order.
            broadcastIntent.putExtra("com.valvoria.neffex.extra.FROM_URI", fromUri2);
            broadcastIntent.putExtra("com.valvoria.neffex.extra.TO_PATH", toPath2);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Stored in the field before the transfer starts, so onStartCommand or onDestroy on
            // the main thread can set its cancelled flag mid-download; the copied intent gives
            // progress broadcasts their own request object.
            progressListener = new ProgressNotifier(fromUri2, new Intent(intent));
            DownloadUtils.download(fromUri2, toFile, acceptType, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {								// Send downloading error broadcast.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on success and on error alike, so the lock is released on every exit from the
            // try block.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        // Reached only after an IOException, whose error broadcast has already been sent.
        return null;
    }

    /**
     * Called from onStartCommand with the cancel intent and from onHandleIntent with the download
     * request, so each call copies the extras of a different intent.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.neffex.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null && originalIntent.getExtras() != null)
        	intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.valvoria.neffex.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * errorMessage is the exception or resource text; fromUri may be null when the request lacked
     * it.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.neffex.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
        	intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.valvoria.neffex.extra.FROM_URI", fromUri);
        intent.putExtra("com.valvoria.neffex.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so the broadcast helpers can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signal cancelled
        cancelled = true;
        // Stopping the service, including through stopSelf after a cancel, marks the running
        // listener cancelled too, so the worker stops sending progress.
        if(progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has already taken effect in onStartCommand; it is no download.
        if("com.valvoria.neffex.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.valvoria.neffex.extra.FROM_URI");
        // Defaults to 0 when absent, which onStartCommand treats as having no timestamp.
        timestamp = intent.getLongExtra("com.valvoria.neffex.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.valvoria.neffex.extra.TO_PATH");
        String acceptType = intent.getStringExtra("com.valvoria.neffex.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.valvoria.neffex.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra("com.valvoria.neffex.extra.OVERWRITE", true);

        if(fromUri == null || toPath == null) {								// Send error broadcast for invalid parameters.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result without a cancel sends nothing more here, because downloadFile already
        // broadcast the error.
        File file = downloadFile(fromUri, toPath, acceptType, unacceptableMimeTypes, overwrite, intent);

        if(cancelled)														// Check for cancel
            broadcastCancelled(fromUri, intent);							// and send cancelled broadcast.
        else if(file != null)												// Send successful broadcast.
            broadcastSuccess(fromUri, file.getAbsolutePath(), intent);
    }

    private void broadcastSuccess(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.neffex.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
        	intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.valvoria.neffex.extra.FROM_URI", fromUri);
        intent.putExtra("com.valvoria.neffex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Progress listener to send progress broadcasts.
     */
    final class ProgressNotifier implements DownloadUtils.ProgressListener {
        /**
         * Expected size from setTotalBytes; it is 0 until then, which puts the report interval at
         * its 2097152-byte floor.
         */
        private long totalBytes;
        private String fromUri;
        private Intent intent;
        /**
         * Written from the main thread in onStartCommand or onDestroy and read by onProgress on
         * the worker thread.
         */
        volatile boolean cancelled; // set to stop the running download
        /**
         * Construct ProgressNotifier for the given fromUri.
         */
        ProgressNotifier(String fromUri, Intent intent) { this.fromUri = fromUri; this.intent = intent; }
        /**
         * Return the number of bytes to read before reporting.
         */
        @Override
        public final int getReportInterval() {
            // The interval is 5% of the total with a floor of 2097152 bytes: a total of
            // 100,000,000 gives 5,000,000, while 10,000,000 gives 500,000 and so falls back to
            // 2097152.
            double d = totalBytes;
            d *= 0.05;
            return (int)d > 2097152 ? (int)d : 2097152;		// 2mb default
        }
        /**
         * Set the total number of bytes expected.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        /**
         * Send progress broadcast for the given number of bytes read.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts go out and true is returned to the
            // caller.
            if(!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }
    };

    /**
     * Send progress broadcast for the given number of bytes read.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        // Carries both byte counts so receivers can compute a fraction; totalBytes is whatever
        // setTotalBytes last stored.
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.valvoria.neffex.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
        	progressIntent.putExtras(intent.getExtras());
        progressIntent.putExtra("com.valvoria.neffex.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.valvoria.neffex.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.valvoria.neffex.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can act while
        // onHandleIntent is still busy with an earlier download.
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals("com.valvoria.neffex.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.valvoria.neffex.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.valvoria.neffex.extra.TIMESTAMP", 0);
                boolean okTimestamp = true;
                // A cancel stamped earlier than the running download, e.g. 100 against 200, is
                // stale and ignored; a zero on either side skips this check.
                if(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                	okTimestamp = false;
                // Because && binds tighter than ||, a cancel without FROM_URI stops whatever is
                // running whatever its timestamp; otherwise the URI must be non-empty, equal the
                // current one and pass the timestamp check.
                if(fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && okTimestamp) {
                    cancelled = true;	// Signal cancelled
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    // Stops the service, which also runs onDestroy.
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued here and is later skipped by the first check in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
