/*
 * Replaces the inherited validator registration with a single PmWorkHoursBillValidtor built from
 * the current app id.
 */
package kd.pmgt.pmpt.opplugin.plans;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pccs.placs.opplugin.WorkHoursStatusOp;
import kd.pmgt.pmpt.opplugin.PmWorkHoursBillValidtor;

public class PmWorkHoursStatusOp extends WorkHoursStatusOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmWorkHoursBillValidtor(getAppId()));
    }
}
