// Stand-in for the kd.bos platform class, which can't be had here: saves records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    /** Saves the records, giving an id to each that has none, and returns them. */
    public static DynamicObject[] save(DynamicObject[] records) {
        ORM.store(records);
        return records;
    }

    public static void update(DynamicObject... records) {
        ORM.store(records);
    }
}
