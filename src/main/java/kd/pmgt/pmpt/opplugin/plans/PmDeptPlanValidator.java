/*
 * Validates department plans on submit. Every bill needs at least one task row, task dates must
 * fall within their parent task's dates and be in order, and each task without a related task must
 * overlap the plan's own date range. validate hands off to submitValidate, which records per-row
 * messages with addErrorMessage. verifyTaskDate instead throws KDBizException, so the whole check
 * ends at the first date conflict. Subclasses can override either protected method.
 */
package kd.pmgt.pmpt.opplugin.plans;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class PmDeptPlanValidator extends AbstractValidator {

    @Override
    public void validate() {
        String key = getOperateKey();
        // Any operation other than submit passes without checks.
        if (StringUtils.equals(key, "submit")) {
            submitValidate();
        }
    }

    protected void submitValidate() {
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntities = bill.getDynamicObjectCollection("taskentity");
            // An empty task entry only records a message; the date checks below still run and find
            // no rows.
            if (entryEntities.size() <= 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s的分录中缺少任务行，请要执行的任务行。", "PmDeptPlanValidator_0", "pmgt-pmpt-opplugin",new Object[0]),
                        bill.get("name").toString()));
            }
            // Runs before the overlap loop, so a parent/child date conflict throws before any
            // overlap messages are added.
            verifyTaskDate(bill);
            Date planStartTime = bill.getDate("STARTTIME");
            Date planEndTime = bill.getDate("ENDTIME");
            // index is the 1-based row number shown in messages.
            int index = 1;
            for (DynamicObject entry : entryEntities) {
                if (entry.getDynamicObject("relationtask") != null) {
                    // Rows linked to a related task skip the overlap test but still advance index,
                    // so later row numbers match the grid.
                    index++;
                    continue;
                }
                boolean isPlanTimeIncludeTaskTime = false;
                Date taskStartTime = entry.getDate("taskstarttimetx");
                Date taskEndTime = entry.getDate("taskendtimetx");
                // If the plan or the task is missing either date, the row passes.
                if (null != planStartTime && null != planEndTime && null != taskStartTime && null != taskEndTime) {
                    if (taskStartTime.equals(planStartTime) && taskEndTime.equals(planEndTime)) {
                        isPlanTimeIncludeTaskTime = true;
                    }
                    // 任务时间与计划时间存在交集
                    if (!taskEndTime.before(planStartTime) && !taskStartTime.after(planEndTime)) {
                        isPlanTimeIncludeTaskTime = true;
                    }
                } else {
                    isPlanTimeIncludeTaskTime = true;
                }
                if (!isPlanTimeIncludeTaskTime) {
                    String msg = String.format(
                            ResManager.loadKDString("“任务清单”第%s行：任务的时间跨度与部门计划的时间范围不存在交集，请修改任务的时间跨度。", "PmDeptPlanValidator_1", "pmgt-pmpt-opplugin",new Object[0])
                            , index);
                    addErrorMessage(dataEntity, msg);
                }
                index++;
            }
        }
    }

    /*
     * 校验任务父子间开始时间 ≤ 子项开始时间，结束时间≥子项结束时间
     * */
    protected void verifyTaskDate(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("taskentity");
        // Filled during the loop, so only parent rows listed before their child are found.
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject task : entries) {
            map.put(task.getPkValue().toString(), task);
            //不是顶层的校验
            String taskPid = task.get("pid").toString();
            // A pid of "0" marks a top-level task, which has no parent to compare with.
            if (taskPid != null && !"0".equals(taskPid)) {
                DynamicObject parentTask = map.get(taskPid);
                if (parentTask != null) {
                    Date beginDate = task.getDate("taskstarttimetx");
                    Date parentBeginDate = parentTask.getDate("taskstarttimetx");
                    // Null dates skip the comparison and equal dates pass; a child starting before
                    // its parent is rejected.
                    if (beginDate != null && parentBeginDate != null && beginDate.compareTo(parentBeginDate) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("任务名称为%s的计划开始日期应晚于上级任务的计划开始日期，请修改后再提交。", "PmDeptPlanValidator_2", "pmgt-pmpt-opplugin",new Object[0])
                                , task.getString("tasknametx"));
                        throw new KDBizException(msg);
                    }

                    Date endDate = task.getDate("taskendtimetx");
                    Date parentEndDate = parentTask.getDate("taskendtimetx");
                    // A child that ends after its parent is rejected.
                    if (endDate != null && parentEndDate != null && endDate.compareTo(parentEndDate) > 0) {
                        String msg = String.format(
                                ResManager.loadKDString("任务名称为%s的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", "PmDeptPlanValidator_3", "pmgt-pmpt-opplugin",new Object[0])
                                , task.getString("tasknametx"));
                        throw new KDBizException(msg);
                    }
                }
            }

            // 任务的结束时间应大于开始时间
            if (task != null) {
                Date endDate = task.getDate("taskendtimetx");
                Date beginDate = task.getDate("taskstarttimetx");
                // Applies to every row, top-level or not: an end before the start is rejected.
                if (endDate != null && beginDate != null && endDate.compareTo(beginDate) < 0) {
                    String msg = String.format(
                            ResManager.loadKDString("任务名称为%s的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", "PmDeptPlanValidator_3", "pmgt-pmpt-opplugin",new Object[0])
                            , task.getString("tasknametx"));
                    throw new KDBizException(msg);
                }
            }
        }
    }
}
