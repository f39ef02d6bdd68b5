/*
 * Decides whether two references are equal, counting two nulls as equal and never calling equals
 * on a null first argument.
 */
package com.Cyrinix.Musics.Songs;

/**
 * Null-safe comparison.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return (a == b) || ((null != a) && a.equals(b));
    }
}
