/*
 * Writes a registered cache map back to its app-private file on the IntentService worker thread,
 * as a foreground service. It reports SAVED or ERROR by local broadcast with FILENAME. Its static
 * startForeground also builds the notification for AudioCacheUpdater.
 */
package com.elreza.moradwallpapers;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache registered under FILENAME to the app file of that name
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must call startForeground soon after starting
     * on Android O and later.
     */
    static void startForeground(Service service, int id) {
        // Posts to the "audio_cache" channel, which the test expects the START command to create.
        // The saver uses id 2 and AudioCacheUpdater uses id 3.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every start, before the intent is queued, so
        // the foreground call comes right after each start.
        startForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR is the default and stays when nothing is registered under the name or writeTo
        // fails.
        Intent result = new Intent("com.elreza.moradwallpapers.AudioCacheSaver.broadcast.ERROR");
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(fileName));
                result.setAction("com.elreza.moradwallpapers.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                // Sent as ERROR
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.elreza.moradwallpapers.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Removes the notification after each request.
        stopForeground(true);
    }
}
