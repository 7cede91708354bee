/*
 * Each test builds one task operation as JSON for OperationRunner through Operations.run, then
 * reads the stored tasks and work hours and the error text from the output. The input always runs
 * as user 7 and always stores transaction type 9 with number "result", so a task naming type 9
 * counts as needing result rows. Most tests go through plans.PmAssignTaskOp for submit, unsubmit
 * and audit. One test uses the root PmAssignTaskOp to check how audit fills the assigner. Errors
 * stop the operation, so a refused bill keeps its status.
 */
package kd.pmgt.pmpt.opplugin;

import static kd.pmgt.pmpt.opplugin.Operations.errors;
import static kd.pmgt.pmpt.opplugin.Operations.refId;
import static kd.pmgt.pmpt.opplugin.Operations.run;
import static kd.pmgt.pmpt.opplugin.Operations.stored;
import static kd.pmgt.pmpt.opplugin.Operations.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/** Task operations of plans.PmAssignTaskOp, and the root PmAssignTaskOp's audit. */
class PmAssignTaskOpTest {
    /**
     * The two plug-in classes differ only in package;
     * rootAuditFillsEmptyAssignerFromAuditorAndKeepsExistingOne is the only test that picks the
     * root one.
     */
    private static final String PLANS_OP = "kd.pmgt.pmpt.opplugin.plans.PmAssignTaskOp";
    private static final String ROOT_OP = "kd.pmgt.pmpt.opplugin.PmAssignTaskOp";

    /**
     * The bill text is placed inside the bills array, so it may hold several comma-separated
     * bills. The store text follows the transaction-type table, so callers pass at least one whole
     * table, such as an empty "pmpt_task".
     */
    private static JsonObject task(String plugin, String operation, String bill, String store) {
        return run("""
                {"plugin": "%s", "entity": "pmpt_task", "operation": "%s", "user": "7",
                 "store": {"pmpt_transactiontype": [{"id": 9, "number": "result"}], %s},
                 "bills": [%s]}""".formatted(plugin, operation, store, bill));
    }

    /**
     * Builds task 1 named Dig in status A. The types and docs arguments are the items of the
     * transactiontype and taskresultdocentry arrays, and an empty string gives an empty array. The
     * pmpt_task table starts empty, so the stored task 1 is the bill as OperationRunner saves it.
     */
    private static JsonObject submit(String start, String end, String types, String docs) {
        return task(PLANS_OP, "submit", """
                {"id": 1, "name": "Dig", "status": "A", "planstarttime": "%s", "planendtime": "%s",
                 "transactiontype": [%s], "taskresultdocentry": [%s]}""".formatted(start, end, types, docs),
                "\"pmpt_task\": []");
    }

    @Test
    void submitSetsUncheckedAndLeaf() {
        // Type 9 is the stored "result" type and one result row is given, so this submit passes; a
        // task starting and ending on the same day is accepted.
        JsonObject task = stored(submit("2026-03-02", "2026-03-02", "{\"fbasedataid_id\": 9}", "{\"id\": 1}"),
                "pmpt_task", 1);
        assertEquals("B", text(task, "status"));
        assertEquals("1", text(task, "isleaf"));
    }

    @Test
    void submitRefusesEndBeforeStartAndResultTypeWithoutResultRows() {
        // The end date is a day before the start date and no types are given, so the expected
        // error is the date check that names the task Dig.
        JsonObject output = submit("2026-03-02", "2026-03-01", "", "");
        assertTrue(errors(output).contains("任务名称为Dig的计划结束日期"), errors(output));
        // Errors make OperationRunner skip the transaction, so the task stays in status A.
        assertEquals("A", text(stored(output, "pmpt_task", 1), "status"));

        // The dates are valid now, but result type 9 comes with no result rows, so the
        // result-detail check refuses the submit.
        output = submit("2026-03-02", "2026-03-05", "{\"fbasedataid_id\": 9}", "");
        assertTrue(errors(output).contains("成果明细"), errors(output));
        assertEquals("A", text(stored(output, "pmpt_task", 1), "status"));
    }

    @Test
    void unsubmitSetsTempSave() {
        // Unsubmit of a task in status B is expected to return it to A.
        JsonObject output = task(PLANS_OP, "unsubmit", "{\"id\": 1, \"status\": \"B\"}", "\"pmpt_task\": []");
        assertEquals("A", text(stored(output, "pmpt_task", 1), "status"));
    }

