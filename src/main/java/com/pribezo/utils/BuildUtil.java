/*
 * Reports fixed build flags: both checks always return false.
 */
package com.pribezo.utils;

public class BuildUtil {
    public static Boolean isDevBuild() {
        return false;
    }

    public static Boolean isLiberty() {
        return false;
    }
}
