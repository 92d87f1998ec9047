package com.lorbeza.gameengine;

/**
 * String utility functions.
 */
public class StringUtils {
    /**
     * Returns the lower case representation of the string.
     *
     * @param s String to lower case
     * @return The lower case representation of the string
     */
    public static String toLowerUTF8(String s) {
        // Uses the default locale, so results can differ by locale for some letters.
        return s.toLowerCase();
    }

    /**
     * Returns the upper case representation of the string.
     *
     * @param s String to upper case
     * @return The upper case representation of the string
     */
    public static String toUpperUTF8(String s) {
        // Default-locale conversion, which can change the string length for some characters.
        return s.toUpperCase();
    }
}
