/*
 * Checks the submit of a department plan for the range 2026-03-01 to 2026-03-31, and the submit of
 * a plan template, each by building the JSON input for OperationRunner. The department plan cases
 * cover a missing task number, no rows, child dates outside the parent's dates, an end before the
 * start, and a task outside the plan's range. The template case covers a warning that leaves
 * errors empty, so the submit goes on.
 */
package kd.pmgt.pmpt.opplugin;

import static kd.pmgt.pmpt.opplugin.Operations.errors;
import static kd.pmgt.pmpt.opplugin.Operations.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/** Submit of department plans (plans.PmDeptPlanOp) and plan templates (plans.PmPlanTemplateOp). */
class PmPlanOpsTest {
    /**
     * Submits department plan Q1, which covers March 2026, with the given rows; no store is
     * needed.
     */
    private static JsonObject deptPlanSubmit(String rows) {
        return run("""
                {"plugin": "kd.pmgt.pmpt.opplugin.plans.PmDeptPlanOp", "entity": "pmpt_deptplan",
                 "operation": "submit", "user": "7",
                 "bills": [{"id": 1, "name": "Q1", "starttime": "2026-03-01", "endtime": "2026-03-31",
                            "taskentity": [%s]}]}""".formatted(rows));
    }

    /**
     * Both the task name field and name are "T" plus the id, so messages name rows such as T12.
     */
    private static String row(long id, long pid, String number, String start, String end) {
        return """
                {"id": %d, "pid": %d, "tasknumber": "%s", "tasknametx": "T%d", "name": "T%d",
                 "taskstarttimetx": "%s", "taskendtimetx": "%s"}""".formatted(id, pid, number, id, id, start, end);
    }

    @Test
    void deptPlanSubmitChecksRowsAndDates() {
        // All three rows pass. Row 12 lies inside its parent, row 11. Row 13 has no task number
        // and overlaps March only on 03-01, but it carries relationtask 5. The replace targets the
        // row's single closing brace, so the related task is added inside it.
        assertEquals("[]", errors(deptPlanSubmit(row(11, 0, "N1", "2026-03-01", "2026-03-31") + ","
                + row(12, 11, "N2", "2026-03-01", "2026-03-31") + ","
                + row(13, 0, "", "2026-02-01", "2026-03-01").replace("}", ", \"relationtask\": {\"id\": 5}}"))));
        assertEquals("[\"请填写“任务编码”第2行。\"]",
                errors(deptPlanSubmit(row(11, 0, "N1", "2026-03-01", "2026-03-02") + ","
                        + row(12, 0, "", "2026-03-01", "2026-03-02"))));
        assertTrue(errors(deptPlanSubmit("")).contains("单据Q1的分录中缺少任务行"));
        // The child starts on 03-04, a day before its parent's start on 03-05.
        assertTrue(errors(deptPlanSubmit(row(11, 0, "N1", "2026-03-05", "2026-03-20") + ","
                + row(12, 11, "N2", "2026-03-04", "2026-03-20"))).contains("任务名称为T12的计划开始日期应晚于上级任务"));
        // The child ends on 03-21, a day after its parent's end on 03-20.
        assertTrue(errors(deptPlanSubmit(row(11, 0, "N1", "2026-03-05", "2026-03-20") + ","
                + row(12, 11, "N2", "2026-03-05", "2026-03-21"))).contains("任务名称为T12的计划结束日期"));
        // A single row that ends the day before it starts.
        assertTrue(errors(deptPlanSubmit(row(11, 0, "N1", "2026-03-05", "2026-03-04")))
                .contains("任务名称为T11的计划结束日期"));
        assertEquals("[\"“任务清单”第2行：任务的时间跨度与部门计划的时间范围不存在交集，请修改任务的时间跨度。\"]",
                errors(deptPlanSubmit(row(11, 0, "N1", "2026-03-31", "2026-04-30") + ","
                        + row(12, 0, "N2", "2026-04-01", "2026-04-30"))));
    }

    /**
     * The kind-control setting for project kind 5 sets the stages Design (21), Build (22) and
     * Acceptance (23). The template's tasks cover 21 and 22, plus a task named Acceptance with no
     * stage. The stageTasks text is added after the third task and must begin with a comma.
     */
    private static JsonObject templateSubmit(String isGetStage, String stageTasks) {
        return run("""
                {"plugin": "kd.pmgt.pmpt.opplugin.plans.PmPlanTemplateOp", "entity": "pmpt_plantemplate",
                 "operation": "submit", "user": "7",
                 "store": {"pmbs_prokindctrlsetting": [{"id": 1, "projectkind": {"id": 5}, "projectstageentry": [
                   {"id": 1, "projectstage": {"id": 21, "name": "Design"}},
                   {"id": 2, "projectstage": {"id": 22, "name": "Build"}},
                   {"id": 3, "projectstage": {"id": 23, "name": "Acceptance"}}]}]},
                 "bills": [{"id": 1, "status": "A", "projectkind": {"id": 5}, "isgetstage": %s, "taskentry": [
                   {"id": 1, "taskname": "Design", "projectstage": {"id": 21}},
                   {"id": 2, "taskname": "Build", "projectstage": {"id": 22}},
                   {"id": 3, "taskname": "Acceptance"}%s]}]}""".formatted(isGetStage, stageTasks));
    }

    @Test
    void templateSubmitWarnsOfConfiguredStageWithoutTaskAndGoesOn() {
        // Stage 23 has no task set to it, and a task merely named Acceptance does not count. The
        // submit therefore warns, listing Acceptance, and still leaves errors empty.
        JsonObject output = templateSubmit("true", "");
        assertEquals("[]", errors(output));
        assertEquals("[\"此模板与对应项目分类管控设置的项目阶段不一致，是否继续提交？不一致明细如下：\\n Acceptance\"]",
                output.getAsJsonArray("warnings").toString());

        // With isgetstage false, no stage comparison warning is expected.
        assertEquals("[]", templateSubmit("false", "").getAsJsonArray("warnings").toString());
        // Adding a task on stage 9, which the setting does not list, is expected to give no
        // warning, even though stage 23 still has no task.
        assertEquals("[]", templateSubmit("true", ", {\"id\": 4, \"taskname\": \"Other\", \"projectstage\": {\"id\": 9}}")
                .getAsJsonArray("warnings").toString());
    }
}
