package com.zenmevik.yehrishtakehlatahai;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within a run of the app, used as request codes of pending intents
 */
public class IdGenerator {
    /** Last id handed out */
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * Returns a new id
     * @return An id not returned before in this run
     */
    public static int next() {
        // Ids start at 1 in each process, so they can repeat after the process restarts.
        return lastId.incrementAndGet();
    }
}
