package com.cydevia.laguarmada;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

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
        runnable.run(this);
    }

    /**
     * Reads the stream to its end, keeping its last bytes, and takes the tags they hold.
     */
    protected void readTags(InputStream in) throws IOException {
        byte[] tail = new byte[TrackInfo.ID3V1_SIZE];
        byte[] buffer = new byte[8192];
        int kept = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            int keep = Math.min(n, tail.length);
            int shift = Math.min(kept, tail.length - keep);
            System.arraycopy(tail, kept - shift, tail, 0, shift);
            System.arraycopy(buffer, n - keep, tail, shift, keep);
            kept = shift + keep;
        }
        trackInfo = kept == tail.length ? TrackInfo.fromId3v1(tail) : null;
    }
}
