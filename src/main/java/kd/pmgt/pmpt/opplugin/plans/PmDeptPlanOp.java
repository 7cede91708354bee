/*
 * Extends the base department plan operation so that, on submit, every task row must carry either
 * a task number or a related task, and saved plans get extra date checks across task levels.
 * onPreparePropertys loads the task entry fields these checks read. onAddValidators registers
 * PmDeptPlanValidator and an inline row check. verifyTaskDate runs the base checks first, then
 * walks each bill's task rows in entry order and throws on the first date conflict.
 */
package kd.pmgt.pmpt.opplugin.plans;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.pccs.placs.opplugin.DeptPlanOp;

/**
 * 部门计划
 */
public class PmDeptPlanOp extends DeptPlanOp {

    /**
     * Entry field key shared by the property list and the inline validator.
     */
    protected static final String Taskentity_tasknumber = "tasknumber";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base fields are kept, and the task entry with its relationtask and tasknumber fields
        // is added so the validators can read them on submit.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("taskentity");
        e.getFieldKeys().add("relationtask");
        e.getFieldKeys().add(Taskentity_tasknumber);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new PmDeptPlanValidator());
        // Inline validator that acts only for the submit operation.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                if ("submit".equals(key)) {
                    ExtendedDataEntity[] entities = getDataEntities();
                    for (ExtendedDataEntity dataEntity : entities) {
                        DynamicObject bill = dataEntity.getDataEntity();
                        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("taskentity");
                        // index is zero-based and the message adds one, so an empty number on the
                        // second row is reported as row 2.
                        int index = 0;
                        for (DynamicObject obj : entryEntity) {
                            // A row passes if it has a task number or a related task; only a row
                            // with neither is flagged.
                            if (StringUtils.isEmpty(obj.getString(Taskentity_tasknumber)) && obj.get("relationtask") == null) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“任务编码”第%s行。", "PmDeptPlanOp_1", "pmgt-pmpt-opplugin", new Object[0]), (index + 1)));
                                // Stops at the first bad row, so each bill gets at most one such
                                // message.
                                break;
                            }
                            index++;
                        }
                    }
                }
            }
        });
    }

    /*
    * 校验任务父子间开始时间 ≤ 子项开始时间，结束时间≥子项结束时间
    * */
    @Override
    protected void verifyTaskDate(DynamicObject[] dataEntities) {
        // The base date checks run before the parent/child checks below, and an exception there
        // ends this method.
        super.verifyTaskDate(dataEntities);
        for (DynamicObject bill : dataEntities) {
            // Bills whose primary key reads "0" are skipped by these extra checks.
            if ("0".equals(bill.getPkValue().toString())) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("taskentity");
            Map<String, DynamicObject> pkId2Task = new HashMap<>(entries.size());
            // The map is filled during the loop, so a parent is found only if its row comes before
            // the child's row; a child listed ahead of its parent is not compared with it.
            for (DynamicObject task : entries) {
                pkId2Task.put(task.getPkValue().toString(), task);
                DynamicObject parentTask = pkId2Task.get(task.getString("pid"));
                if (parentTask != null) {
                    Date beginDate = task.getDate("taskstarttimetx");
                    Date parentBeginDate = parentTask.getDate("taskstarttimetx");
                    // Null dates skip the check and equal dates pass. For example, a parent
                    // starting 1 May and a child starting 30 April causes the child to be
                    // rejected.
                    if (beginDate != null && parentBeginDate != null && beginDate.compareTo(parentBeginDate) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("任务名称为%s的计划开始日期应晚于上级任务的计划开始日期，请修改后再提交。", "PmDeptPlanOp_2", "pmgt-pmpt-opplugin", new Object[0])
                                , task.getString("name"));
                        // Throwing ends the whole operation at the first conflict instead of
                        // collecting messages per bill.
                        throw new KDBizException(msg);
                    }

                    Date endDate = task.getDate("taskendtimetx");
                    Date parentEndDate = parentTask.getDate("taskendtimetx");
                    // A child that ends after its parent is rejected; for example, a parent ending
                    // 31 May and a child ending 2 June.
                    if (endDate != null && parentEndDate != null && endDate.compareTo(parentEndDate) > 0) {
                        String msg = String.format(
                                ResManager.loadKDString("任务名称为%s的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", "PmDeptPlanOp_3", "pmgt-pmpt-opplugin", new Object[0])
                                , task.getString("name"));
                        throw new KDBizException(msg);
                    }
                }

                // 任务的结束时间应大于开始时间
                if (task != null) {
                    Date endDate = task.getDate("taskendtimetx");
                    Date beginDate = task.getDate("taskstarttimetx");
                    // Each row's own end must not come before its start; equal dates pass.
                    if (endDate != null && beginDate != null && endDate.compareTo(beginDate) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("任务名称为%s的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", "PmDeptPlanOp_3", "pmgt-pmpt-opplugin", new Object[0])
                                , task.getString("name"));
                        throw new KDBizException(msg);
                    }
                }
            }
        }
    }
}
