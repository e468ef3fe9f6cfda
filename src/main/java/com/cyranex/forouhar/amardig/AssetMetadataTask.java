package com.cyranex.forouhar.amardig;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads artist, album and date of an asset with MediaMetadataRetriever; closes the descriptor.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    AssetMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        // MediaMetadataRetriever is AutoCloseable only from API 29: release it by hand.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] values) {
        reportTags(values);
    }
}
