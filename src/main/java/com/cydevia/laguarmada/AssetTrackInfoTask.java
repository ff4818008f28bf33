package com.cydevia.laguarmada;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTaskRunnable runnable) {
        super(runnable);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        try (AssetFileDescriptor descriptor = descriptors[0];
             InputStream in = descriptor.createInputStream()) {
            readTags(in);
        } catch (IOException ex) {
            failed = true;
        }
        return null;
    }
}
