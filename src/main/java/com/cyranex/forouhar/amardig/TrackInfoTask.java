package com.cyranex.forouhar.amardig;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Base of the track info tasks: reads in the background and reports to its listener in
 * onPostExecute, so a cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private static final String[] TAGS = { "artist", "album", "releaseDate" };
    private static final int[] KEYS = {
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_DATE };

    final MetadataTaskListener listener;

    TrackInfoTask(MetadataTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Artist, album and date of the retriever's data source (each null when missing).
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String[] values = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            values[i] = retriever.extractMetadata(KEYS[i]);
        }
        return values;
    }

    /**
     * Frees the retriever's native resources; release() throws IOException only from API 29.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    /**
     * Gives the listener each tag (the value as the item's title) and then the end, or the
     * failure when values is null.
     */
    void reportTags(String[] values) {
        if (values == null) {
            listener.onMetadataNotReceived();
            return;
        }
        for (int i = 0; i < TAGS.length; i++) {
            AudioItem item = new AudioItem();
            item.title = values[i];
            listener.onMetadataReceived(TAGS[i], item);
        }
        listener.onMetadataReceived();
    }
}
