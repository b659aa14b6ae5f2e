// Stand-in for the kd.bos platform class, which can't be had here: flat query rows over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** One row per record, holding the selected fields under the names as written. */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entityNumber);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject record : ORM.select(entityNumber, filters, null)) {
            DynamicObject row = new DynamicObject(type);
            for (String field : selectFields.split(",")) {
                Object value = ORM.getValue(record, field);
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * One row per record; where a field starts with an entry's name ("entry.field"), one row per
     * row of that entry instead, and none for a record whose entry is empty.
     */
    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        String[] fields = selectFields.split(",");
        List<Row> rows = new ArrayList<>();
        for (DynamicObject record : ORM.select(entityNumber, filters, orderBy)) {
            String entry = null;
            for (String field : fields) {
                String first = field.trim().split("\\.")[0];
                if (record.get(first) instanceof DynamicObjectCollection) {
                    entry = first;
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Row row = new Row();
                for (String field : fields) {
                    String name = field.trim();
                    boolean inEntry = entry != null && name.startsWith(entry + ".");
                    row.put(name, inEntry ? ORM.getValue(entryRow, name.substring(entry.length() + 1)) : ORM.getValue(record, name));
                }
                rows.add(row);
            }
        }
        return new DataSet(rows.iterator());
    }
}
