/*
 * Stand-in written from this project's callers: loads records from the in-memory DataStore.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The records of an entity that pass every filter; the selectors are not needed here. */
    public static DynamicObject[] load(String entityName, String selectors, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : DataStore.entity(entityName).values()) {
            boolean passes = true;
            for (QFilter filter : filters) {
                passes = passes && filter.test(record);
            }
            if (passes) {
                found.add(DataStore.copy(record));
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = DataStore.read(type.getName(), pk);
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.read(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return DataStore.read(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectors, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectors, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.read(entityName, pk);
    }
}
