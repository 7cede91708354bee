/*
 * Each test runs one operation of plans.PmMasterPlanOp on master plan 1 and reads the plan, the
 * stored tasks and the error text from the output. The fixed store holds task 10, the previous
 * version that carries work item 30. It also holds tasks 11 and 12 in status A with planid 1,
 * which stand for the plan's rows 11 and 12, and tasks 13 and 14, whose meettask is 10. The bill
 * changes plan 2, has auditor 7 and uses major type 3 of plan type mainplan. Submit checks the
 * rows and moves plan and tasks to checking. Audit publishes the plan and moves references from
 * task 10 to task 11.
 */
package kd.pmgt.pmpt.opplugin;

import static kd.pmgt.pmpt.opplugin.Operations.errors;
import static kd.pmgt.pmpt.opplugin.Operations.refId;
import static kd.pmgt.pmpt.opplugin.Operations.run;
import static kd.pmgt.pmpt.opplugin.Operations.stored;
import static kd.pmgt.pmpt.opplugin.Operations.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/** Submit, unsubmit and audit of master plans through plans.PmMasterPlanOp. */
class PmMasterPlanOpTest {
    /**
     * The store argument is placed straight after the pmpt_task table, so it must be empty or
     * begin with a comma. The rows argument becomes the items of taskentity.
     */
    private static JsonObject masterPlan(String operation, String rows, String store) {
        return run("""
                {"plugin": "kd.pmgt.pmpt.opplugin.plans.PmMasterPlanOp", "entity": "pmpt_masterplan",
                 "operation": "%s", "user": "7",
                 "store": {"pmpt_task": [{"id": 10, "workitem": {"id": 30}}, {"id": 11, "status": "A", "planid": 1, "planendtime": "2000-01-31"},
                                         {"id": 12, "status": "A", "planid": 1, "planendtime": "2100-01-31"},
                                         {"id": 13, "meettask": {"id": 10}}, {"id": 14, "meettask": {"id": 10}}]%s},
                 "bills": [{"id": 1, "billname": "MP", "planstatus": "creating", "project": {"id": 50},
                            "org": {"id": 60}, "majortype": {"id": 3, "plantype": "mainplan"},
                            "prechangeplan": {"id": 2}, "auditor": {"id": 7}, "taskentity": [%s]}]}"""
                .formatted(operation, store, rows));
    }

    private static String row(long id, long pid, String start, String end, String more) {
        return """
                {"id": %d, "pid": %d, "seq": %d, "name": "T%d", "number": "N%d", "percent": 0, "responsibleperson": {"id": 8},
                 "planstarttime": "%s", "planendtime": "%s"%s}""".formatted(id, pid, id - 10, id, id, start, end, more);
    }

    /**
     * Row 12 is a child of row 11 (pid 11) with the same dates. It is 40% done and has an expected
     * time three days after its planned end.
     */
    private static final String ROWS = row(11, 0, "2026-03-02", "2026-03-06", "") + ","
            + row(12, 11, "2026-03-02", "2026-03-06", ", \"percent\": 40, \"expecttime\": \"2026-03-09\"");

    @Test
    void submitChecksPlanAndUnchecksItsTasks() {
        // A valid submit is expected to set the plan to checking and move the stored tasks 11 and
        // 12 from A to B.
        JsonObject output = masterPlan("submit", ROWS, "");
        assertEquals("[]", errors(output));
        JsonObject plan = stored(output, "pmpt_masterplan", 1);
        assertEquals("checking", text(plan, "planstatus"));
        assertEquals("B", text(stored(output, "pmpt_task", 11), "status"));
        assertEquals("B", text(stored(output, "pmpt_task", 12), "status"));
        // The completion statuses are read from the bill's rows, not from the stored tasks. Row 11
        // is 0% done, and row 12 is 40% done with an expected time late.
        assertEquals("overdue", text(plan.getAsJsonArray("taskentity").get(0).getAsJsonObject(), "completionstatus"));
        assertEquals("estimatedelay", text(plan.getAsJsonArray("taskentity").get(1).getAsJsonObject(), "completionstatus"));
        // Work item 31 without prechangetask passes; the updated-work-item refusal below needs
        // prechangetask 10, whose work item is 30.
        assertEquals("[]", errors(masterPlan("submit", row(11, 0, "2026-03-02", "2026-03-06", ", \"workitem\": {\"id\": 31}"), "")),
                "a first-version row with a work item has no previous task to compare");
    }

    /**
     * Every refused submit must also leave stored task 11 in status A, because errors skip the
     * transaction.
     */
    private static String submitErrors(String rows) {
        JsonObject output = masterPlan("submit", rows, "");
        assertEquals("A", text(stored(output, "pmpt_task", 11), "status"), "a refused submit leaves the tasks");
        return errors(output);
    }

