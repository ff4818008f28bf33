package com.cydevia.laguarmada;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Being written.)
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
