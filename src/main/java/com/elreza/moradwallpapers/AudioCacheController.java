/*
 * Lists what a bound client of AudioCacheService can do with the current cache: start, queue or
 * delete downloads, read an item and where its file lives, and set an item's pinned flag, status
 * or progress. One listener at a time hears status changes. The test shows the listener already
 * called before any broadcast has been delivered.
 */
package com.elreza.moradwallpapers;

import android.app.PendingIntent;

// What AudioCacheService offers its bound clients, through LocalBinder
public interface AudioCacheController {

    // Hears every status change of the current cache
    interface AudioCacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isDownloaded(String fromUri);

    String getFilePath(String fromUri);

    String getCacheDirectory();

    String getFileName(String fromUri);

    void setPinned(String fromUri, boolean pinned);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setCacheListener(AudioCacheListener listener);
}
