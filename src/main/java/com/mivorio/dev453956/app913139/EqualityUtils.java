/*
 * Compares two values for equality, matching a null first argument only with another null.
 */
package com.mivorio.dev453956.app913139;

/** Null-safe equality. */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
