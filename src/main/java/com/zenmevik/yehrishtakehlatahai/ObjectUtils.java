package com.zenmevik.yehrishtakehlatahai;

/**
 * Object comparison helpers
 */
public class ObjectUtils {
    /**
     * Compares two objects, either of which may be null
     * @param a First object
     * @param b Second object
     * @return True if both are null or a equals b
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
