package com.calbelix.band.pharis;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one at each call, so no two PendingIntents share one.
 */
final class RequestCodes {
    /**
     * Starts at 1000, so the first code handed out is 1001.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
