package com.cydevia.laguarmada;

/**
 * What an audio file tells of itself: its artist, title and album, each null when none.
 */
public class TrackInfo {
    /**
     * Any of the three may be null, but not all three when built by readTags.
     */
    public final String artist;
    public final String title;
    public final String album;

    public TrackInfo(String artist, String title, String album) {
        this.artist = artist;
        this.title = title;
        this.album = album;
    }
}