    @Test
    void submitRefusesBadRows() {
        // In order, the cases are: a predecessor given without a logical relation; a co-worker
        // list holding the responsible person 8; no rows at all; a work item different from the
        // one on the previous task 10; start 2026-03-07 and end 2026-03-08, a Saturday and a
        // Sunday, so no working day; a child ending after its parent's end 2026-03-06; and a child
        // starting before its parent's start 2026-03-03.
        assertTrue(submitErrors(ROWS.replace("\"percent\": 40", "\"pretask\": {\"id\": 11}, \"percent\": 40"))
                .contains("第2行已填写前置任务，需填写“逻辑关系”。"));
        assertTrue(submitErrors(row(11, 0, "2026-03-02", "2026-03-06",
                ", \"multicooperationperson\": [{\"fbasedataid_id\": 9}, {\"fbasedataid_id\": 8}]"))
                .contains("第1行 ：任务名称“T11”不允许协办人与责任人为同一人"));
        assertTrue(submitErrors("").contains("单据MP的分录中缺少任务行"));
        assertTrue(submitErrors(row(11, 0, "2026-03-02", "2026-03-06",
                ", \"workitem\": {\"id\": 31}, \"prechangetask\": {\"id\": 10}"))
                .contains("单据MP中的任务N11所关联的督导工作项已更新"));
        assertTrue(submitErrors(row(11, 0, "2026-03-07", "2026-03-08", ""))
                .contains("任务分录第1行，计划开始时间与结束时间之间没有工作日：计划开始时间为2026-03-07，结束时间为2026-03-08"));
        assertTrue(submitErrors(row(11, 0, "2026-03-02", "2026-03-06", "") + ","
                + row(12, 11, "2026-03-02", "2026-03-09", "")).contains("任务名称为“T12”的计划结束日期，应早于上级任务"));
        assertTrue(submitErrors(row(11, 0, "2026-03-03", "2026-03-06", "") + ","
                + row(12, 11, "2026-03-02", "2026-03-06", "")).contains("任务名称为“T12”的计划开始日期应晚于上级任务"));
    }

    @Test
    void submitRefusesResultTypeWithoutResultRows() {
        // Type 9 is the "result" type only because this test adds it to the store; it is not in
        // the default one.
        String result = ", \"transactiontype\": [{\"fbasedataid_id\": 9}]";
        JsonObject output = masterPlan("submit", row(11, 0, "2026-03-02", "2026-03-06", result),
                ", \"pmpt_transactiontype\": [{\"id\": 9, \"number\": \"result\"}]");
        // The whole error list is compared, so a row with no other problem gives only this one
        // message.
        assertEquals("[\"请录入当前计划第1行：“成果明细”。\"]", errors(output));
    }

    @Test
    void unsubmitReturnsPlanAndTasksToEditing() {
        // Unsubmit is expected to return the plan to creating and the tasks to A.
        JsonObject output = masterPlan("unsubmit", ROWS, "");
        assertEquals("creating", text(stored(output, "pmpt_masterplan", 1), "planstatus"));
        assertEquals("A", text(stored(output, "pmpt_task", 12), "status"));
    }

    @Test
    void auditPublishesPlanRetiresPreviousVersionAndMovesReferences() {
        // Row 11 lies in 2000 and carries previous task 10, source 10 and work item 30. Row 12
        // lies in 2100 and has no source. The store adds the major types, previous plan 2
        // (published, with row 10 latest), work hours 500 on task 10 and work execution 30.
        JsonObject output = masterPlan("audit",
                row(11, 0, "2000-01-01", "2000-01-31",
                        ", \"prechangetask\": {\"id\": 10}, \"sourcetask\": {\"id\": 10}, \"workitem\": {\"id\": 30}")
                        + "," + row(12, 0, "2100-01-01", "2100-01-31", ""), """
                , "pmpt_majortype": [{"id": 3, "plantype": "mainplan"}, {"id": 4, "plantype": "special"}],
                "pmpt_masterplan": [{"id": 2, "planstatus": "published", "taskentity": [{"id": 10, "islatest": "1"}]}],
                "pmpt_workhours": [{"id": 500, "task": {"id": 10}}],
                "pmbs_workexecution": [{"id": 30}]""");
        assertEquals("[]", errors(output));
        JsonObject plan = stored(output, "pmpt_masterplan", 1);
        assertEquals("published", text(plan, "planstatus"));
        JsonObject first = plan.getAsJsonArray("taskentity").get(0).getAsJsonObject();
        JsonObject second = plan.getAsJsonArray("taskentity").get(1).getAsJsonObject();
        for (JsonObject row : new JsonObject[] {first, second}) {
            assertEquals("C", text(row, "status"));
            assertEquals("1", text(row, "islatest"));
            // Every row takes the plan's project 50 and its major type 3.
            assertEquals(50, refId(row, "taskproject"));
            assertEquals(3, refId(row, "belongplantype"));
        }
        assertEquals(10, refId(first, "sourcetask"));
        // Row 11 keeps source 10, and row 12, which has none, becomes its own source.
        assertEquals(12, refId(second, "sourcetask"));
        JsonObject previous = stored(output, "pmpt_masterplan", 2);
        // Plan 2 was the previous version, so it is expected to become history, and its row 10
        // loses its latest flag.
        assertEquals("history", text(previous, "planstatus"));
        assertEquals("0", text(previous.getAsJsonArray("taskentity").get(0).getAsJsonObject(), "islatest"));
        // Risk is read from the stored tasks: the past end of task 11 gives red and the future end
        // of task 12 gives green.
        assertEquals("red", text(stored(output, "pmpt_task", 11), "riskcolor"));
        assertEquals("green", text(stored(output, "pmpt_task", 12), "riskcolor"));
        // Work hours, work execution and both meeting tasks pointed at previous task 10; all of
        // them are expected to point at task 11.
        assertEquals(11, refId(stored(output, "pmpt_workhours", 500), "task"));
        assertEquals(11, refId(stored(output, "pmbs_workexecution", 30), "task"));
        assertEquals(11, refId(stored(output, "pmpt_task", 13), "meettask"));
        assertEquals(11, refId(stored(output, "pmpt_task", 14), "meettask"));
        // The count 2 matches tasks 13 and 14, the two stored tasks whose meettask was 10.
        assertEquals(2, first.get("meetassigncount").getAsInt());
        // Auditor 7 becomes the assigner of the plan and of both stored tasks.
        assertEquals(7, refId(plan, "assigner"));
        assertEquals(7, refId(stored(output, "pmpt_task", 11), "assigner"));
        assertEquals(7, refId(stored(output, "pmpt_task", 12), "assigner"));
    }
}
