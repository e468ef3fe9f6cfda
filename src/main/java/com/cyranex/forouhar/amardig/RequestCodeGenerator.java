package com.cyranex.forouhar.amardig;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ for each PendingIntent of this process.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private RequestCodeGenerator() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
