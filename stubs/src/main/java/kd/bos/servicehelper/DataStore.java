/*
 * Stand-in written from this project's callers: the in-memory database behind
 * BusinessDataServiceHelper and SaveServiceHelper, holding records by entity and id. Loads hand out
 * copies, so a change counts only once it is written.
 */
package kd.bos.servicehelper;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataStore {
    private static Map<String, Map<String, DynamicObject>> records = new LinkedHashMap<>();

    public static void clear() {
        records = new LinkedHashMap<>();
    }

    public static Map<String, Map<String, DynamicObject>> getRecords() {
        return records;
    }

    /** The stored records of an entity, by id; empty when there are none. */
    public static Map<String, DynamicObject> entity(String entityName) {
        return records.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    /** A stored record, copied, or null when there is none. */
    public static DynamicObject read(String entityName, Object pk) {
        DynamicObject stored = entity(entityName).get(String.valueOf(pk));
        return stored == null ? null : copy(stored);
    }

    /**
     * Writes a record by its entity and id over the stored one. A row is written into the stored
     * record that holds it, over the row with the same id.
     */
    public static void write(DynamicObject record) {
        DynamicObject parent = record.getParent();
        if (parent == null) {
            String id = String.valueOf(record.getPkValue());
            DynamicObject stored = entity(record.getEntityName()).get(id);
            if (stored == null) {
                entity(record.getEntityName()).put(id, copy(record));
            } else {
                copyInto(record, stored, new IdentityHashMap<>());
            }
            return;
        }
        DynamicObject storedParent = entity(parent.getEntityName()).get(String.valueOf(parent.getPkValue()));
        if (storedParent == null) {
            return;
        }
        for (Object value : storedParent.getProperties().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (String.valueOf(row.getPkValue()).equals(String.valueOf(record.getPkValue()))) {
                        copyInto(record, row, new IdentityHashMap<>());
                    }
                }
            }
        }
    }

    /** A copy of the whole store, for undoing a failed transaction. */
    public static Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new LinkedHashMap<>();
        records.forEach((name, table) -> {
            Map<String, DynamicObject> tableCopy = new LinkedHashMap<>();
            table.forEach((id, record) -> tableCopy.put(id, copy(record)));
            copy.put(name, tableCopy);
        });
        return copy;
    }

    public static void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        records = snapshot;
    }

    public static DynamicObject copy(DynamicObject record) {
        return copy(record, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject record, Map<DynamicObject, DynamicObject> copies) {
        DynamicObject copy = copies.get(record);
        return copy != null ? copy : copyInto(record, new DynamicObject(record.getEntityName()), copies);
    }

    /** Writes the record's properties over the target's; the record's references to itself become the target. */
    private static DynamicObject copyInto(DynamicObject record, DynamicObject target,
            Map<DynamicObject, DynamicObject> copies) {
        copies.put(record, target);
        for (Map.Entry<String, Object> property : record.getProperties().entrySet()) {
            Object value = property.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(target);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, copies));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value, copies);
            }
            target.set(property.getKey(), value);
        }
        return target;
    }
}
