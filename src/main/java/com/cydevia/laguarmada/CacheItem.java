package com.cydevia.laguarmada;

/**
 * What the audio cache knows of one track: its state, its file and where playback stopped.
 */
public class CacheItem {
    public enum State {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * empty() always returns this one instance, so every caller shares the same object and fields.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Whether the downloaded file is kept (pinned) in the cache.
     */
    public boolean keep;
    /**
     * Starts empty, not null.
     */
    public String fileName = "";
    public State state = State.NONE;
    public int size;
    /**
     * Where playback of the track stopped, in milliseconds.
     */
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
