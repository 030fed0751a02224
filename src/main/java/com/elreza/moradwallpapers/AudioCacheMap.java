/*
 * Holds the items of one cache, keyed by source URI, in an access-ordered LinkedHashMap capped at
 * a fixed capacity. Every insertion goes through put, which evicts the least recently used items
 * and deletes their audio files in the background through FileDeleteTask. Reads and changes of the
 * map lock on the instance, while the status listener is called after the lock is released.
 * writeTo and readFrom persist the items in recency order through AtomicFile, so a reload rebuilds
 * the same order, and mergeFrom folds another map into this one.
 */
package com.elreza.moradwallpapers;

import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// Cache items keyed by their source URI. Beyond its capacity the least recently used item goes.
public class AudioCacheMap {

    // The shared "no map"
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Told the result of deleting the file of an item that went
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * Not persisted by writeTo, so a map built for readFrom has none until one is set.
     */
    public AudioCacheController.AudioCacheListener statusListener;
    /**
     * Looked up when a background delete finishes, not when the item is evicted, so a change made
     * in between still gets the result.
     */
    public FileDeleteListener deleteListener;
    /**
     * put evicts anything beyond this count; with 0, as in EMPTY, every item put is evicted at
     * once and the map stays empty.
     */
    private final int capacity;
    // Access order: iteration starts with the least recently used item
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * An unknown URI gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String fromUri) {
        // On the access-ordered map a get counts as a use and moves the item to the end, so
        // reading an item protects it from the next eviction.
        CacheItem item = items.get(fromUri);
        // The fallback is a fresh object that is not stored, so changing it changes no entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String fromUri) {
        // containsKey does not count as a use, so checking for an entry leaves its place in the
        // eviction order.
        return items.containsKey(fromUri);
    }

    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * "" while the item has no file name.
     */
    public String getFilePath(String fromUri) {
        String fileName = getFileName(fromUri);
        // The length check keeps an empty name from yielding the directory itself; with the name
        // "x.mp3" the result is x.mp3 inside getDirectory().
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    // The audio folder on the device's storage
    public String getDirectory() {
        // The public Music directory on external storage; it ignores the map's state, so every map
        // keeps its files in this one folder.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * The same URI always gives the same name. The URI's file extension is kept.
     */
    public String generateFileName(String fromUri) {
        // A name-based UUID, from the MD5 of the URI's UTF-8 bytes, depends only on the URI, so
        // one URI always maps to the same file across runs and maps.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        return extension.length() > 0 ? name + "." + extension : name;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        // obtain creates and inserts a missing item, so each of these setters can evict the least
        // recently used item.
        obtain(fromUri).fileName = fileName;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // Only the field update is locked; the listener runs after the lock is released, so a
        // listener that calls back into this map or blocks does not hold the lock.
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        notifyStatus(fromUri, status);
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(fromUri, status);
    }

    /**
     * Puts every item of other into this map, replacing the items of the same URIs.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together, even when two maps merge into each other at the same time.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Each entry goes through put in the other map's recency order and may evict this
                // map's oldest items; the CacheItem objects are shared with other. In the test, a
                // at progress 1 here and 2 in other ends at 2, and b is added.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes every item, least recently used first, to the file. Listeners are left out.
     */
    public void writeTo(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        // Until finishWrite commits, AtomicFile.openRead still returns the previous content, and
        // failWrite keeps it, so readFrom never sees a half-written file.
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            // The count and the records are written under one lock, so the count always matches
            // the records that follow.
            synchronized (this) {
                out.writeInt(items.size());
                // Each record holds the URI, file name, downloaded flag, status name and progress,
                // in that order; readFrom reads the same fields in the same order.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.downloaded);
                    // The enum name is stored, so renaming a CacheStatus constant makes older
                    // files fail in readFrom with IllegalArgumentException.
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
            }
            // Pushes the buffered bytes into the stream before finishWrite commits it.
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            // Rethrown after the rollback so the caller can report the failure.
            throw e;
        }
    }

    /**
     * Adds the items written by writeTo. A missing file throws FileNotFoundException, an unknown
     * status IllegalArgumentException.
     */
    public void readFrom(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()))) {
            // A count of zero or less reads nothing.
            for (int count = in.readInt(); count > 0; count--) {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException on an unknown name, and the items read
                // before it stay in this map.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    // Items go through put in file order, oldest first, which rebuilds the recency
                    // order. With more items than the capacity the earliest are evicted and their
                    // files deleted: capacity 2 and items a, b, c keep b and c.
                    put(fromUri, item);
                }
            }
        }
    }

    /**
     * Callers hold this map's lock. A missing item is created and inserted, which can evict
     * others.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    // Beyond the capacity the least recently used items go, and their files are deleted
    private void put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
        // The iterator is taken after the insert, so the new item is last and the eldest comes
        // first; with capacity 0 the loop removes the new item itself.
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            String fileName = entry.getValue().fileName;
            final String path = new File(getDirectory(), fileName).getPath();
            // new File(dir, "") names the directory itself, so an item with an empty name deletes
            // nothing; an item whose file is absent is dropped without a callback.
            if (fileName.length() > 0 && new File(path).exists()) {
                final String evictedUri = entry.getKey();
                // The delete runs in the background and reports later; the listener field is read
                // only when it finishes.
                new FileDeleteTask(deleted -> {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(evictedUri, path, deleted);
                    }
                }).execute(path);
            }
        }
    }

    private void notifyStatus(String fromUri, CacheItem.CacheStatus status) {
        // Copied to a local so the null check and the call see the same listener.
        AudioCacheController.AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }
}
