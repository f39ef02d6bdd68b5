package com.Cyrinix.Musics.Songs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out numbers that differ for the life of the process, such as PendingIntent request codes.
 */
final class UniqueIds {
    private static final AtomicInteger next = new AtomicInteger(1);

    private UniqueIds() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
