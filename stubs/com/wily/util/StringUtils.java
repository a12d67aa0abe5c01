/* Stand-in for the Introscope agent (see README): string helpers. */
package com.wily.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    public static String replaceIllegalChars(String text, char[] illegal, char replacement) {
        for (char c : illegal) {
            text = text.replace(c, replacement);
        }
        return text;
    }

    public static String replaceCharAndTrim(String text, char c, char replacement) {
        return text.replace(c, replacement).trim();
    }
}
