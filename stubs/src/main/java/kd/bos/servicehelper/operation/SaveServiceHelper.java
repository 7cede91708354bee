/*
 * Stand-in written from this project's callers: writes records into the in-memory DataStore.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {
    public static void save(DynamicObject[] records) {
        update(records);
    }

    public static void update(DynamicObject... records) {
        for (DynamicObject record : records) {
            DataStore.write(record);
        }
    }
}
