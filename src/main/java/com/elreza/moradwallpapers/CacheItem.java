/*
 * Mutable record of one cached audio item. AudioCacheMap sets the package-private fields directly,
 * and other packages read them through the getters.
 */
package com.elreza.moradwallpapers;

// One cached audio item: its file name in the cache folder, downloaded flag, status and progress
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    int progress;

    /**
     * "No item": a new item with no file name, not downloaded, READY and at progress 0.
     */
    public static CacheItem empty() {
        // A new object on every call, so changing it alters no map entry.
        return new CacheItem();
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
