// Stand-in for the kd.bos platform class, which can't be had here: the one in-memory record store behind all data helpers.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Records are kept per entity by their id as text. Loads hand out copies, so only store()
 * changes a stored record.
 */
public class ORM {
    private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectType getDataEntityType(String entityNumber) {
        return MetadataServiceHelper.getDataEntityType(entityNumber);
    }

    public long genLongId(DynamicObjectType type) {
        return IDS.incrementAndGet();
    }

    public DynamicObjectCollection getByFilter(String entityNumber, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(getDataEntityType(entityNumber), null);
        rows.addAll(select(entityNumber, filters, orderBy));
        return rows;
    }

    public void update(Collection<DynamicObject> records) {
        store(records.toArray(new DynamicObject[0]));
    }

    /** Copies of the records that every filter matches, sorted by "property [asc|desc]" if given. */
    public static List<DynamicObject> select(String entityNumber, QFilter[] filters, String orderBy) {
        Collection<DynamicObject> records = records(entityNumber).values();
        if (!records.isEmpty() && filters != null) {
            // As the platform does, a filter on a property that the entity doesn't have throws.
            for (QFilter filter : filters) {
                for (String property : filter.getProperties()) {
                    String first = property.split("\\.")[0];
                    if (records.stream().noneMatch(r -> r.getValues().containsKey(first))) {
                        throw new IllegalArgumentException(entityNumber + " 没有属性 " + first);
                    }
                }
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : records) {
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i].test(record);
            }
            if (match) {
                result.add(record.copy());
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(r -> r.get(order[0]), ORM::compare);
            result.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return result;
    }

    /** Saves copies of the records, giving an id to each that has none. */
    public static void store(DynamicObject[] records) {
        for (DynamicObject record : records) {
            if (record.getPkValue() == null || "0".equals(record.getPkValue().toString())) {
                record.set("id", IDS.incrementAndGet());
            }
            records(record.getDynamicObjectType().getName()).put(record.getPkValue().toString(), record.copy());
        }
    }

    /** Deletes the records that every filter matches. */
    public static void delete(String entityNumber, QFilter[] filters) {
        for (DynamicObject record : select(entityNumber, filters, null)) {
            records(entityNumber).remove(record.getPkValue().toString());
        }
    }

    /** The value at a property path; a dotted path walks referenced records. */
    public static Object getValue(DynamicObject record, String path) {
        Object value = record;
        Iterator<String> names = java.util.Arrays.asList(path.trim().split("\\.")).iterator();
        while (names.hasNext() && value instanceof DynamicObject) {
            value = ((DynamicObject) value).get(names.next());
        }
        return names.hasNext() ? null : value;
    }

    private static Map<String, DynamicObject> records(String entityNumber) {
        return STORE.computeIfAbsent(entityNumber.toLowerCase(), k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
