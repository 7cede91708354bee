/*
 * Stand-in written from this project's callers: the rows of a record; each added row knows its
 * record.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient DynamicObject parent;

    public DynamicObjectCollection(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }
}
