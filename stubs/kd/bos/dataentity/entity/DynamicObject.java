// Stand-in for the platform's data object: a bill, base data object or entry row held as a map of fields.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final Type type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = new Type(entityName);
    }

    public Type getDataEntityType() {
        return type;
    }

    /**
     * Any field name is read here, and an unknown one gives null; the platform's object knows only
     * its entity's properties and throws for any other.
     */
    public Object get(String prop) {
        return values.get(prop);
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public String getString(String prop) {
        Object value = values.get(prop);
        return value == null ? null : value.toString();
    }

    public long getLong(String prop) {
        Object value = values.get(prop);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String prop) {
        Object value = values.get(prop);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String prop) {
        Object value = values.get(prop);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String prop) {
        return (Date) values.get(prop);
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) values.get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) values.computeIfAbsent(prop, p -> new DynamicObjectCollection(p));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The fields as stored, for the stand-in's store. */
    public Map<String, Object> values() {
        return values;
    }

    /** A copy with its own entry rows; reference fields still point at the same objects. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type.getName());
        values.forEach((prop, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(prop);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            } else {
                copy.set(prop, value);
            }
        });
        return copy;
    }

    public static class Type {
        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
