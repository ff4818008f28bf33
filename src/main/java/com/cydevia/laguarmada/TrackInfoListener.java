package com.cydevia.laguarmada;

/**
 * Hears the tags read from an audio file.
 */
public interface TrackInfoListener {
    /**
     * Gets the tags read from a file.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
