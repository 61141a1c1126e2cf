/*
 * True only for null or zero-length text; whitespace counts as content.
 */
package com.pelnenix.util;

/**
 * String helpers.
 */
public class StringUtility {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
