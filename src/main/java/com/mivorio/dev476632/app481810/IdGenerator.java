/*
 * A process-wide counter whose getAndIncrement hands out 1, 2, 3 and so on atomically, so callers
 * on different threads never get the same code. The count restarts with each new process.
 */
package com.mivorio.dev476632.app481810;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ on every call, for PendingIntents that must not share one.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
