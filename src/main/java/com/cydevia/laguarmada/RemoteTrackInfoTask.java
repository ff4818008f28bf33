package com.cydevia.laguarmada;

/**
 * Reads a live stream's status page.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private final StreamInfoReader.Listener errorListener;

    /**
     * @param errorListener told when the status page cannot be read
     */
    public RemoteTrackInfoTask(TrackInfoTaskRunnable runnable, StreamInfoReader.Listener errorListener) {
        // The runnable is called on the main thread when the read ends.
        super(runnable);
        this.errorListener = errorListener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        // Only the first uri is read. On failure the listener is told on this background thread,
        // and the status is the shared empty one.
        streamStatus = StreamInfoReader.read(uris[0], errorListener);
        return null;
    }
}
