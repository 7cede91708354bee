/*
 * Stand-in written from this project's callers: gives back the text it is handed.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
