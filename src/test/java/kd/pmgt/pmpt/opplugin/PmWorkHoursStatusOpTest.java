/*
 * Each test runs cancel or audit of work-hours bills through plans.PmWorkHoursStatusOp and checks
 * the error text. The store holds project 50 (Bridge) with auditor 8, organisation 60 (Civil) with
 * manager 9, and split bills 2 (WH-1-2... WH-1-1) and 3 (WH-1-2), both made from source bill 1.
 * The ids in inWorkflow become the set that backs the workflow service OperationRunner registers,
 * so they mark which bills count as in a workflow.
 */
package kd.pmgt.pmpt.opplugin;

import static kd.pmgt.pmpt.opplugin.Operations.errors;
import static kd.pmgt.pmpt.opplugin.Operations.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/** Cancel and audit of work-hours bills through plans.PmWorkHoursStatusOp and PmWorkHoursBillValidtor. */
class PmWorkHoursStatusOpTest {
    /**
     * The inWorkflow argument is a comma-separated list of bill ids, or empty; the user argument
     * is the current user's id.
     */
    private static JsonObject workHours(String operation, String user, String inWorkflow, String bill) {
        return run("""
                {"plugin": "kd.pmgt.pmpt.opplugin.plans.PmWorkHoursStatusOp", "entity": "pmpt_workhours",
                 "operation": "%s", "user": "%s", "inWorkflow": [%s],
                 "store": {
                   "pmbs_project": [{"id": 50, "name": "Bridge", "auditors": [{"fbasedataid_id": 8}]}],
                   "bos_org": [{"id": 60, "name": "Civil", "manager": {"id": 9}}],
                   "pmpt_workhours": [{"id": 2, "billno": "WH-1-1", "sourcebill": {"id": 1}},
                                      {"id": 3, "billno": "WH-1-2", "sourcebill": {"id": 1}}]},
                 "bills": [%s]}""".formatted(operation, user, inWorkflow, bill));
    }

    @Test
    void cancelRefusesBillNotSubmittedAndSourceBillWithSplitBillInWorkflow() {
        // Bill 1 is still in status A, so cancel is refused, and the error names its bill number.
        JsonObject output = workHours("cancel", "7", "", "{\"id\": 1, \"billno\": \"WH-1\", \"billstatus\": \"A\"}");
        assertTrue(errors(output).contains("单据：[WH-1]"), errors(output));

        // Split bill 3 of source bill 1 is in a workflow, so canceling the source bill is refused
        // and names split bill WH-1-2.
        output = workHours("cancel", "7", "3", "{\"id\": 1, \"billno\": \"WH-1\", \"billstatus\": \"B\"}");
        assertEquals("[\"拆分单[WH-1-2]已经在流程中流转，不能取消。\"]", errors(output));

        // With no split bill in a workflow, canceling submitted bill 1 passes; no bill number is
        // needed.
        assertEquals("[]", errors(workHours("cancel", "7", "", "{\"id\": 1, \"billstatus\": \"B\"}")));

        // Bill 5 is refused for status A, and bill 1 after it is still checked and refused for its
        // split bill 3.
        output = workHours("cancel", "7", "3", "{\"id\": 5, \"billno\": \"WH-5\", \"billstatus\": \"A\"},"
                + "{\"id\": 1, \"billno\": \"WH-1\", \"billstatus\": \"B\"}");
        assertTrue(errors(output).contains("拆分单[WH-1-2]"), "a refused bill leaves the later ones checked: " + errors(output));
    }

    /**
     * Bill 4 has source bill 1, so it is a split bill; it uses project 50 and department 60.
     */
    private static final String SPLIT_BILL = """
            {"id": 4, "billno": "WH-2", "billstatus": "B", "sourcebill": {"id": 1},
             "project": {"id": 50}, "depart": {"id": 60, "name": "Civil"}}""";

    @Test
    void auditNeedsProjectAuditPermissionOrDepartmentManager() {
        // User 7 is neither project 50's auditor nor department 60's manager, so the error names
        // both. Users 8 and 9 each hold one of those roles and pass, and user 7 also passes once
        // bill 4 is in a workflow.
        JsonObject output = workHours("audit", "7", "", SPLIT_BILL);
        assertTrue(errors(output).contains("您不是“Civil”或“Bridge”的部门负责人"), errors(output));
        assertEquals("[]", errors(workHours("audit", "8", "", SPLIT_BILL)));
        assertEquals("[]", errors(workHours("audit", "9", "", SPLIT_BILL)));
        assertEquals("[]", errors(workHours("audit", "7", "4", SPLIT_BILL)));
    }

    @Test
    void auditOfSourceBillChecksItsSplitBillsAndSingleOwnersAlone() {
        // Source bill 1 is audited by user 7, who holds neither role, while its split bill 2 is in
        // a workflow, and no error is expected.
        JsonObject output = workHours("audit", "7", "2",
                "{\"id\": 1, \"billstatus\": \"B\", \"project\": {\"id\": 50}, \"depart\": {\"id\": 60, \"name\": \"Civil\"}}");
        assertEquals("[]", errors(output));

        // Without a project, project auditor 8 has no role to rely on, so only department Civil is
        // named.
        output = workHours("audit", "8", "", "{\"id\": 4, \"sourcebill\": {\"id\": 1}, \"depart\": {\"id\": 60, \"name\": \"Civil\"}}");
        assertTrue(errors(output).contains("您不是“Civil”的部门负责人"), errors(output));
        // Without a department, manager 9 has no role to rely on, so only project Bridge is named.
        output = workHours("audit", "9", "", "{\"id\": 4, \"sourcebill\": {\"id\": 1}, \"project\": {\"id\": 50}}");
        assertTrue(errors(output).contains("您不是“Bridge”的部门负责人"), errors(output));
    }
}
