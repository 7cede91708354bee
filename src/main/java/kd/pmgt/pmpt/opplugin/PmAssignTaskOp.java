/*
 * Makes the audit operation fill in an empty assigner from the auditor, adding this step to the
 * inherited task operation. onPreparePropertys loads the extra fields this step reads and writes,
 * including auditor. The fill-in runs at the end of the transaction, after the inherited handling.
 */
package kd.pmgt.pmpt.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务操作插件
 */
public class PmAssignTaskOp extends kd.pmgt.pmpt.opplugin.plans.PmAssignTaskOp {
    /**
     * 通过重写onPreparePropertys添加表单的字段的属性的配置。
     * @param e 事件对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are added on top of the parent's keys, so the fields are loaded onto the data
        // entities before later stages read or set them.
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("relationtask");
        e.getFieldKeys().add("expecttime");
        e.getFieldKeys().add("percent");
        e.getFieldKeys().add("completionstatus");
        e.getFieldKeys().add("sourcetask");
        e.getFieldKeys().add("islatest");
        e.getFieldKeys().add("isleaf");
        e.getFieldKeys().add("prechangetask");
        e.getFieldKeys().add("assigner");
        e.getFieldKeys().add("planendtime");
        e.getFieldKeys().add("planstarttime");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("auditor");
    }

    /**
     * The empty body replaces the inherited method, so none of the parent's after-transaction work
     * runs for this operation.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> billList = new ArrayList<>(8);
        if("audit".equals(key)){
            for (DynamicObject bill : dataEntities){
                // Only bills with no assigner and a non-null auditor change, so a bill that
                // already has an assigner keeps it.
                if(bill.getDynamicObject("assigner") == null && bill.getDynamicObject("auditor")!= null){
                    bill.set("assigner", bill.getDynamicObject("auditor"));
                    billList.add(bill);
                }
            }
            // An empty batch skips the save call, and only the bills changed above are saved.
            if(billList.size() > 0){
                SaveServiceHelper.save(billList.toArray(new DynamicObject[billList.size()]));
            }
        }
    }
}
