/*
 * Stand-in written from this project's callers: the plan module's department plan operation, whose
 * submit checks the task dates through verifyTaskDate.
 */
package kd.pccs.placs.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class DeptPlanOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if ("submit".equals(e.getOperationKey())) {
            verifyTaskDate(e.getDataEntities());
        }
    }

    /** The module's own date checks; subclasses add theirs. */
    protected void verifyTaskDate(DynamicObject[] dataEntities) {
    }
}
