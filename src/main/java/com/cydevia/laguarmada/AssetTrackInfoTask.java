/*
 * Reads the media tags of one bundled file on a background thread: it hands a retriever bound to
 * the descriptor to the inherited readTags, and sets failed instead of throwing.
 */
package com.cydevia.laguarmada;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTaskRunnable runnable) {
        super(runnable);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The start offset and length keep the retriever to this file's own bytes inside
                // the larger file the descriptor points into.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                readTags(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException ex) {
            failed = true;
        }
        return null;
    }
}
