/*
 * Stand-in written from this project's callers: sets each task's risk colour from its plan end
 * against today, red once the end has passed, green before.
 */
package kd.pccs.placs.business.utils.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pccs.placs.common.utils.DateUtil;

public class RiskColorUtil {
    public static void setColor(String appId, DynamicObject[] tasks, boolean latestOnly) {
        for (DynamicObject task : tasks) {
            Date planEndTime = task.getDate("planendtime");
            if (planEndTime != null) {
                task.set("riskcolor", DateUtil.compareByDay(planEndTime, new Date()) < 0 ? "red" : "green");
            }
        }
    }
}
