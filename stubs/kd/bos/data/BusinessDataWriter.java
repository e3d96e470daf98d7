// Stand-in for the host platform's writer of record objects (insert or update by primary key).
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.Records;

public class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    public static Object[] save(IDataEntityType type, Object[] objs) {
        return Records.save(type, objs, false);
    }

    /** Writes the dirty fields of each record (all fields when it reports none). */
    public static void update(IDataEntityType type, Object[] objs) {
        Records.save(type, objs, true);
    }
}
