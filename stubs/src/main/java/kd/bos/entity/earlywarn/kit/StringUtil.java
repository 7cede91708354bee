/*
 * Stand-in written from this project's callers: hands on to commons-lang3.
 */
package kd.bos.entity.earlywarn.kit;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }
}
