// Stand-in for the host platform's DynamicObject: a map of property to value that knows its entity number.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityNumber;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * This stub holds only an entity number and a free map, so it accepts any property name; the
     * platform's DynamicObject is created from a DynamicObjectType instead.
     */
    public DynamicObject(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** A dotted path reads through references; a path through a collection gives null. */
    public Object get(String property) {
        int dot = property.indexOf('.');
        if (dot < 0) {
            return values.get(property);
        }
        Object head = values.get(property.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(property.substring(dot + 1)) : null;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    /** A reference gives the referenced object's id; a missing value gives 0. */
    public long getLong(String property) {
        Object value = get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        Object value = get(property);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    public LocaleString getLocaleString(String property) {
        Object value = get(property);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    /** An absent entry property becomes an empty collection kept on the object. */
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object value = get(property);
        if (value == null) {
            value = new DynamicObjectCollection();
            values.put(property, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy: references and collection rows are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityNumber);
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).copy();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @Override
    public String toString() {
        return entityNumber + values;
    }
}
