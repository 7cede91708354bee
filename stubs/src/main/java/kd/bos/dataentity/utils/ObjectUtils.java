/*
 * Stand-in written from this project's callers: the text of a value, "null" for none.
 */
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static String nullSafeToString(Object value) {
        return String.valueOf(value);
    }
}
