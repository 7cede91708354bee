/*
 * Stand-in written from this project's callers: compares two dates by calendar day only.
 */
package kd.pccs.placs.common.utils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class DateUtil {
    public static int compareByDay(Date a, Date b) {
        return DateUtils.truncatedCompareTo(a, b, Calendar.DATE);
    }
}
