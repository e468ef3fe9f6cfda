package com.cyranex.forouhar.amardig;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
