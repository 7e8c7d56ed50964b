// Stand-in for the platform's native runtime: lifecycle events are logged and numbered.
package com.kabira.platform;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(NativeRuntime.class);
    private static final AtomicLong NEXT_ID = new AtomicLong();

    public static long addLifeCycleBeginEvent(int type, String detail) {
        long id = NEXT_ID.incrementAndGet();
        LOGGER.info("lifecycle event {} begin (id {}) {}", type, id, detail);
        return id;
    }

    public static void addLifeCycleEndEvent(int type, String detail, long beginId) {
        LOGGER.info("lifecycle event {} end (id {}) {}", type, beginId, detail);
    }
}
