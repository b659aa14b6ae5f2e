// Stand-in for the kd.bos platform class, which can't be had here: loads whole records from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** The select properties are not applied: a loaded record holds all of its properties. */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return loadSingle(pk, entityNumber, null);
    }

    /** The record with that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectProperties) {
        return loadSingle(entityNumber, selectProperties, new QFilter("id", "=", pk).toArray());
    }

    /** The first record that the filters match, or null. */
    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        DynamicObject[] records = load(entityNumber, selectProperties, filters);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return load(entityNumber, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.select(entityNumber, filters, orderBy).toArray(new DynamicObject[0]);
    }
}
