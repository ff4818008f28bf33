package com.cydevia.laguarmada;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: SET_DOWNLOADED marks KEY
 * cached and DOWNLOADED, with the file at PATH, in the cache AUDIO_CACHE_FILENAME (the map
 * registered under it, else the file's contents) and saves that file. Replies SAVED, CANCELLED or
 * ERROR with every extra of the request, so KEY, PATH and the downloader's extras go back.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set when the service is stopped, so an update not yet written is dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, with no reply.
        if (intent == null || !"com.cydevia.laguarmada.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.cydevia.laguarmada.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cydevia.laguarmada.extra.KEY");
        String path = intent.getStringExtra("com.cydevia.laguarmada.extra.PATH");
        String result = "ERROR";
        try {
            // A registered map is updated in place. Otherwise the file is loaded, and a missing
            // file starts an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException ex) {
                    // This map is never registered, so only the written file keeps the update.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Only the file name is stored; getPath rebuilds the full path from the cache
                // directory.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                // State is set last, so the state listener already sees the file name and keep
                // flag.
                map.setState(key, CacheItem.State.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException ex) {
            // ERROR
        }
        Intent reply = new Intent("com.cydevia.laguarmada.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is echoed, including KEY and PATH.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
