package com.cyranex.forouhar.amardig;

/**
 * Artist, album and year of a track.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
