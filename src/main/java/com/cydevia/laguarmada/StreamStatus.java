package com.cydevia.laguarmada;

/**
 * The status a SHOUTcast server reports for a live stream on its /7.html page.
 */
public class StreamStatus {
    /**
     * Shared by every failed read, so its fields must not be changed.
     */
    private static final StreamStatus EMPTY = new StreamStatus();

    /**
     * Nonzero when the stream is online.
     */
    public int status;
    /**
     * The field order on the page differs from this order; see parse.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one shared status of a stream that reported none.
     */
    public static StreamStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the page's body: "current listeners,stream status,peak,max,unique,bitrate,song title",
     * inside HTML tags or not.
     *
     * @throws NumberFormatException when the line has fewer fields or one is not a number
     */
    static StreamStatus parse(String body) {
        // Tags are stripped and the line is split at most 7 ways, so commas in the song title stay
        // in it. E.g. "<body>3,1,10,100,7,128,A, B</body>" gives the title "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException("Not a stream status line: " + body);
        }
        StreamStatus result = new StreamStatus();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        // The second field is the stream status, not a listener count.
        result.status = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields[6].trim();
        return result;
    }
}
