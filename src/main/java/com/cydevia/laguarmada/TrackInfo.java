package com.cydevia.laguarmada;

import java.nio.charset.StandardCharsets;

/**
 * What an audio file tells of itself: its artist, title and album, each null when none.
 */
public class TrackInfo {
    /**
     * The size of an ID3v1 tag, which stands at the end of the file.
     */
    static final int ID3V1_SIZE = 128;

    public final String artist;
    public final String title;
    public final String album;

    public TrackInfo(String artist, String title, String album) {
        this.artist = artist;
        this.title = title;
        this.album = album;
    }

    /**
     * The tags of a file's last 128 bytes, or null when they hold no ID3v1 tag.
     */
    static TrackInfo fromId3v1(byte[] tail) {
        if (tail.length < ID3V1_SIZE || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G') {
            return null;
        }
        return new TrackInfo(field(tail, 33), field(tail, 3), field(tail, 63));
    }

    private static String field(byte[] tag, int offset) {
        int end = offset;
        while (end < offset + 30 && tag[end] != 0) {
            end++;
        }
        String value = new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
        return value.length() > 0 ? value : null;
    }
}
