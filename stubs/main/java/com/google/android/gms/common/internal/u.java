// Stand-in for play services' precondition checks.
package com.google.android.gms.common.internal;

/**
 * Null checks throw NullPointerException; b throws IllegalStateException when false.
 */
public final class u {

    private u() {
    }

    public static <T> T a(T ref, String message) {
        if (ref == null) {
            throw new NullPointerException(message);
        }
        return ref;
    }

    public static <T> T a(T ref) {
        if (ref == null) {
            throw new NullPointerException();
        }
        return ref;
    }

    public static void b(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
