/*
 * Stand-in for the business platform (not the platform): one data row, its properties by name.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values = new HashMap<>();

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** A missing value stays null. */
    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /** A missing value stays null. */
    public Long getLong(String name) {
        Object value = values.get(name);
        if (value == null) {
            return null;
        }
        return value instanceof Number number ? number.longValue() : Long.valueOf(value.toString());
    }

    /** A missing value is zero. */
    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
    }
}
