/*
 * Stand-in written from this project's callers: counts the working days, Monday to Friday, from
 * start to end, both counted.
 */
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class TaskUtil {
    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Object orgId, Date start, Date end, String appId) {
        Calendar day = DateUtils.toCalendar(DateUtils.truncate(start, Calendar.DATE));
        Date last = DateUtils.truncate(end, Calendar.DATE);
        int days = 0;
        while (!day.getTime().after(last)) {
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            if (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
                days++;
            }
            day.add(Calendar.DATE, 1);
        }
        return BigDecimal.valueOf(days);
    }
}
