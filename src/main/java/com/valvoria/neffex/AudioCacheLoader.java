/*
 * Handles each load request on the IntentService worker thread. It checks that the named private
 * file exists, reads it into a map sized by the service's default, and hands that map to
 * AudioCacheService unless the service was destroyed during the read. It then always sends one
 * local broadcast whose action ends in the result. The merge flag is not acted on here; it is only
 * echoed back, so whoever receives the answer decides what to do with the loaded map.
 */
package com.valvoria.neffex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache map from the app's private file named by EXTRA_FILENAME and registers it with
 * AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * stopped meanwhile) or ERROR, each with the file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile. It is
     * checked only once the read has finished, so a map read while the service is stopping is
     * dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // Stays ERROR for a null or empty name and for a read that throws IOException.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            if (!getFileStreamPath(fileName).exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap map = AudioCacheMap.load(this, fileName, AudioCacheService.defaultCacheSize());
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCache(fileName, map);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcastIntent = new Intent("com.valvoria.neffex.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
