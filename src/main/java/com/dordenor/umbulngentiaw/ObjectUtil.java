package com.dordenor.umbulngentiaw;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
