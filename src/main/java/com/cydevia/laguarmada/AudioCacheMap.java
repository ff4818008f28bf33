package com.cydevia.laguarmada;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's record of its items, keyed by uri, oldest first. Past its capacity it drops
 * the oldest item that is not kept, and deletes its file.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onCacheDeleted(String key, String path, boolean successful);
    }

    /**
     * A shared placeholder for "no cache"; never given listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, so setters can read a listener outside the lock and call it unlocked.
     */
    volatile ItemStateListener stateListener;
    volatile CacheDeleteListener deleteListener;
    /**
     * Insertion order is age: the first entry is the oldest, and trim walks from it. Putting an
     * existing key again does not make it newer. Guarded by this map's lock.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final int capacity;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The item under the key, or the empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Never returns null; the empty item stands for a null or missing key.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Not synchronized itself; getItem takes the lock.
     */
    public CacheItem.State getItemState(String key) {
        return getItem(key).state;
    }

    /**
     * The item under the key, added as the newest when there is none.
     */
    private CacheItem obtain(String key) {
        // The caller must hold the lock. When every older item is kept, trim drops the new item
        // itself. For example, with capacity 2 and two kept items, a third key is removed at once
        // and the caller writes to a detached item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // Read once into a local, so a listener changed concurrently cannot become null between
        // the check and the call.
        ItemStateListener listener = stateListener;
        if (listener != null) {
            listener.onItemStateChanged(key, state);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).keep = cached;
    }

    public boolean isCached(String key) {
        return getItem(key).keep;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * These are two separately locked steps, so a reader may see the new size with the old state.
     */
    public void setSizeAndState(String key, int size, CacheItem.State state) {
        setSize(key, size);
        setState(key, state);
    }

    public synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * A new unique file name, with the extension of the uri's path.
     */
    public String generateFileName(String uri) {
        // Example: ".../show/ep1.mp3?x=1" gives a random UUID followed by ".mp3". A last segment
        // without a dot gives no extension, and "a.tar.gz" gives ".gz".
        String path = Uri.parse(uri).getLastPathSegment();
        int dot = path != null ? path.lastIndexOf('.') : -1;
        return UUID.randomUUID().toString() + (dot >= 0 ? path.substring(dot) : "");
    }

    /**
     * The audio cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cydevia.laguarmada/files/audio_cache").getPath();
    }

    /**
     * The path of the item's file, empty when it has none.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        // Returns empty rather than null when there is no file, so callers test the length.
        return fileName != null && fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, which is released before this one is taken,
        // so the two locks are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The item objects are shared with the other map, not copied.
                    items.put(entry.getKey(), entry.getValue());
                    // Trimming after each added item can drop older entries of this map or the
                    // item just added.
                    trim();
                }
            }
        }
    }

    /**
     * Drops the oldest items that are not kept while past the capacity, deleting their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The loop stops at the capacity, or when only kept items remain, so the map can stay over
        // capacity. For example, capacity 3 with 5 items of which 3 are kept drops the 2 oldest
        // unkept items and ends at 3.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().keep) {
                String path = getPath(entry.getKey());
                // The path is read before removal, because getPath looks the item up by key and
                // would get the empty item afterwards.
                it.remove();
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as deleted.
                    boolean deleted = !file.exists() || file.delete();
                    // The listener is called with the lock held, since every caller of trim holds
                    // it.
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onCacheDeleted(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }
}
