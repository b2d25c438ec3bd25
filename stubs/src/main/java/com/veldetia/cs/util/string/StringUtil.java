package com.veldetia.cs.util.string;

import java.util.StringTokenizer;

/**
 * Stand-in for the string library.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** The tokens between any of the delimiter characters, empty tokens dropped. */
    public static String[] split(String text, String delimiters) {
        StringTokenizer tokens = new StringTokenizer(text, delimiters);
        String[] result = new String[tokens.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tokens.nextToken();
        }
        return result;
    }
}
