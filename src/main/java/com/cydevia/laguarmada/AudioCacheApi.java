/*
 * Declares what callers may do with the audio cache: change the recorded fields of an item found
 * by its key, ask whether it is present or cached, find its file and folder, and ask for a delete
 * or download by uri.
 */
package com.cydevia.laguarmada;

/**
 * What clients may ask of the audio cache.
 */
public interface AudioCacheApi {
    void setItemState(String key, CacheItem.State state);

    void setItemKeep(String key, boolean keep);

    void setItemSize(String key, int size);

    void setItemSizeAndState(String key, int size, CacheItem.State state);

    void setItemPosition(String key, int position);

    boolean deleteItem(String fromUri);

    boolean downloadItem(String fromUri);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();
}
