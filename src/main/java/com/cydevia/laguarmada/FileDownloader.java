package com.cydevia.laguarmada;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time, sending ACCEPT_HEADER and
 * refusing an answer whose content type is one of UNACCEPTABLE_MIME_TYPES. Broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each echoing FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT and
 * AUDIO_CACHE_FILENAME. A partial file is deleted on cancel or error.
 */
public class FileDownloader extends IntentService {
    /**
     * CANCEL is acted on in onStartCommand; onHandleIntent only skips it when its turn comes.
     */
    private static final String ACTION_CANCEL = "com.cydevia.laguarmada.FileDownloader.action.CANCEL";
    /**
     * The uri being downloaded, and its connection once opened. Both are read by CANCEL on the
     * main thread while the worker thread downloads.
     */
    private volatile String currentUri;
    private volatile HttpURLConnection connection;
    /**
     * Set by CANCEL on the calling thread and polled by the copy loop on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * When each uri was last cancelled. A queued request for it made before then (its TIMESTAMP)
     * is dropped when its turn comes.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, on the calling thread, because onHandleIntent runs queued intents
     * one at a time and would reach it only after the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.cydevia.laguarmada.extra.FROM_URI");
            if (uri != null) {
                // With no TIMESTAMP the cancel is stamped now, which drops every queued request
                // for the uri made up to now.
                cancelTimes.put(uri, intent.getLongExtra("com.cydevia.laguarmada.extra.TIMESTAMP", System.currentTimeMillis()));
                // Only the running download is stopped here; queued ones are dropped later by
                // their cancel time.
                if (uri.equals(currentUri)) {
                    cancelled = true;
                    // Closing the connection ends a read that is waiting for the server. It is
                    // closed off this thread, as closing may itself wait on the network.
                    HttpURLConnection conn = connection;
                    if (conn != null) {
                        new Thread(conn::disconnect).start();
                    }
                }
            }
        }
        // The cancel intent is still queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A broadcast of the result, echoing the request's extras that the cache service reads.
     */
    private Intent reply(String result, Intent request) {
        // The action ends in the result name, e.g. ...broadcast.PROGRESS.
        Intent reply = new Intent("com.cydevia.laguarmada.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cydevia.laguarmada.extra.FROM_URI", request.getStringExtra("com.cydevia.laguarmada.extra.FROM_URI"));
        reply.putExtra("com.cydevia.laguarmada.extra.TO_PATH", request.getStringExtra("com.cydevia.laguarmada.extra.TO_PATH"));
        reply.putExtra("com.cydevia.laguarmada.extra.AUTOPLAY", request.getBooleanExtra("com.cydevia.laguarmada.extra.AUTOPLAY", false));
        reply.putExtra("com.cydevia.laguarmada.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.cydevia.laguarmada.extra.AUTOPLAY_INTENT"));
        reply.putExtra("com.cydevia.laguarmada.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.cydevia.laguarmada.extra.AUDIO_CACHE_FILENAME"));
        return reply;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.cydevia.laguarmada.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.cydevia.laguarmada.extra.TO_PATH");
        if (fromUri == null || toPath == null) {
            return;
        }
        // Set before the cancel times are read, so a CANCEL that comes in between is seen by one
        // of the two.
        cancelled = false;
        currentUri = fromUri;
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal times count as cancelled. A request without TIMESTAMP counts as made at 0, so any
        // cancel of its uri drops it.
        if (cancelTime != null && cancelTime >= intent.getLongExtra("com.cydevia.laguarmada.extra.TIMESTAMP", 0)) {
            currentUri = null;
            send(reply("CANCELLED", intent));
            return;
        }
        File file = new File(toPath);
        // An existing file is left in place unless OVERWRITE is set; this early return deletes
        // nothing.
        if (file.exists() && !intent.getBooleanExtra("com.cydevia.laguarmada.extra.OVERWRITE", false)) {
            currentUri = null;
            send(reply("ERROR", intent).putExtra("com.cydevia.laguarmada.extra.ERROR_MESSAGE", "File exists: " + toPath));
            return;
        }
        send(reply("DOWNLOADING", intent));
        String error = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            // A timeout throws an IOException and ends as ERROR.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.cydevia.laguarmada.extra.ACCEPT_HEADER");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            // Published only after setup. A CANCEL before this sets just the flag, which stops the
            // loop before its first read.
            connection = conn;
            int code = conn.getResponseCode();
            // Parameters and case are dropped: "Audio/MPEG; charset=x" gives "audio/mpeg", so
            // refused types must be lower case and bare.
            String type = conn.getContentType() != null ? conn.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.cydevia.laguarmada.extra.UNACCEPTABLE_MIME_TYPES");
            // Only 200 succeeds; any other code, 206 included, is an ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + conn.getResponseMessage();
            } else if (refused != null && refused.contains(type)) {
                error = "Unacceptable content type " + type;
            } else {
                // -1 when the server sends no length, and sent as TOTAL_BYTES unchanged.
                long total = conn.getContentLengthLong();
                long bytes = 0;
                // 0 makes the first chunk always send progress.
                long nextProgress = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // cancelled is checked before each read, so a cancel lets at most one more 8
                    // KB chunk through.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // At most two progress broadcasts a second.
                        long now = SystemClock.elapsedRealtime();
                        if (now >= nextProgress) {
                            nextProgress = now + 500;
                            send(reply("PROGRESS", intent)
                                    .putExtra("com.cydevia.laguarmada.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.cydevia.laguarmada.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            }
        } catch (IOException ex) {
            error = ex.toString();
        } finally {
            // Cleared before the result is sent, so a late CANCEL finds no download to stop.
            connection = null;
            currentUri = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (cancelled || error != null) {
            // With OVERWRITE an existing file is deleted here too, even when the failure came
            // before any byte was written.
            file.delete();
            // Cancel wins over error, as the disconnect from CANCEL usually makes the read fail as
            // well.
            send(cancelled ? reply("CANCELLED", intent)
                    : reply("ERROR", intent).putExtra("com.cydevia.laguarmada.extra.ERROR_MESSAGE", error));
        } else {
            send(reply("DOWNLOADED", intent));
        }
    }
}
