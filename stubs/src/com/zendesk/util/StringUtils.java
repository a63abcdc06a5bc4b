// Stand-in for the support SDK's string helpers.
package com.zendesk.util;

public class StringUtils {
    /**
     * True only when every argument has at least one character.
     */
    public static boolean hasLengthMany(String... strings) {
        for (String string : strings) {
            if (string == null || string.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
