/*
 * Reads the user.home system property, which the tests repoint at a fresh folder.
 */
package com.valnotec.valnotec.utils;

public final class SystemPropertyUtil {

    private SystemPropertyUtil() {
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }
}
