// Stand-in for the host platform's save service: inserts new objects, updates loaded ones, entries included.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.impl.Records;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        return ObjectStore.save(objs);
    }

    /** Saves DynamicObjects or project record objects of the given type. */
    public static Object[] save(IDataEntityType type, Object[] objs) {
        return Records.save(type, objs, false);
    }

    public static void update(DynamicObject obj) {
        ObjectStore.save(new DynamicObject[]{obj});
    }
}
