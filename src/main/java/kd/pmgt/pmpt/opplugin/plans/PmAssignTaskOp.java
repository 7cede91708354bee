/*
 * Handles submit, unsubmit and audit of plan tasks inside the operation transaction. Submit checks
 * plan dates and result documents and moves tasks to UNCHECKED, while unsubmit returns them to
 * TEMPSAVE. Audit marks tasks checked and latest, recomputes risk colour and completion status,
 * and marks the task named by prechangetask as no longer latest. It also points that task's
 * work-hour records at the new task. After the transaction, audit fills an empty assigner from the
 * auditor and saves. Entity ids come from getAppId, which falls back to "placs".
 */
package kd.pmgt.pmpt.opplugin.plans;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.RiskColorUtil;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * 任务下达操作插件
 */
public class PmAssignTaskOp extends AbstractOperationServicePlugIn {
    /**
     * 添加表单的字段的属性
     * @param e 事件对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are loaded so the transaction methods below can read and set them on the data
        // entities.
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("relationtask");
        e.getFieldKeys().add("expecttime");
        e.getFieldKeys().add("percent");
        e.getFieldKeys().add("completionstatus");
        e.getFieldKeys().add("sourcetask");
        e.getFieldKeys().add("islatest");
        e.getFieldKeys().add("isleaf");
        e.getFieldKeys().add("prechangetask");
        e.getFieldKeys().add("assigner");
        e.getFieldKeys().add("planendtime");
        e.getFieldKeys().add("planstarttime");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("taskresultdocentry");

    }

    /**
     * 添加操作校验器
     * @param e 事件对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }


    /**
     * 通过beginOperationTransaction在操作执行前校验单据数据，并修改任务状态。
     * @param e 事件对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "submit":
                // Each check throws KDBizException on its first failing task, which stops the rest
                // of the steps for the whole batch; changeTaskStatus only sets fields on the
                // in-memory entities.
                verifyTaskDate(dataEntities);
                changeTaskStatus(dataEntities, operationKey);
                //校验字段
                checkPlanTime(dataEntities);
                //判断交易类型是否有对应的成果明细
                checkExistResultDoc(dataEntities);
                break;
            case "unsubmit":
                changeTaskStatus(dataEntities, operationKey);
                break;
            case "audit":
                // changeStatus and updateTaskCompleteStatus set fields on the in-memory entities.
                // riskColorSet and changePreTaskStatus load their own records and write them with
                // SaveServiceHelper.update.
                changeStatus(dataEntities);
                riskColorSet(dataEntities);
                updateTaskCompleteStatus(dataEntities);
                changePreTaskStatus(dataEntities);
                updateReference(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * Requires at least one result document row when any of the task's transaction types is the
     * RESULT type; a task with no transaction types never needs one.
     */
    protected void checkExistResultDoc(DynamicObject[] dataEntities) {
        for (DynamicObject task : dataEntities) {
            boolean hasResultDoc = false;
            DynamicObjectCollection txCollect = task.getDynamicObjectCollection("transactiontype");
            for (DynamicObject tx : txCollect) {
                // Each row of the multi-value transactiontype field holds the referenced id under
                // fbasedataid_id, and each referenced type is loaded one at a time to read its
                // number.
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,
                        MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                // The match is on the type's number, so one RESULT type anywhere in the list is
                // enough.
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(),
                        txType.get("number"))) {
                    hasResultDoc = true;
                }
            }
            if (hasResultDoc) {
                DynamicObjectCollection resultDocCollection = task.getDynamicObjectCollection("taskresultdocentry");
                // For example, a task whose types include RESULT but whose taskresultdocentry has
                // zero rows makes the whole submit fail with this message.
                if (resultDocCollection.size() <= 0) {
                    String msg = String.format(ResManager.loadKDString("当前任务业务类型包含成果类型，请录入对应的“成果明细”。",
                            "PmAssignTaskOp_0", "pmgt-pmpt-opplugin", new Object[0]));
                    throw new KDBizException(msg);
                }
            }
        }

    }


    /**
     * 审核后，若任务未设置下达人，则以审核人作为下达人并保存。
     * @param e 事件对象
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> billList = new ArrayList<>(8);
        // Only the audit key acts here; other operations leave the entities untouched.
        if("audit".equals(key)){
            for (DynamicObject bill : dataEntities){
                // A task that already has an assigner keeps it, and a task with no auditor is left
                // as is.
                if(bill.getDynamicObject("assigner") == null && bill.getDynamicObject("auditor")!= null){
                    bill.set("assigner", bill.getDynamicObject("auditor"));
                    billList.add(bill);
                }
            }
            // Only changed tasks are saved, and an empty list skips the save call.
            if(billList.size() > 0){
                SaveServiceHelper.save(billList.toArray(new DynamicObject[billList.size()]));
            }
        }
    }

    /**
     * 通过updateReference加载变更任务数据并更新相关关联。
     * @param dataEntities
     */
    protected void updateReference(DynamicObject[] dataEntities) {
        for (DynamicObject task : dataEntities) {
            DynamicObject preTask = (DynamicObject) task.get("prechangetask");
            // A task with no previous version has no work hours to move.
            if (null == preTask) {
                continue;
            }
            // Work-hour records of the workhours entity whose task is the previous version are
            // loaded with just the task field, their task is set to the current task and they are
            // written back.
            QFilter workHoursFilter = new QFilter("task", "in", preTask.getPkValue());
            DynamicObject[] workHourObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "workhours"), "task",
                    new QFilter[] {workHoursFilter});
            for (DynamicObject workHour : workHourObjs) {
                workHour.set("task", task);
            }
            SaveServiceHelper.update(workHourObjs);
        }
    }

    /**
     * 通过changePreTaskStatus加载前置任务，并把任务“是否最新版”设置为否。
     * @param dataEntities
     */
    protected void changePreTaskStatus(DynamicObject[] dataEntities) {
        List<DynamicObject> preChangeTaskList = new ArrayList<>();
        Stream.of(dataEntities).forEach(task -> {
            DynamicObject preTask = (DynamicObject) task.get("prechangetask");
            if (null != preTask) {
                // The previous version is reloaded in full by id, so the record written back is
                // the stored one, not the reference held on the task.
                preTask = BusinessDataServiceHelper.loadSingle(preTask.getPkValue(),
                        MetaDataUtil.getEntityId(getAppId(), "task"));
                preTask.set("islatest", DefaultEnum.NO.getValue());
                preChangeTaskList.add(preTask);
            }
        });
        // All previous versions are written in one update call after the loop.
        SaveServiceHelper.update(preChangeTaskList.toArray(new DynamicObject[preChangeTaskList.size()]));
    }

    /**
     * 通过riskColorSet为任务设置风险等级的标识颜色。
     * @param currentTaskEntry
     */
    protected void riskColorSet(DynamicObject[] currentTaskEntry) {
        // The ids go into a set, so a task listed twice in the batch is loaded once.
        Set<Object> taskIds = Stream.of(currentTaskEntry).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        StringBuilder selectors = new StringBuilder();
        selectors.append("id").append(',').append("controllevel").append(',').append("planendtime").append(',')
                .append("riskcolor").append(',').append("islatest").append(',').append("sourcetask").append(',')
                .append("prechangetask").append(',').append("tasktype").append(',').append("project").append(',')
                .append("belongplantype").append(',').append("planid");
        // Only the listed fields are loaded; these records are stored copies selected by id,
        // separate from the in-memory entities.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                selectors.toString(), new QFilter[] {new QFilter("id", "in", taskIds)});
        RiskColorUtil.setColor(getAppId(), tasks, true);
        SaveServiceHelper.update(tasks);
    }

    /**
     * 通过changeStatus把任务状态更新为已审核，并设为最新版。如果没有源任务，把任务的源任务设置为当前任务。
     * @param dataEntities
     */
    protected void changeStatus(DynamicObject[] dataEntities) {
        for (DynamicObject task : dataEntities) {
            DynamicObject sourceTask = task.getDynamicObject("sourcetask");
            // A task with no source task becomes its own source.
            if (null == sourceTask) {
                task.set("sourcetask", task);
            }
            // Every audited task becomes CHECKED and latest, whatever its earlier values were.
            task.set("status", StatusEnum.CHECKED.getValue());
            task.set("islatest", DefaultEnum.YES.getValue());
        }
    }

    /**
     * 通过验证器checkPlanTime验证计划结束时间不能早于计划开始时间。
     * @param dataEntities
     */
    protected void checkPlanTime(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Date endDate = dataEntity.getDate("planendtime");
            Date beginDate = dataEntity.getDate("planstarttime");
            if (endDate != null && beginDate != null) {
                // Equal dates pass because compareTo returns 0; only an end strictly before the
                // start fails, and a missing date skips the check.
                if (endDate.compareTo(beginDate) < 0) {
                    String msg = ResManager.loadKDString("计划完成时间不能早已计划开始时间。", "PmAssignTaskOp_1",
                            "pmgt-pmpt-opplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
            }
        }
    }

    /**
     * 通过updateTaskCompleteStatus更新计划进度。
     * @param dataEntities
     */
    protected void updateTaskCompleteStatus(DynamicObject[] dataEntities) {
        Stream.of(dataEntities).forEach(task -> {
            BigDecimal oneHundred = BigDecimal.valueOf(100.0);
            // 有关联任务或进度已达100时不更新进度状态
            DynamicObject relateTask = task.getDynamicObject("relationtask");
            BigDecimal percent = task.getBigDecimal("percent");
            // A task linked to another task, or one at exactly 100 percent, keeps its current
            // completion status.
            if (relateTask != null || percent.compareTo(oneHundred) == 0) {
                return;
            }
            Date planStartTime = task.getDate("planstarttime");
            Date planEndTime = task.getDate("planendtime");
            Date expectTime = task.getDate("expecttime");

            Date currentDate = new Date();
            // 当前日期 < 计划开始时间 & 任务进度 = 0，任务进度状态 = 未开始
            if (DateUtil.compareByDay(planStartTime, currentDate) > 0 && percent.compareTo(BigDecimal.ZERO) == 0) {
                task.set("completionstatus", CompletionStatusEnum.UNSTART.getValue());
            }
            // 上报预计完成时间 > 计划结束时间 & 0<任务进度<100，任务进度状态=预计延后
            else if (expectTime != null && DateUtil.compareByDay(expectTime, planEndTime) > 0
                    && percent.compareTo(BigDecimal.ZERO) > 0) {
                task.set("completionstatus", CompletionStatusEnum.ESTIMATEDELAY.getValue());
            }
            // 今天 > 计划结束时间 & !=100，任务进度状态=逾期
            else if (DateUtil.compareByDay(planEndTime, currentDate) < 0) {
                task.set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
            }
            // 0<任务进度<100，任务进度状态=进行中
            else {
                task.set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
            }
        });
    }

    /**
     * 验证任务时间是否合理
     * @param dataEntities
     */
    protected void verifyTaskDate( DynamicObject[] dataEntities) {
        for (DynamicObject task : dataEntities) {
            // Entities whose primary key prints as "0" are skipped without a date check.
            if ("0".equals(task.getPkValue().toString())) {
                continue;
            }
            if(task==null){
                continue;
            }
            Date endDate = task.getDate("planendtime");
            Date beginDate = task.getDate("planstarttime");
            if (endDate != null && beginDate != null) {
                // The same rule as checkPlanTime, but this message names the task; equal dates
                // pass.
                if (endDate.compareTo(beginDate) < 0) {
                    String msg = String.format(ResManager.loadKDString("任务名称为%s的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", "PmAssignTaskOp_2",
                            "pmgt-pmpt-opplugin", new Object[0]), task.getString("name"));
                    throw new KDBizException(msg);
                }
            }
        }
    }

    protected void changeTaskStatus(DynamicObject[] tasks, String operationKey) {
        Stream.of(tasks).forEach(task -> {
            // The key comparison ignores case. Any key other than submit or audit, such as
            // unsubmit, resets the status to TEMPSAVE.
            if (StringUtils.equalsIgnoreCase("submit", operationKey)) {
                task.set("status", StatusEnum.UNCHECKED.getValue());
                task.set("isleaf", DefaultEnum.YES.getValue());
            } else if (StringUtils.equalsIgnoreCase("audit", operationKey)) {
                task.set("status", StatusEnum.CHECKED.getValue());
            } else {
                task.set("status", StatusEnum.TEMPSAVE.getValue());
            }
        });
    }

    /**
     * Reads the app id from the bill entity type of the operation, and returns "placs" when it has
     * none; all entity ids in this class are built from it.
     */
    public String getAppId() {
        String appId = billEntityType.getAppId();
        if (appId == null) {
            return "placs";
        }
        return appId;
    }

}
