package com.mivorio.dev453956.app913139;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, so that PendingIntents are never merged. */
public final class RequestCodeGenerator {
    /**
     * Starts at 0, so the first code is 1. Codes restart with each process and repeat only after
     * the int wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
