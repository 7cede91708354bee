/*
 * Runs the master plan bill's submit, unsubmit and audit operations on the server. On submit, the
 * result-detail, logical-relation and date checks throw KDBizException to stop the operation.
 * After they pass, the plan moves to checking, its pmpt_task records to unchecked, and row
 * completion statuses are recomputed; a registered validator adds further per-bill messages.
 * Unsubmit sends the plan and its tasks back to the editing states. Audit publishes the plan,
 * marks its rows as the latest checked tasks and retires any previous version. It also moves work
 * hours, assessment tasks and work items from old task ids onto the new rows, and after the
 * transaction fills in and spreads the assigner.
 */
package kd.pmgt.pmpt.opplugin.plans;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.RiskColorUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

import org.apache.commons.collections4.CollectionUtils;

public class PmMasterPlanOp extends AbstractOperationServicePlugIn {
    /**
     * Takes the app id from the bill's entity type; every entity id built through MetaDataUtil
     * below (work hours, major type, transaction type, master plan) depends on it.
     */
    public String getAppId() {
        return billEntityType.getAppId();
    }

    /**
     * Adds the fields the handlers below read or write, including the entry-level pid and seq, so
     * they are loaded on the data entities passed to the transaction events.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("sourceplan");
        e.getFieldKeys().add("planstatus");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("prechangeplan");
        e.getFieldKeys().add("majortype");
        e.getFieldKeys().add("taskentity");
        e.getFieldKeys().add("specialtype");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("islatest");
        e.getFieldKeys().add("taskproject");
        e.getFieldKeys().add("belongplantype");
        e.getFieldKeys().add("prechangetask");
        e.getFieldKeys().add("relationtask");
        e.getFieldKeys().add("completionstatus");
        e.getFieldKeys().add("sourcetask");
        e.getFieldKeys().add("pretask");
        e.getFieldKeys().add("logical");
        e.getFieldKeys().add("achievementnode");
        e.getFieldKeys().add("percent");
        e.getFieldKeys().add("expecttime");
        e.getFieldKeys().add("planstarttime");
        e.getFieldKeys().add("planendtime");
        e.getFieldKeys().add("assigner");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("taskentity.pid");
        e.getFieldKeys().add("taskentity.seq");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("multicooperationperson");
        e.getFieldKeys().add("responsibleperson");
        e.getFieldKeys().add("workitem");
        e.getFieldKeys().add("meetassigncount");
    }

    /*
     * 操作开始事务事件
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Dispatches on the operation key; delete and any other key fall through and do nothing
        // here.
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        switch (key) {
            // The three checks throw on the first failing bill, so they run before any status is
            // written and saved to pmpt_task.
            case "submit":
                // 若任务行的事务类型中包含成果类的工作事务类型则需录入成果明细
                for (DynamicObject bill : dataEntities) {
                    checkExistResultDoc(bill);
                }
                // 若前置任务存在则需填写逻辑关系
                verifyLogical(dataEntities);
                // 任务计划开始时间、结束时间校验
                verifyTaskDate(dataEntities);

                // The status change saves pmpt_task records at once, while
                // updateTaskCompleteStatus only sets values on the in-memory entry rows.
                for (DynamicObject bill : dataEntities) {
                    changePlanStatus(bill, "submit");
                }
                updateTaskCompleteStatus(dataEntities);

                // The co-handler check runs last, after the task statuses have been saved, and
                // throws on the first row where a co-handler is also the responsible person.
                checkDifferentPerson(dataEntities);
                break;
            // Unsubmit only resets the plan and task statuses; none of the submit checks run.
            case "unsubmit":
                for (DynamicObject bill : dataEntities) {
                    changePlanStatus(bill, "unsubmit");
                }
                break;
            // changeBillStatus also marks the previous plan version as history; updateReference
            // then moves records that still point at that version's tasks onto the matching new
            // rows.
            case "audit":
                // 单据状态为已发布
                changeBillStatus(dataEntities);
                // 更新引用当前计划的其他表单
                updateReference(dataEntities);
                break;
            case "delete":
            default:;
        }
    }

    /**
     * 校验楼栋信息
     *
     * @param dataEntities
     */
    protected void verifyBuilding(DynamicObject[] dataEntities) {}

