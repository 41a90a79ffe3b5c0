/*
 * Writes a registered cache map on the IntentService worker thread and reports the outcome by
 * local broadcast. The map is looked up by file name only when the request is handled, so whatever
 * map is registered under that name at that moment gets written. Because onCreate runs before any
 * onHandleIntent, startForeground has always been called before a save begins.
 */
package com.valvoria.neffex;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under EXTRA_FILENAME to the app's
 * private file of that name. Answers SAVED, CANCELLED (the service was stopped meanwhile) or ERROR
 * (no such map, or the write failed), each with the file name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The updater passes 2, so the two services post their foreground notifications under
     * different ids.
     */
    private static final int NOTIFICATION_ID = 1;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this, NOTIFICATION_ID);
    }

    /**
     * The saver and the updater are started with startForegroundService, so from Android O on they
     * have to enter the foreground.
     */
    static void enterForeground(Service service, int notificationId) {
        // Below O no notification is posted. On O and later, the "audio_cache" channel has to
        // exist for the notification to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // Checked only before the write; once save has started, it runs to completion.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.valvoria.neffex.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
