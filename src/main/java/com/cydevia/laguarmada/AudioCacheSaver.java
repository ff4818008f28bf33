package com.cydevia.laguarmada;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder, as a JSON array of its items, oldest first. Replies SAVED, CANCELLED or
 * ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set when the service is stopped, so a save not yet written is dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache service starts this one with startForegroundService, so it must go to the
     * foreground at once. The channel is the one the cache service creates.
     */
    static void enterForeground(Service service) {
        // startForeground must follow startForegroundService within a few seconds, so onCreate
        // calls this before any intent is handled.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(service.getString(R.string.app_name))
                        .build());
    }

    /**
     * Writes the map's items to the file, replacing what it held.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        JSONArray items = new JSONArray();
        try {
            // The JSON is built under the map's lock as one consistent snapshot, and the file is
            // written after the lock is released.
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // The field names and the enum name used for state must match what
                    // AudioCacheLoader.read parses.
                    items.put(new JSONObject().put("key", entry.getKey()).put("keep", item.keep)
                            .put("fileName", item.fileName).put("state", item.state.name())
                            .put("size", item.size).put("position", item.position));
                }
            }
        } catch (JSONException ex) {
            throw new IOException("Cannot write cache file " + filename, ex);
        }
        // MODE_PRIVATE replaces the file, so it holds only this snapshot.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
        // With no map registered under the filename, the reply is ERROR; the saver never reads the
        // file.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A stop before handling drops the save even when a map is registered.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException ex) {
                // ERROR
            }
        }
        // As with the loader, the result is the action's suffix.
        Intent reply = new Intent("com.cydevia.laguarmada.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cydevia.laguarmada.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
