/*
 * Reports a string as empty when it is null or has no characters.
 */
package com.tormeria.beautylibrary.utils;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