    /**
     * 校验是否是不同人员
     *
     * @param dataEntities
     */
    private void checkDifferentPerson(DynamicObject[] dataEntities) {
        // Bills whose primary key is "0" are skipped. For the others, each co-handler's
        // fbasedataid_id is compared with the row's responsible person key, and the first match
        // throws with the 1-based row number, e.g. the third row reports row 3.
        for (DynamicObject bill : dataEntities) {

            if ("0".equals(bill.getPkValue().toString())) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("taskentity");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject task = entries.get(i);
                DynamicObjectCollection multiCooperationPersons =
                    task.getDynamicObjectCollection("multicooperationperson");

                DynamicObject responsiblePerson = task.getDynamicObject("responsibleperson");
                // Rows with no co-handlers skip the comparison, so the responsible person's key is
                // only used on rows that have some.
                if (multiCooperationPersons.size() < 1) {
                    continue;
                }

                for (DynamicObject multiCooperationPerson : multiCooperationPersons) {
                    if (multiCooperationPerson.get("fbasedataid_id").equals(responsiblePerson.getPkValue())) {
                        String msg =
                            String.format(ResManager.loadKDString("第%1$s行 ：任务名称“%2$s”不允许协办人与责任人为同一人，请修改后再提交。",
                                "PmMasterPlanOp_12", "pmgt-pmpt-opplugin", new Object[0]), i + 1, task.getString("name"));
                        throw new KDBizException(msg);
                    }

                }
            }
        }

    }

    /*
     * 操作结束事务事件
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // On audit, a bill with no assigner but with an auditor takes the auditor as assigner, and
        // only the bills changed this way are saved again.
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> billList = new ArrayList<>(8);
        if ("audit".equals(key)) {
            for (DynamicObject bill : dataEntities) {
                if (bill.getDynamicObject("assigner") == null && bill.getDynamicObject("auditor") != null) {
                    bill.set("assigner", bill.getDynamicObject("auditor"));
                    billList.add(bill);

                }
            }

            if (billList.size() > 0) {
                SaveServiceHelper.save(billList.toArray(new DynamicObject[billList.size()]));
            }

            // Runs after that save so the auditor fallback is what gets copied to the tasks; a
            // bill with neither field has a null assigner, and that null is copied as well.
            updateTaskAssigner(dataEntities);
        }

    }

    /**
     * 计划审核通过后，更新任务的签发人
     *
     * @param dataEntities
     */
    private void updateTaskAssigner(DynamicObject[] dataEntities) {
        // For each bill, loads only the assigner field of every pmpt_task whose planid equals the
        // bill id, overwrites it with the bill's assigner and saves one batch per bill; a bill
        // with no matching tasks saves nothing.
        for (DynamicObject bill : dataEntities) {
            DynamicObject assigner = bill.getDynamicObject("assigner");
            List<DynamicObject> taskList = new ArrayList<>(8);
            QFilter planIdFilter = new QFilter("planid", "=", Long.valueOf(bill.getString("id")));
            DynamicObject[] taskArr = BusinessDataServiceHelper.load("pmpt_task", "assigner", new QFilter[] {planIdFilter});
            for (DynamicObject task : taskArr) {
                task.set("assigner", assigner);
                taskList.add(task);
            }

            if (taskList.size() > 0) {
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[taskList.size()]));
            }
        }

    }

    /**
     * Registers an anonymous validator that acts only on submit. It reports through
     * addErrorMessage instead of throwing, so all of its checks run for every bill and several
     * messages can build up.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                if ("submit".equals(getOperateKey())) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject bill = dataEntity.getDataEntity();
                        DynamicObjectCollection tasks = bill.getDynamicObjectCollection("taskentity");

                        // An empty task entry adds a message but does not stop the bill; the loops
                        // below then simply find no rows.
                        if (CollectionUtils.isEmpty(tasks)) {
                            addErrorMessage(dataEntity,
                                String.format(
                                    ResManager.loadKDString("单据%s的分录中缺少任务行，请添加至少一条任务行。", "PmMasterPlanOp_13",
                                        "pmgt-pmpt-opplugin", new Object[0]),
                                    bill.get("billname").toString()));
                        }
                        for (DynamicObject taskEntity : tasks) {
                            DynamicObject preChangeTask = taskEntity.getDynamicObject("prechangetask");
                            DynamicObject workItem = taskEntity.getDynamicObject("workitem");
                            // For a row with a work item and a previous version, the previous
                            // task is reloaded from pmpt_task through prechangetask; a first-version
                            // row has none to compare. The row fails when that saved task
                            // has no work item or a different one, e.g. row work item 10 against
                            // saved work item 12, and the message names the row by its number
                            // field.
                            if (workItem != null && preChangeTask != null) {
                                preChangeTask = BusinessDataServiceHelper
                                    .loadSingle(preChangeTask.getPkValue(), "pmpt_task");
                                DynamicObject preWorkItem = preChangeTask.getDynamicObject("workitem");
                                if (preWorkItem == null || !workItem.getPkValue().equals(preWorkItem.getPkValue())) {
                                    addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                            "单据%1$s中的任务%2$s所关联的督导工作项已更新，请重新调整计划。", "PmMasterPlanOp_14",
                                            "pmgt-pmpt-opplugin", new Object[0]), bill.get("billname").toString(),
                                            taskEntity.getString("number")));
                                }
                            }
                        }
                        DynamicObject project = bill.getDynamicObject("project");
                        DynamicObject org = bill.getDynamicObject("org");
                        for (DynamicObject taskEntity : tasks) {
                            Date planStartTime = taskEntity.getDate("planstarttime");
                            Date planEndTime = taskEntity.getDate("planendtime");
                            // Rows missing either plan date are not checked for working days.
                            if (planStartTime == null || planEndTime == null) {
                                continue;
                            }
                            // 计划开始与结束之间的工作日天数
                            BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),
                                org.getPkValue(), planStartTime, planEndTime, "pmpt");
                            // TaskUtil counts working days between the two dates using the project
                            // and org keys; a count of exactly zero, such as a range covering only
                            // non-working days, fails the row.
                            if (newAbsoluteDuration.compareTo(BigDecimal.ZERO) == 0) {
                                // Dates in the message use the current user's date format, and the
                                // row is named by its seq value rather than its position in the
                                // loop.
                                String dateFormat = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId())
                                    .getDateFormat().getDateFormat();
                                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                                int seq = taskEntity.getInt("seq");
                                String msg = String.format(
                                    ResManager.loadKDString(
                                        "任务分录第%1$s行，计划开始时间与结束时间之间没有工作日：计划开始时间为%2$s，结束时间为%3$s。请重新选择。",
                                        "PmMasterPlanOp_15", "pmgt-pmpt-opplugin", new Object[0]),
                                    seq, sdf.format(planStartTime), sdf.format(planEndTime));
                                addErrorMessage(dataEntity, msg);
                            }
                        }
                    }
                }
            }
        });
    }

    /*
     * 更新任务的完成状态
     */
    protected void updateTaskCompleteStatus(DynamicObject[] dataEntities) {
        // Classifies each row against the current date taken once per call, so every row in a
        // batch is compared with the same moment.
        Date currentDate = new Date();
        BigDecimal oneHundred = BigDecimal.valueOf(100);
        for (DynamicObject plan : dataEntities) {
            DynamicObjectCollection taskEntries = plan.getDynamicObjectCollection("taskentity");
            if (taskEntries != null && !taskEntries.isEmpty()) {
                for (DynamicObject task : taskEntries) {
                    DynamicObject relateTask = task.getDynamicObject("relationtask");
                    BigDecimal percent = task.getBigDecimal("percent");
                    // Rows linked to a relation task, or already at 100 percent, keep their
                    // existing completion status.
                    if (relateTask != null || percent.compareTo(oneHundred) == 0) {
                        continue;
                    }
                    Date planStartTime = task.getDate("planstarttime");
                    Date planEndTime = task.getDate("planendtime");
                    Date expectTime = task.getDate("expecttime");
                    // The branches are tried in order and the first match wins. Not started: plan
                    // start after today and percent zero. Estimated delay: an expected time after
                    // the plan end and some progress. Overdue: plan end before today. Otherwise in
                    // progress. For example, a row at 40 percent whose expected time is after its
                    // plan end is estimated delay even when the plan end has already passed.
                    if (DateUtil.compareByDay(planStartTime, currentDate) > 0
                        && percent.compareTo(BigDecimal.ZERO) == 0) {
                        task.set("completionstatus", CompletionStatusEnum.UNSTART.getValue());
                    } else if (expectTime != null && DateUtil.compareByDay(expectTime, planEndTime) > 0
                        && percent.compareTo(BigDecimal.ZERO) > 0) {
                        task.set("completionstatus", CompletionStatusEnum.ESTIMATEDELAY.getValue());
                    } else if (DateUtil.compareByDay(planEndTime, currentDate) < 0) {
                        task.set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
                    } else {
                        task.set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
                    }
                }
            }
        }
    }

    /*
     * 更新关联业务
     */
    protected void updateReference(DynamicObject[] dataEntities) {
        // For each plan, maps each row's prechangetask key to the row itself; rows without a
        // prechangetask are left out, and two rows naming the same prechangetask make
        // Collectors.toMap throw IllegalStateException.
        for (DynamicObject plan : dataEntities) {
            DynamicObjectCollection taskEntries = plan.getDynamicObjectCollection("taskentity");
            // 变更版本旧任务与新任务的键值对
            Map<Object, DynamicObject> ref = taskEntries.stream()
                .filter(entry -> entry.getDynamicObject("prechangetask") != null)
                .collect(Collectors.toMap(task -> task.getDynamicObject("prechangetask").getPkValue(), task -> task));
            QFilter workHoursFilter = new QFilter("task", "in", ref.keySet());
            // 任务的岗位工时
            DynamicObject[] workHourObjs = BusinessDataServiceHelper
                .load(MetaDataUtil.getEntityId(getAppId(), "workhours"), "task", new QFilter[] {workHoursFilter});
            // Work-hour records loaded with only their task field are pointed at the new row for
            // their old task key, then written back with update even when none were found.
            for (DynamicObject workHour : workHourObjs) {
                DynamicObject workHourTask = workHour.getDynamicObject("task");
                if (ref.containsKey(workHourTask.getPkValue())) {
                    workHour.set("task", ref.get(workHourTask.getPkValue()));
                }
            }
            SaveServiceHelper.update(workHourObjs);
            // 引用旧任务的考核任务改为引用新任务，并统计每个新任务的考核任务数
            Map<Object, Integer> task2MeetCount = new HashMap<>(taskEntries.size());

            // Every pmpt_task whose meettask is an old key is pointed at the new row, and a count
            // is kept per new row, e.g. two assessment tasks on old task A give A's new row a
            // count of 2.
            QFilter meettasksFilter = new QFilter("meettask", "in", ref.keySet().toArray());
            DynamicObject[] meettasks =
                BusinessDataServiceHelper.load("pmpt_task", "meettask", new QFilter[] {meettasksFilter});
            for (DynamicObject meettask : meettasks) {
                DynamicObject curTask = ref.get(meettask.getDynamicObject("meettask").getPkValue());
                meettask.set("meettask", curTask);
                task2MeetCount.put(curTask.getPkValue(),
                    task2MeetCount.getOrDefault(curTask.getPkValue(), 0) + 1);
            }
            // 更新任务的考核任务数
            for (DynamicObject task : taskEntries) {
                // The count is written only to rows that received at least one repointed task, and
                // only on the in-memory entries; other rows keep their current meetassigncount.
                if (task2MeetCount.containsKey(task.getPkValue())) {
                    task.set("meetassigncount", task2MeetCount.get(task.getPkValue()));
                }
            }
            // Assessment tasks are saved only when some were found.
            if (meettasks.length > 0) {
                SaveServiceHelper.save(meettasks);
            }
            // 督导工作项关联到新任务
            List<DynamicObject> workItemList = new ArrayList<>(taskEntries.size());
            // Each row's work item is reloaded as a full pmbs_workexecution record and linked to
            // the row, so the work item follows the newest version of the task.
            for (DynamicObject task : taskEntries) {
                DynamicObject workItem = task.getDynamicObject("workitem");
                if (workItem != null) {
                    workItem = BusinessDataServiceHelper.loadSingle(workItem.getPkValue(), "pmbs_workexecution");
                    workItem.set("task", task);
                    workItemList.add(workItem);
                }
            }
            if (CollectionUtils.isNotEmpty(workItemList)) {
                SaveServiceHelper.update(workItemList.toArray(new DynamicObject[0]));
            }
        }
    }

    /*
     * 修改当前计划及其任务的状态
     */
    protected void changePlanStatus(DynamicObject bill, String operate) {
        // Loads the pmpt_task records whose ids equal the entry rows' primary keys, so each row
        // and its task record share an id.
        DynamicObjectCollection taskEntries = bill.getDynamicObjectCollection("taskentity");
        List<Long> taskIds = taskEntries.stream().map(entry -> Long.valueOf(entry.getPkValue().toString()))
            .collect(Collectors.toList());
        DynamicObject[] tasks = BusinessDataServiceHelper.load(taskIds.toArray(new Object[taskIds.size()]),
            EntityMetadataCache.getDataEntityType("pmpt_task"));
        // Any operate other than "submit" is treated as unsubmit, returning the plan to creating
        // and its tasks to temporary save.
        if ("submit".equals(operate)) {// 提交 状态变更为校核中
            bill.set("planstatus", PlanEnum.CHECKING.getValue());

            changeTaskStatus(tasks, StatusEnum.UNCHECKED);
        } else { // 暂存
            bill.set("planstatus", PlanEnum.CREATEING.getValue());
            changeTaskStatus(tasks, StatusEnum.TEMPSAVE);
        }
    }

    /*
     * 将任务的状态修改为新状态
     */
    protected void changeTaskStatus(DynamicObject[] tasks, StatusEnum statusEnum) {
        // Sets the given status on each task and saves the whole array in one call; null or empty
        // input saves nothing.
        if (tasks != null && tasks.length > 0) {
            for (int i = 0; i < tasks.length; i++) {
                DynamicObject task = tasks[i];
                task.set("status", statusEnum.getValue());

            }
            // Saves the tasks array itself, whose elements were changed in place above.
            SaveServiceHelper.save(tasks);
        }
    }

    /*
     * 更改当前计划的状态为已发布
     */
    protected void changeBillStatus(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            bill.set("planstatus", PlanEnum.PUBLISHED.getValue());

            // 将当前的计划的任务链接到当前计划
            DynamicObjectCollection currentTaskEntry = bill.getDynamicObjectCollection("taskentity");
            // 根据计划类型设置参数
            DynamicObject majorType = bill.getDynamicObject("majortype");
            // The plan type on the bill's major type decides which major type record the rows are
            // tagged with: for a main plan, the record whose plantype is main plan; otherwise the
            // bill's own major type, found by id.
            String planTypeEnumValue = majorType.getString("plantype");
            // 若为主计划则直接过滤参数为主计划即可
            QFilter filter;
            if (planTypeEnumValue.equals(PlanTypeEnum.MAINPLAN.getValue())) {
                filter = new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue());
            } else {// 否则过滤当前计划的专业类型
                filter = new QFilter("id", "=", majorType.getPkValue());
            }
            // 查询满足条件的计划类型
            DynamicObject planType =
                BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "", new QFilter[] {filter});

            // 修改任务数据
            DynamicObject preChangeTask = null, sourceTask = null;
            for (DynamicObject currentEntry : currentTaskEntry) {
                // 前变更任务或变更来源任务为空时，变更来源任务设为任务自身
                preChangeTask = currentEntry.getDynamicObject("prechangetask");
                sourceTask = currentEntry.getDynamicObject("sourcetask");

                // A row keeps its sourcetask only when both prechangetask and sourcetask are set;
                // if either is missing, the row becomes its own source.
                if (preChangeTask == null || sourceTask == null) {
                    currentEntry.set("sourcetask", currentEntry);
                }
                // Every row is marked checked and latest and takes the bill's project and the
                // resolved plan type.
                currentEntry.set("status", StatusEnum.CHECKED.getValue());// 状态
                currentEntry.set("islatest", DefaultEnum.YES.getValue());// 最新版本
                // 任务父实体属性：项目、所属计划类型字段
                currentEntry.set("taskproject", bill.getDynamicObject("project"));
                currentEntry.set("belongplantype", planType);
            }

            /*
             * 将原版本计划置为历史版本，同时将其下的任务置为历史版本
             */
            DynamicObject preChangePlan = bill.getDynamicObject("prechangeplan");
            // Only when the bill names a previous plan: that plan is reloaded through the app's
            // masterplan type, set to history, and its rows set to not latest, so the previous
            // version's tasks no longer count as latest.
            if (preChangePlan != null) {

                DynamicObject preChangePlanObject = BusinessDataServiceHelper
                    .loadSingle(preChangePlan.getPkValue(), MetaDataUtil.getDT(getAppId(), "masterplan"));
                if (preChangePlanObject != null) {
                    // Risk colours are recalculated only when this plan replaces a previous
                    // version, using the saved pmpt_task records of the current rows.
                    preChangePlanObject.set("planstatus", PlanEnum.HISTORY.getValue());
                    SaveServiceHelper.update(preChangePlanObject);
                    // 风险设置
                    riskColorSet(currentTaskEntry);

                    DynamicObjectCollection preChangePlanTasks =
                        preChangePlanObject.getDynamicObjectCollection("taskentity");
                    // 被变更计划的任务不再是最新版本
                    for (DynamicObject task : preChangePlanTasks) {
                        if (task != null) {
                            // 最新版本
                            task.set("islatest", DefaultEnum.NO.getValue());
                        }
                    }
                    SaveServiceHelper.update(preChangePlanTasks.toArray(new DynamicObject[preChangePlanTasks.size()]));
                }
            }
        }
    }

    /**
     * 设置任务的风险颜色
     */
    protected void riskColorSet(DynamicObjectCollection currentTaskEntry) {
        // Loads the current rows as pmpt_task records with just the listed fields, lets
        // RiskColorUtil set their colours with the flag true, then writes them back with update.
        Set<Object> taskIds =
            currentTaskEntry.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String selectProperties =
            String.join(",", "id", "controllevel", "planendtime", "riskcolor", "islatest", "sourcetask",
                "prechangetask", "tasktype", "project", "belongplantype", "planid");
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmpt_task", selectProperties,
            new QFilter[] {new QFilter("id", "in", taskIds)});
        RiskColorUtil.setColor(getAppId(), tasks, true);
        SaveServiceHelper.update(tasks);
    }

    /**
     * 如果前置任务存在, 校验前置任务的逻辑关系是否填写
     * 
     * @param dataEntities
     */
    protected void verifyLogical(DynamicObject[] dataEntities) {
        // For each bill whose key is not "0", collects the 1-based rows that have a pretask but an
        // empty logical value. Rows 2 and 5 give "2,5", and the bill throws once with the whole
        // list, so the first failing bill stops the check.
        for (DynamicObject bill : dataEntities) {

            if ("0".equals(bill.getPkValue().toString())) {
                continue;
            }

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("taskentity");
            StringBuilder sb = new StringBuilder();
            for (int curIndex = 0; curIndex < entries.size(); curIndex++) {
                DynamicObject task = entries.get(curIndex);
                DynamicObject preTask = task.getDynamicObject("pretask");
                String logical = task.getString("logical");

                if (preTask != null && StringUtil.isEmpty(logical)) {

                    // The separator goes before every number except the first, so the list has no
                    // leading or trailing comma.
                    if (sb.length() > 0) {
                        sb.append(',');
                        sb.append(curIndex + 1);
                    } else {
                        sb.append(curIndex + 1);
                    }
                }
            }
            if (sb.length() != 0) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("第%s行已填写前置任务，需填写“逻辑关系”。", "PmMasterPlanOp_16",
                        "pmgt-pmpt-opplugin", new Object[0]), sb));
            }
        }
    }

    /**
     * 任务计划开始时间、结束时间校验
     * 
     * @param dataEntities
     */
    protected void verifyTaskDate(DynamicObject[] dataEntities) {
        // Parents are found in a map filled while walking the rows, keyed by row primary key as a
        // string and matched on the row's pid. So a parent is found only when it appears before
        // its child in entry order.
        for (DynamicObject bill : dataEntities) {

            if ("0".equals(bill.getPkValue().toString())) {
                continue;
            }

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("taskentity");
            Map<String, DynamicObject> pkId2Task = new HashMap<>(entries.size());
            for (DynamicObject task : entries) {
                pkId2Task.put(task.getPkValue().toString(), task);
                DynamicObject parentTask = pkId2Task.get(task.getString("pid"));

                if (parentTask != null) {
                    // 任务开始日期校验
                    Date beginDate = task.getDate("planstarttime");
                    Date parentBeginDate = parentTask.getDate("planstarttime");

                    // A child must not start before its parent; an equal start date passes, and
                    // the first violation throws with the task name.
                    if (beginDate.compareTo(parentBeginDate) < 0) {
                        String msg = String.format(ResManager.loadKDString(
                            "任务名称为“%s”的计划开始日期应晚于上级任务的计划开始日期，请修改后再提交。", "PmMasterPlanOp_17",
                            "pmgt-pmpt-opplugin", new Object[0]), task.getString("name"));
                        throw new KDBizException(msg);
                    }

                    // 任务结束日期校验
                    Date endDate = task.getDate("planendtime");
                    Date parentEndDate = parentTask.getDate("planendtime");

                    // A child must not end after its parent; an equal end date passes.
                    if (endDate.compareTo(parentEndDate) > 0) {
                        String msg = String.format(
                            ResManager.loadKDString("任务名称为“%s”的计划结束日期，应早于上级任务的计划结束日期。", "PmMasterPlanOp_18",
                                "pmgt-pmpt-opplugin", new Object[0]),
                            task.getString("name"));
                        throw new KDBizException(msg);
                    }
                }

                // 任务结束日期校验
                if (task != null) {
                    // Every row, with or without a parent, must not end before it starts; rows
                    // missing either date skip this check.
                    Date endDate = task.getDate("planendtime");
                    Date beginDate = task.getDate("planstarttime");

                    if (endDate != null && beginDate != null && endDate.compareTo(beginDate) < 0) {
                        String msg = String.format(
                            ResManager.loadKDString("任务名称为“%s”的计划结束日期应早于该任务的计划开始日期，请修改后再提交。",
                                "PmMasterPlanOp_19", "pmgt-pmpt-opplugin", new Object[0]),
                            task.getString("name"));
                        throw new KDBizException(msg);
                    }
                }
            }
        }
    }

    /**
     * 分录必填，校验名称
     *
     * @param dataEntities
     */
    protected void verifyNameNotNull(DynamicObject[] dataEntities) {

        // Collects 1-based rows with an empty name, joined by a full-width comma so rows 1 and 4
        // give "1，4", and throws per bill; unlike the other checks, bills with key "0" are not
        // skipped.
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection tasks = bill.getDynamicObjectCollection("taskentity");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tasks.size(); i++) {
                DynamicObject task = tasks.get(i);

                if (StringUtils.isEmpty(task.getString("name"))) {
                    if (sb.length() > 0) {
                        sb.append('，'); 
                        sb.append(i + 1);
                    } else {
                        sb.append(i + 1);
                    }
                }
            }

            if (sb.length() > 0) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("请填写第%s行：“任务名称”。", "PmMasterPlanOp_20", "pmgt-pmpt-opplugin", new Object[0]),
                    sb));
            }
        }

    }

    /**
     * 若任务行的事务类型中包含成果类的工作事务类型则需录入成果明细
     *
     * @param bill
     */
    protected void checkExistResultDoc(DynamicObject bill) {
        // Returns at once for a bill with no task rows.
        DynamicObjectCollection tasks = bill.getDynamicObjectCollection("taskentity");

        if (tasks.size() <= 0) {
            return;
        }

        // For each row, loads every selected transaction type one by one from the app's
        // transactiontype entity and flags the row when any type's number equals the result type
        // value.
        for (int i = 0; i < tasks.size(); i++) {
            boolean hasResultDoc = false;

            DynamicObjectCollection txCollect = tasks.get(i).getDynamicObjectCollection("transactiontype");
            for (DynamicObject tx : txCollect) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,
                    MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    hasResultDoc = true;
                }
            }
            // A flagged row with no taskresultdocentry lines throws with its 1-based row number,
            // stopping at the first such row.
            if (hasResultDoc) {
                DynamicObjectCollection resultDocCollection = tasks.get(i).getDynamicObjectCollection("taskresultdocentry");
                if (resultDocCollection.size() <= 0) {
                    String msg = String.format(
                        ResManager.loadKDString("请录入当前计划第%s行：“成果明细”。", "PmMasterPlanOp_21", "pmgt-pmpt-opplugin", new Object[0]),
                        i + 1);
                    throw new KDBizException(msg);
                }
            }
        }
    }
}
