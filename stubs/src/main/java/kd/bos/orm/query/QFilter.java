// Stand-in for the host platform's QFilter: a condition evaluated against the objects of the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * The platform's QFilter is an ORM query condition that the database evaluates as SQL; this stub
 * instead evaluates it in memory through test, so SQL's NULL rules and LIKE syntax do not hold
 * here.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when the object matches; a path through a collection matches when any row does. */
    public boolean test(DynamicObject object) {
        return matchesSelf(object) && ands.stream().allMatch(f -> f.test(object));
    }

    public static boolean testAll(QFilter[] filters, DynamicObject object) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(object));
    }

    private boolean matchesSelf(DynamicObject object) {
        List<Object> found = new ArrayList<>();
        collect(object, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        if (QCP.not_equals.equals(cp) || "<>".equals(cp) || QCP.not_in.equals(cp)) {
            // Here a missing or null value passes != and not in whenever it differs from the
            // filter value (null != 5 gives true), while an SQL comparison with NULL is unknown
            // and keeps the row out.
            return found.stream().noneMatch(v -> matches(v, QCP.not_in.equals(cp) ? QCP.in : QCP.equals));
        }
        return found.stream().anyMatch(v -> matches(v, cp));
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) node).forEach(row -> collect(row, path, out));
            return;
        }
        if (path.isEmpty()) {
            out.add(node);
            return;
        }
        if (!(node instanceof DynamicObject)) {
            // A reference stored as a bare id still answers its ".id".
            if (node != null && "id".equals(path)) {
                out.add(node);
            }
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object child = ((DynamicObject) node).getValues().get(head);
        if (child != null) {
            collect(child, dot < 0 ? "" : path.substring(dot + 1), out);
        }
    }

    private boolean matches(Object actual, String op) {
        switch (op) {
            case QCP.is_null:
                return actual == null || "".equals(actual);
            case QCP.is_notnull:
                return actual != null && !"".equals(actual);
            case QCP.in:
                return values(value).stream().anyMatch(v -> compare(actual, v) == 0);
            case QCP.like:
                // Only % and _ are translated, so any other regex character in the pattern keeps
                // its regex meaning: "a.c" matches "abc" here, though SQL LIKE reads the dot
                // literally.
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return actual != null && String.valueOf(norm(actual)).matches(pattern);
            default:
                Integer c = actual == null || value == null ? null : compare(actual, value);
                if (c == null) {
                    // An equals filter with a null value matches a missing property here, while
                    // SQL "= NULL" matches no row.
                    return QCP.equals.equals(op) && actual == value;
                }
                switch (op) {
                    case QCP.equals:
                        return c == 0;
                    case QCP.large_than:
                        return c > 0;
                    case QCP.large_equals:
                        return c >= 0;
                    case QCP.less_than:
                        return c < 0;
                    case QCP.less_equals:
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("Unknown operator: " + op);
                }
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            Arrays.stream((long[]) value).forEach(list::add);
            return list;
        }
        return Collections.singletonList(value);
    }

    /** Compares two values as the store keeps them: numbers by value, references by their id. */
    public static int compare(Object left, Object right) {
        Object a = norm(left);
        Object b = norm(right);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof BigDecimal && b instanceof String || a instanceof String && b instanceof BigDecimal) {
            try {
                a = a instanceof String ? new BigDecimal((String) a) : a;
                b = b instanceof String ? new BigDecimal((String) b) : b;
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a.getClass() != b.getClass()) {
            return a.toString().compareTo(b.toString());
        }
        @SuppressWarnings("unchecked")
        int c = ((Comparable<Object>) a).compareTo(b);
        return c;
    }

    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            return norm(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            return new BigDecimal(((Date) value).getTime());
        }
        if (value instanceof LocaleString || value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
