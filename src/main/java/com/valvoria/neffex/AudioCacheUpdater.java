/*
 * Handles only the SET_DOWNLOADED action. It prefers the map AudioCacheService has registered
 * under the file name, so the in-memory state and the file stay in step. Failing that, it reads
 * the file, or starts an empty map when no file exists. It then marks the key as cached at its
 * path and sets DOWNLOADED, which notifies that map's status listener, and saves. Like the saver,
 * it enters the foreground in onCreate.
 */
package com.valvoria.neffex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, saved at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one. The map registered under that name
 * is updated when there is one, else the file's map, and the result is written to the file. Answers
 * SAVED, CANCELLED (the service was stopped meanwhile) or ERROR with the request's extras (KEY, PATH,
 * the autoplay ones).
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return without any broadcast, so a sender gets no answer for them.
        if (!"com.valvoria.neffex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String fileName = intent.getStringExtra("com.valvoria.neffex.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.valvoria.neffex.extra.KEY");
        final String path = intent.getStringExtra("com.valvoria.neffex.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null)
                    map = getFileStreamPath(fileName).exists()
                            ? AudioCacheMap.load(this, fileName, AudioCacheService.defaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // Each setter takes the map's lock separately, so another thread can see the item
                // cached before its status changes.
                map.setCached(key, true);
                map.setPath(key, path);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.valvoria.neffex.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied onto the answer, so the receiver can match it to the KEY
        // and PATH it sent.
        if (intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
