/*
 * Stand-in written from this project's callers: the plan module's work-hours bill validator, which
 * checks cancel and audit; permissions are read from stored records.
 */
package kd.pccs.placs.opplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.pccs.placs.business.utils.task.WorkHoursUtils;

public class WorkHoursBillValidtor extends AbstractValidator {
    private final String appId;

    public WorkHoursBillValidtor(String appId) {
        this.appId = appId;
    }

    @Override
    public void validate() {
        if ("cancel".equals(getOperateKey())) {
            cancelValidate();
        } else if ("audit".equals(getOperateKey())) {
            auditValidate();
        }
    }

    protected void cancelValidate() {
    }

    protected void auditValidate() {
    }

    protected boolean isSourceBill(DynamicObject bill) {
        return WorkHoursUtils.isSourceBill(bill);
    }

    protected Map<Object, DynamicObject> getSplitBills(String pk) {
        return WorkHoursUtils.getSplitBills(pk, appId);
    }

    protected WorkHoursUtils getUtil() {
        return new WorkHoursUtils();
    }

    protected String getProjectFormId() {
        return "pmbs_project";
    }

    /** True when the project record lists the user among its auditors. */
    protected boolean hasProjAuditPerm(DynamicObject project, String userId) {
        for (DynamicObject auditor : project.getDynamicObjectCollection("auditors")) {
            if (String.valueOf(auditor.get("fbasedataid_id")).equals(userId)) {
                return true;
            }
        }
        return false;
    }
}
