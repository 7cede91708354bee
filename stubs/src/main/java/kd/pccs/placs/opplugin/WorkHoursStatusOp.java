/*
 * Stand-in written from this project's callers: the plan module's work-hours bill status operation.
 */
package kd.pccs.placs.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class WorkHoursStatusOp extends AbstractOperationServicePlugIn {
    public String getAppId() {
        return billEntityType.getAppId();
    }
}
