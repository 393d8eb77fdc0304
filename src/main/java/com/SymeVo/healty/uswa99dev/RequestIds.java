package com.SymeVo.healty.uswa99dev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of the app uses.
 */
public final class RequestIds {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestIds() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
