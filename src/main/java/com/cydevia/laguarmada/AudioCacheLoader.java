package com.cydevia.laguarmada;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (written by AudioCacheSaver) into the map registered under that
 * name, creating and registering one when none is. Entries the registered map already holds are
 * kept, being newer than the file. Replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the
 * FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is stopped, so a load not yet handed over is dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A new map holding the items of the file, oldest first.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The whole file is read as text, and the stream is closed before parsing starts.
        String text;
        try (InputStream in = context.openFileInput(filename)) {
            text = Streams.readText(in);
        }
        // Items go straight into the item map and bypass trim, so a file with more items than the
        // capacity loads whole. Only a later merge trims.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONArray items = new JSONArray(text);
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.keep = json.getBoolean("keep");
                item.fileName = json.getString("fileName");
                // valueOf throws IllegalArgumentException for an unknown state name; it is caught
                // below together with JSON errors.
                item.state = CacheItem.State.valueOf(json.getString("state"));
                item.size = json.getInt("size");
                item.position = json.getInt("position");
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            // A malformed file ends as ERROR, not FILE_NOT_FOUND.
            throw new IOException("Unreadable cache file " + filename, ex);
        }
        return map;
    }

    @Override
    public void onDestroy() {
        // This only sets the flag. A read already under way finishes, and its result is then
        // dropped.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.FILENAME");
        String result;
        try {
            AudioCacheMap loaded = read(this, filename);
            // Checked after the read, so a stop during the read still drops the result.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // The registered map wins, because merge adds only the keys it lacks.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map != null) {
                    map.merge(loaded);
                } else {
                    AudioCacheService.registerCacheMap(filename, loaded);
                }
                result = "LOADED";
            }
        } catch (FileNotFoundException ex) {
            // A missing file gets its own reply. This catch must come before the IOException one,
            // since FileNotFoundException extends IOException.
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        // The result is the action's suffix, so receivers register one action per outcome.
        Intent reply = new Intent("com.cydevia.laguarmada.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cydevia.laguarmada.extra.FILENAME", filename);
        // Echoed back to the receiver, false when the request did not set it.
        reply.putExtra("com.cydevia.laguarmada.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cydevia.laguarmada.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
