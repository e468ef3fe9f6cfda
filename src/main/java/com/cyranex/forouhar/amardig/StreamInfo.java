package com.cyranex.forouhar.amardig;

/**
 * Figures of a SHOUTCAST v1 status page (/7.html). online is the stream status (1 while a source
 * feeds the server); listenerLimit and maxListeners are both the server's max listeners.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, "");

    final int online;
    final int listeners;
    final int listenerLimit;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String name;

    StreamInfo(int listeners, int online, int peakListeners, int maxListeners, int bitrate, String name) {
        this.listeners = listeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.listenerLimit = maxListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * The song title the server gives, "" when none.
     */
    String getName() {
        return name;
    }

    /**
     * The one instance that stands for an empty status page.
     */
    static StreamInfo empty() {
        return EMPTY;
    }
}
