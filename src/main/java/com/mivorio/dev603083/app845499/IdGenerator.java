/*
 * Hands out increasing ints from one process-wide atomic counter, starting at 1, so concurrent
 * callers get distinct values until the counter wraps.
 */
package com.mivorio.dev603083.app845499;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
