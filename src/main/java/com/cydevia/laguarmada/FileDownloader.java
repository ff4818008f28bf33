package com.cydevia.laguarmada;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Being written.)
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
