package com.cyranex.forouhar.amardig;

/**
 * Results of the track info tasks. Called on the main thread.
 */
interface MetadataTaskListener {
    /**
     * One tag of an asset or file track ("artist", "album", "releaseDate"); the value is item.title.
     */
    void onMetadataReceived(String tag, AudioItem item);

    /**
     * All tags of an asset or file track have been given.
     */
    void onMetadataReceived();

    /**
     * Status of a live stream: StreamInfo.empty() for an empty page, null when it could not be read.
     */
    void onMetadataReceived(StreamInfo streamInfo);

    /**
     * The asset or file could not be read.
     */
    void onMetadataNotReceived();
}
