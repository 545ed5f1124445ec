/*
 * Null-tolerant string helpers: one tests for null or empty, the other turns null into an empty
 * string.
 */
package com.valnotec.valnotec.utils;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
