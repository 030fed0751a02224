/*
 * Handles SET_DOWNLOADED on the worker thread: it marks KEY as downloaded in the cache named by
 * AUDIO_CACHE_FILENAME and writes that cache to its file. When a map is registered under that name
 * it edits that map, so the live cache and its listener see the change. Otherwise it edits the
 * file's own content. A SAVED or ERROR broadcast carries the request's extras back.
 */
package com.elreza.moradwallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Records a finished download in the cache file that it was asked for from
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares the saver's notification, under id 3 rather than the saver's 2.
        AudioCacheSaver.startForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.elreza.moradwallpapers.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheFileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elreza.moradwallpapers.extra.KEY");
        String path = intent.getStringExtra("com.elreza.moradwallpapers.extra.PATH");
        Intent result = new Intent("com.elreza.moradwallpapers.AudioCacheUpdater.broadcast.ERROR");
        try {
            // The registered map of that file, else the file itself, else a new map
            AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
            File file = getFileStreamPath(cacheFileName);
            // A missing file is not an error: the map starts empty, and writeTo creates the file.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            // Only the name is kept; getFilePath later joins it to getDirectory.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // setStatus calls the map's status listener, if one is set, so a registered map
            // reports DOWNLOADED to it.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.writeTo(file);
            result.setAction("com.elreza.moradwallpapers.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | IllegalArgumentException e) {
            // Sent as ERROR
        }
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as received
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
