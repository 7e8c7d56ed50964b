// Stand-in for the platform's transaction: execute() runs run() on the calling thread; isActive() is
// true while one runs there.
package com.kabira.platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Transaction {
    private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /** Thrown by run() to roll the transaction back. */
    public static class Rollback extends Exception {
        private static final long serialVersionUID = 1L;
    }

    protected abstract void run() throws Rollback;

    public static boolean isActive() {
        return DEPTH.get() > 0;
    }

    public final void execute() {
        DEPTH.set(DEPTH.get() + 1);
        try {
            run();
        } catch (Rollback e) {
            // A Rollback is only logged here and nothing is undone, unlike the platform, which
            // discards transactional changes.
            LOGGER.info("transaction rolled back: {}", e.getMessage());
        } finally {
            DEPTH.set(DEPTH.get() - 1);
        }
    }
}
