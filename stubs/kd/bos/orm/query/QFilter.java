// Stand-in for the platform's query filter, matched against objects of the stand-in's store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter and(String property, String compare, Object value) {
        joined.add(new QFilter(property, compare, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object matches this filter and every filter joined to it. */
    public boolean matches(DynamicObject object) {
        return test(object, property) && joined.stream().allMatch(f -> f.matches(object));
    }

    // Walks the dotted property: an entry collection matches when any row does, a reference
    // compares by its id.
    private boolean test(Object target, String path) {
        if (target instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) target).stream().anyMatch(row -> test(row, path));
        }
        if (path.isEmpty()) {
            return test(target instanceof DynamicObject ? ((DynamicObject) target).getPkValue() : target);
        }
        if (target == null) {
            return false;
        }
        int dot = path.indexOf('.');
        Object field = ((DynamicObject) target).get(dot < 0 ? path : path.substring(0, dot));
        return test(field, dot < 0 ? "" : path.substring(dot + 1));
    }

    private boolean test(Object stored) {
        if (stored == null) {
            return "!=".equals(compare);
        }
        switch (compare) {
            case "=":
                return order(stored, value) == 0;
            case "!=":
                return order(stored, value) != 0;
            case "<":
                return order(stored, value) < 0;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> order(stored, v) == 0);
            // Only =, !=, < and in are matched here, and any other operator such as > or like
            // throws, while the platform's QFilter accepts them.
            default:
                throw new UnsupportedOperationException(compare);
        }
    }

    private static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
