package com.mivorio.dev729177.app931464;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep PendingIntents apart.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * @return A code no earlier call returned.
     */
    static int next() {
        // Atomic, so concurrent callers never share a code. The count restarts with the process.
        return lastId.incrementAndGet();
    }
}
