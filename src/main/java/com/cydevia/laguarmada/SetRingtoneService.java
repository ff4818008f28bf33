package com.cydevia.laguarmada;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Being written.)
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
