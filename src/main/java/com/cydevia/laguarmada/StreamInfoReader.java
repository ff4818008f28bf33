package com.cydevia.laguarmada;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast status page /7.html at the stream's host and
 * port.
 */
final class StreamInfoReader {

    interface Listener {
        void onStreamInfo(StreamStatus streamInfo);

        /**
         * @param message the uri of the stream whose status could not be had
         * @param code    ERROR_CONNECTION or ERROR_FORMAT
         */
        void onError(String message, int code);
    }

    static final int ERROR_CONNECTION = -1;
    static final int ERROR_FORMAT = -3;

    private StreamInfoReader() {
    }

    /**
     * The stream's status, or the empty status after telling the listener what failed.
     */
    static StreamStatus read(String streamUri, Listener listener) {
        String body;
        try {
            Uri uri = Uri.parse(streamUri);
            URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // SHOUTcast answers its status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                body = Streams.readText(in);
            } finally {
                // Runs after the input stream is closed.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException ex) {
            listener.onError(streamUri, ERROR_CONNECTION);
            return StreamStatus.empty();
        }
        // A page that was read but cannot be parsed is told apart from a connection failure.
        try {
            return StreamStatus.parse(body);
        } catch (NumberFormatException ex) {
            listener.onError(streamUri, ERROR_FORMAT);
            return StreamStatus.empty();
        }
    }
}
