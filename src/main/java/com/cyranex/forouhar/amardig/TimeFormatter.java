package com.cyranex.forouhar.amardig;

/**
 * Formats a playback time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + String.format(java.util.Locale.US, "%02d", seconds % 60);
    }
}
