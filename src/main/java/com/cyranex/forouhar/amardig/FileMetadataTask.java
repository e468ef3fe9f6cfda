package com.cyranex.forouhar.amardig;

import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and date of a file (its path) with MediaMetadataRetriever.
 */
class FileMetadataTask extends TrackInfoTask<String, String[]> {
    FileMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... paths) {
        // MediaMetadataRetriever is AutoCloseable only from API 29: release it by hand.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] values) {
        reportTags(values);
    }
}
