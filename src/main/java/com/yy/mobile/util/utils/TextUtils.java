/*
 * Uses each frame's toString; the last frame also ends in a newline, and an empty array yields an
 * empty string.
 */
package com.yy.mobile.util.utils;

public class TextUtils {
    /**
     * One frame a line.
     */
    public static String formatStackTrace(StackTraceElement[] stackTrace) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : stackTrace) {
            builder.append(element).append('\n');
        }
        return builder.toString();
    }
}
