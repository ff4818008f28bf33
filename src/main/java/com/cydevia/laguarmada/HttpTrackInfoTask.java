package com.cydevia.laguarmada;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a file on a web server.
 */
public class HttpTrackInfoTask extends TrackInfoTask<String> {

    public HttpTrackInfoTask(TrackInfoTaskRunnable runnable) {
        super(runnable);
    }

    @Override
    protected Void doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                readTags(in);
            }
        } catch (IOException | RuntimeException ex) {
            failed = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