    /**
     * Task 100 is the published latest previous version. Work hours 500 point at it, and 501 point
     * at task 300, which is not stored; only 500 should move to the new version.
     */
    private static final String PREVIOUS_VERSION = """
            "pmpt_task": [{"id": 100, "status": "C", "islatest": "1"}],
            "pmpt_workhours": [{"id": 500, "task": {"id": 100}}, {"id": 501, "task": {"id": 300}}]""";

    @Test
    void auditChecksTaskAndMovesWorkHoursFromPreviousVersion() {
        // Task 101 changes task 100 and is 40% done. Its planned end lies in the past, and before
        // its start, yet audit is expected to raise no error. The past end is what drives the red
        // risk and the overdue status checked below.
        JsonObject output = task(PLANS_OP, "audit", """
                {"id": 101, "status": "B", "percent": 40, "planstarttime": "2026-03-02",
                 "planendtime": "2000-01-01", "prechangetask": {"id": 100}, "auditor": {"id": 7}}""",
                PREVIOUS_VERSION);
        assertEquals("[]", errors(output));
        JsonObject task = stored(output, "pmpt_task", 101);
        assertEquals("C", text(task, "status"));
        assertEquals("1", text(task, "islatest"));
        // With no source given, the task becomes its own source; OperationRunner prints that
        // self-reference as just its id, so refId still reads 101.
        assertEquals(101, refId(task, "sourcetask"));
        assertEquals("red", text(task, "riskcolor"));
        assertEquals("overdue", text(task, "completionstatus"));
        // The assigner comes from the auditor, user 7.
        assertEquals(7, refId(task, "assigner"));
        // Task 100 is the previous version of 101, so it is expected to lose its latest flag.
        assertEquals("0", text(stored(output, "pmpt_task", 100), "islatest"));
        assertEquals(101, refId(stored(output, "pmpt_workhours", 500), "task"));
        assertEquals(300, refId(stored(output, "pmpt_workhours", 501), "task"));
    }

    @Test
    void rootAuditFillsEmptyAssignerFromAuditorAndKeepsExistingOne() {
        // Task 101 has no assigner and gets auditor 7. Task 102 keeps its assigner 8. Task 103 has
        // no auditor, so it gets no assigner and keeps source 90.
        JsonObject output = task(ROOT_OP, "audit", """
                {"id": 101, "percent": 100, "auditor": {"id": 7}},
                {"id": 102, "percent": 100, "auditor": {"id": 7}, "assigner": {"id": 8}},
                {"id": 103, "percent": 100, "sourcetask": {"id": 90}}""", PREVIOUS_VERSION);
        assertEquals(7, refId(stored(output, "pmpt_task", 101), "assigner"));
        assertEquals(8, refId(stored(output, "pmpt_task", 102), "assigner"));
        JsonObject noAuditor = stored(output, "pmpt_task", 103);
        assertFalse(noAuditor.has("assigner"));
        assertEquals(90, refId(noAuditor, "sourcetask"));
    }

    @Test
    void auditSetsEachCompletionStatus() {
        // The dates lie far in the past (2000) or future (2100), so the results do not depend on
        // today's date. Task 1 has not started and is 0% done. Tasks 2 and 3 both ended in the
        // past with a past expected time, and only the percent differs: 40 gives estimatedelay and
        // 0 gives overdue. Task 4 is 40% done and ends in the future. Task 5 is complete and task
        // 6 has a related task; both are expected to keep their preset "kept" value.
        JsonObject output = task(PLANS_OP, "audit", """
                {"id": 1, "percent": 0, "planstarttime": "2100-01-01", "planendtime": "2100-02-01"},
                {"id": 2, "percent": 40, "planstarttime": "2000-01-01", "planendtime": "2000-02-01",
                 "expecttime": "2000-03-01"},
                {"id": 3, "percent": 0, "planstarttime": "2000-01-01", "planendtime": "2000-02-01",
                 "expecttime": "2000-03-01"},
                {"id": 4, "percent": 40, "planstarttime": "2000-01-01", "planendtime": "2100-02-01"},
                {"id": 5, "percent": 100, "planendtime": "2000-02-01", "completionstatus": "kept"},
                {"id": 6, "percent": 0, "planendtime": "2000-02-01", "relationtask": {"id": 9},
                 "completionstatus": "kept"}""", "\"pmpt_task\": []");
        // The entries are in id order, so entry i is checked against task i + 1.
        String[] expected = {"unstart", "estimatedelay", "overdue", "progressing", "kept", "kept"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(stored(output, "pmpt_task", i + 1), "completionstatus"), "task " + (i + 1));
        }
    }
}
