// Stand-in for the HR base platform's HRBaseServiceHelper: reads and writes one in-memory store keyed by entity number.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Reads hand out deep copies and select-field strings are ignored; only save, update and delete
 * write. A primary key given as a number or as its string form names the same row. A read gives each
 * reference as the referenced row stands in the store now, where the store holds it.
 */
public class HRBaseServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();
    private static long nextId = 100000L;

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Empties the whole store: a host or a test starts from nothing. */
    public static synchronized void clearAll() {
        STORE.clear();
    }

    private synchronized Map<Object, DynamicObject> rows() {
        return STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    /** A copy of the row whose references are read anew from the store, as the host's ORM loads them by id. */
    private static DynamicObject current(DynamicObject row) {
        DynamicObject copy = row.copy();
        Set<String> path = new HashSet<>();
        path.add(tag(row));
        refresh(copy, path);
        return copy;
    }

    private static String tag(DynamicObject row) {
        return row.getEntityNumber() + "#" + key(row.getPkValue());
    }

    /** path holds the rows being read, so that a reference back to one of them keeps its saved copy. */
    private static void refresh(DynamicObject object, Set<String> path) {
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            if (entry.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) entry.getValue()).forEach(row -> refresh(row, path));
            } else if (entry.getValue() instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) entry.getValue();
                DynamicObject stored = STORE.getOrDefault(ref.getEntityNumber(), Collections.emptyMap())
                    .get(key(ref.getPkValue()));
                String tag = tag(ref);
                if (stored == null) {
                    refresh(ref, path);
                } else if (path.add(tag)) {
                    ref = stored.copy();
                    entry.setValue(ref);
                    refresh(ref, path);
                    path.remove(tag);
                }
            }
        }
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public synchronized DynamicObject loadSingle(Object pk) {
        DynamicObject row = pk == null ? null : rows().get(key(pk));
        return row == null ? null : current(row);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] found = query(fields, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, new QFilter[] {filter});
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null, -1);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return query(fields, filters, orderBy, -1);
    }

    /** orderBy lists paths, each optionally followed by asc or desc; top below 0 means all. */
    public synchronized DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = rows().values().stream().map(HRBaseServiceHelper::current)
            .filter(row -> QFilter.testAll(filters, row)).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(comparator(orderBy));
        }
        return found.stream().limit(top < 0 ? Long.MAX_VALUE : top).toArray(DynamicObject[]::new);
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return result;
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(fields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Arrays.asList(query(fields, filters, orderBy, top)));
        return result;
    }

    public synchronized int count(QFilter[] filters) {
        return query("", filters).length;
    }

    /** An object with no id gets a new Long id, set on the given object and on the one returned. */
    public synchronized DynamicObject saveOne(DynamicObject object) {
        Object pk = key(object.getPkValue());
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            pk = ++nextId;
        } else if (pk instanceof Long && (Long) pk > nextId) {
            nextId = (Long) pk;
        }
        object.set("id", pk);
        rows().put(pk, object.copy());
        return object;
    }

    public DynamicObject[] save(DynamicObject[] objects) {
        Arrays.stream(objects).forEach(this::saveOne);
        return objects;
    }

    public void updateOne(DynamicObject object) {
        saveOne(object);
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public synchronized void deleteOne(Object pk) {
        rows().remove(key(pk));
    }

    public synchronized void deleteByFilter(QFilter[] filters) {
        Arrays.stream(query("", filters)).forEach(row -> deleteOne(row.getPkValue()));
    }
}
