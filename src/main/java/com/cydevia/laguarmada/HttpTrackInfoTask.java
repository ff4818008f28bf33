/*
 * Opens the first uri with MediaMetadataRetriever and reads its tags through the inherited
 * readTags. Any failure sets failed instead of being thrown.
 */
package com.cydevia.laguarmada;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file on a web server.
 */
public class HttpTrackInfoTask extends TrackInfoTask<String> {

    public HttpTrackInfoTask(TrackInfoTaskRunnable runnable) {
        super(runnable);
    }

    @Override
    protected Void doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
                readTags(retriever);
            } finally {
                // Released in finally, so the retriever's native resources are freed even when
                // setDataSource or readTags throws.
                retriever.release();
            }
        } catch (IOException | RuntimeException ex) {
            failed = true;
        }
        return null;
    }
}
