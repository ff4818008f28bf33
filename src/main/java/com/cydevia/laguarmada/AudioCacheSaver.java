package com.cydevia.laguarmada;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Being written.)
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
