/*
 * Runs on the IntentService worker thread, one request at a time. It reads the app-private file
 * named by FILENAME into a new AudioCacheMap sized by AudioCacheService.getCacheCapacity. Only
 * when the whole read succeeds does it register that map with AudioCacheService.putCache. A local
 * broadcast of LOADED, FILE_NOT_FOUND or ERROR then reports the outcome.
 */
package com.elreza.moradwallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the app file FILENAME into a new map and registers it under that name
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        Intent result = new Intent();
        try {
            // readFrom runs before putCache, so a missing or unreadable file leaves the registry
            // as it was.
            cache.readFrom(getFileStreamPath(fileName));
            AudioCacheService.putCache(fileName, cache);
            result.setAction("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it has to be caught before the wider
            // catch below to get its own action.
            result.setAction("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | IllegalArgumentException e) {
            result.setAction("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.ERROR");
        }
        // FILENAME and MERGE_AND_DELETE go back as received
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
