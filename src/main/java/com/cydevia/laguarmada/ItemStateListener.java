package com.cydevia.laguarmada;

/**
 * Hears of each change of a cache item's state.
 */
public interface ItemStateListener {
    /**
     * Called with the item's key and the state it has just entered.
     */
    void onItemStateChanged(String key, CacheItem.State state);
}
