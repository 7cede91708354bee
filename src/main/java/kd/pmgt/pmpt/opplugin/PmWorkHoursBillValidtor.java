/*
 * Validates the cancel and audit operations on work-hours bills, where a source bill may have
 * split bills. Cancel needs the UNCHECKED status and rejects a source bill while any of its split
 * bills is in a workflow. Audit checks each bill that is not already in a workflow: the current
 * user must hold project audit permission or manage the bill's department. Failures are recorded
 * with addErrorMessage against the entity, not thrown.
 */
package kd.pmgt.pmpt.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.pccs.placs.business.utils.task.WorkHoursUtils;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.opplugin.WorkHoursBillValidtor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 工时提交单操作校验
 */
public class PmWorkHoursBillValidtor extends WorkHoursBillValidtor {

    /**
     * Holds the app id given to the constructor; auditValidate passes it to
     * WorkHoursUtils.getSplitBills when looking up split bills.
     */
    private String appID ;

    public PmWorkHoursBillValidtor(String appId) {
        super(appId);
        this.appID = appId;
    }

    protected void cancelValidate() {
        ExtendedDataEntity[] entities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billStatus = bill.getString("billstatus");
            // Any status other than UNCHECKED fails, including a null billstatus.
            if (!StringUtils.equals(StatusEnum.UNCHECKED.getValue(), billStatus)) {
                String msg = String.format(ResManager.loadKDString("已提交状态的工时提交单才允许取消，单据：[%s]", "PmWorkHoursBillValidtor_0", "pmgt-pmpt-opplugin", new Object[0]), bill.get("billno"));
                this.addErrorMessage(dataEntity, msg);
                // The bill is refused and the batch goes on with the next entity.
                continue;
            }

            if (isSourceBill(bill)) {

                Map<Object, DynamicObject> splitBills = getSplitBills(bill.getPkValue().toString());
                if (splitBills == null || splitBills.size() == 0) {
                    // A source bill without split bills has nothing more to check and passes.
                    continue;
                }
                // The set drops repeated bill numbers, so each split bill number appears once in
                // the message.
                Set<String> auditingBillNos = new HashSet<>(splitBills.size());

                for (Map.Entry<Object, DynamicObject> entry : splitBills.entrySet()) {
                    DynamicObject splitWorkHoursBill = entry.getValue();

                    //判断是否在流程中
                    boolean inProcess = ((IWorkflowService)ServiceFactory.getService(IWorkflowService.class)).inProcess(ObjectUtils.nullSafeToString(splitWorkHoursBill.getPkValue()));
                    if (inProcess) {
                        auditingBillNos.add(splitWorkHoursBill.getString("billno"));
                    }
                }
                // One message per source bill lists every in-workflow split number joined by
                // commas; for example, split bills A and B both in a workflow give "A,B", in the
                // set's order.
                if (CollectionUtils.isNotEmpty(auditingBillNos)) {
                    String msg = String.format(ResManager.loadKDString("拆分单[%s]已经在流程中流转，不能取消。", "PmWorkHoursBillValidtor_1", "pmgt-pmpt-opplugin", new Object[0]), StringUtils.join(auditingBillNos, ","));
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }

    }

    protected void auditValidate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // Permission checks use the user of the current request, not anyone recorded on the bill.
        String userId = RequestContext.get().getUserId();
        WorkHoursUtils util =this.getUtil();
        String msg;
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject currentBill = dataEntity.getDataEntity();
            List<DynamicObject> needCheckBills = new ArrayList<>(10);

            // A source bill that has split bills is checked through those split bills instead of
            // itself; a bill with no split bills, or one that is not a source bill, checks itself.
            if (WorkHoursUtils.isSourceBill(currentBill)) {
                Map<Object, DynamicObject> splitBills = WorkHoursUtils.getSplitBills(currentBill.getPkValue().toString(),this.appID);
                if (splitBills == null || splitBills.size() == 0) {
                    needCheckBills.add(currentBill);
                } else {
                    splitBills.forEach((k, v) -> {
                        needCheckBills.add(v);
                    });
                }
            } else {
                needCheckBills.add(currentBill);
            }


            for (DynamicObject bill : needCheckBills) {
                String billPk = ObjectUtils.nullSafeToString(bill.getPkValue());
                boolean isInProcess = ((IWorkflowService)ServiceFactory.getService(IWorkflowService.class)).inProcess(billPk);
                if (isInProcess) {
                    // A bill already in a workflow skips the permission check.
                    continue;
                }
                //校验用户是否有项目审核权限或为部门负责人
                DynamicObject projectObj = bill.getDynamicObject("project");
                if(projectObj!= null){
                    // The bill's project reference is replaced by the record from
                    // loadSingleFromCache under getProjectFormId; the permission check and the
                    // project name in the message use that record.
                    projectObj = BusinessDataServiceHelper.loadSingleFromCache(projectObj.getPkValue(),this.getProjectFormId() );
                }
                DynamicObject departObj = bill.getDynamicObject("depart");
                // With both a project and a department, either project audit permission or
                // department manager passes. With only a project, permission is needed; with only
                // a department, being its manager is needed. With neither, no check runs.
                if (projectObj != null && departObj != null) {
                    boolean hasProjAudit = hasProjAuditPerm(projectObj, userId);
                    boolean isDepartManager = util.isDeptManager(departObj, userId);
                    if (!hasProjAudit && !isDepartManager) {
                        msg = String.format(ResManager.loadKDString("您不是“%1s”或“%2s”的部门负责人，不能审核工时。", "PmWorkHoursBillValidtor_2", "pmgt-pmpt-opplugin", new Object[0]), departObj.get("name"), projectObj.get("name"));
                        this.addErrorMessage(dataEntity, msg);
                        // The break stops at the first failing bill, so one entity gets at most
                        // one error even when several split bills fail.
                        break;
                    }
                } else if (projectObj != null) {
                    boolean hasProjAudit = hasProjAuditPerm(projectObj, userId);
                    if (!hasProjAudit) {
                        msg = String.format(ResManager.loadKDString("您不是“%s”的部门负责人，不能审核工时。", "PmWorkHoursBillValidtor_3", "pmgt-pmpt-opplugin", new Object[0]), projectObj.get("name"));
                        this.addErrorMessage(dataEntity, msg);
                        break;
                    }
                } else if (departObj != null) {
                    boolean isDepartManager = util.isDeptManager(departObj, userId);
                    if (!isDepartManager) {
                        msg = String.format(ResManager.loadKDString("您不是“%s”的部门负责人，不能审核工时。", "PmWorkHoursBillValidtor_3", "pmgt-pmpt-opplugin", new Object[0]), departObj.get("name"));
                        this.addErrorMessage(dataEntity, msg);
                        break;
                    }
                }
            }
        }
    }

}
