/*
 * Stand-in written from this project's callers: work-hours bill helpers. A bill split from another
 * names it in sourcebill; a bill that names none is a source bill.
 */
package kd.pccs.placs.business.utils.task;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

public class WorkHoursUtils {
    public static boolean isSourceBill(DynamicObject bill) {
        return bill.getDynamicObject("sourcebill") == null;
    }

    /** The app's work-hours bills split from the bill with this id, by their ids. */
    public static Map<Object, DynamicObject> getSplitBills(String pk, String appId) {
        Map<Object, DynamicObject> splitBills = new LinkedHashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "workhours"),
                "billno,sourcebill", new QFilter[] {new QFilter("sourcebill", "=", pk)})) {
            splitBills.put(bill.getPkValue(), bill);
        }
        return splitBills;
    }

    /** True when the stored department record names the user as its manager. */
    public boolean isDeptManager(DynamicObject dept, String userId) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(dept.getPkValue(), "bos_org");
        DynamicObject manager = stored == null ? null : stored.getDynamicObject("manager");
        return manager != null && String.valueOf(manager.getPkValue()).equals(userId);
    }
}
