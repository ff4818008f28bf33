package com.cydevia.laguarmada;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Being written.)
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
