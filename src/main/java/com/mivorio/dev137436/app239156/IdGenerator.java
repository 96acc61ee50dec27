/*
 * Hands out request codes from one process-wide atomic counter: 1, 2, 3 and so on, never repeated
 * even across threads.
 */
package com.mivorio.dev137436.app239156;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so intents that differ only in
 * their extras stay apart.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
