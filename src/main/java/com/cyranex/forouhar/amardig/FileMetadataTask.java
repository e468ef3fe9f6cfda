package com.cyranex.forouhar.amardig;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads artist, album and date of a file (its path) with MediaMetadataRetriever.
 */
class FileMetadataTask extends TrackInfoTask<String, String[]> {
    FileMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... paths) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] values) {
        reportTags(values);
    }
}
