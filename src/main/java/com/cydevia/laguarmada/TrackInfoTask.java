package com.cydevia.laguarmada;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches what is known of a track off the main thread: a live stream's status, or a file's tags.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {

    /**
     * Called on the main thread when the task ends.
     */
    public interface TrackInfoTaskRunnable {
        void run(TrackInfoTask task);
    }

    private final TrackInfoTaskRunnable runnable;
    /**
     * The empty status by default, so a file task reports no stream status.
     */
    protected StreamStatus streamStatus = StreamStatus.empty();
    /**
     * The file's tags, null when it has none.
     */
    protected TrackInfo trackInfo;
    /**
     * Whether the file could not be read.
     */
    protected boolean failed;

    protected TrackInfoTask(TrackInfoTaskRunnable runnable) {
        this.runnable = runnable;
    }

    public StreamStatus getStreamStatus() {
        return streamStatus;
    }

    public TrackInfo getTrackInfo() {
        return trackInfo;
    }

    public boolean hasFailed() {
        return failed;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread, after doInBackground has set the results.
        runnable.run(this);
    }

    /**
     * Takes the title, artist and album the retriever finds in its data source.
     */
    protected void readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // Null when the file has none of the three tags, so callers can tell "no tags" apart from
        // a partial set.
        trackInfo = artist != null || title != null || album != null ? new TrackInfo(artist, title, album) : null;
    }
}
