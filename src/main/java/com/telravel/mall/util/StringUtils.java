/*
 * Blank means null or only characters that trim() removes, so " \t" is blank. hasBlank("a", " ")
 * is true, a null array is true, and an empty array is false because there is nothing to test.
 */
package com.telravel.mall.util;

public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 任一参数为空即返回true
     */
    public static boolean hasBlank(String... strs) {
        if (strs == null) {
            return true;
        }
        for (String str : strs) {
            if (isBlank(str)) {
                return true;
            }
        }
        return false;
    }
}
