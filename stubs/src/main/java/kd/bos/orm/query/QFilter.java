/*
 * Stand-in written from this project's callers: a condition on one property with "=" or "in" (one
 * value, a collection or an array); a reference is compared by its id, ids by value.
 */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final Collection<?> values;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        if ("in".equals(cp) && value instanceof Collection) {
            values = (Collection<?>) value;
        } else if ("in".equals(cp) && value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else {
            values = Collections.singleton(value);
        }
    }

    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        for (Object expected : values) {
            if (actual != null && String.valueOf(actual).equals(String.valueOf(expected))) {
                return true;
            }
        }
        return false;
    }
}
