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
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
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
