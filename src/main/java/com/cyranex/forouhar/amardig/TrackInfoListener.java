/*
 * Callback that is handed one track's fetched artist, album and year.
 */
package com.cyranex.forouhar.amardig;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
