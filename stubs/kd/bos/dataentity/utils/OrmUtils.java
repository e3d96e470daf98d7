// Stand-in for the host platform's ORM utilities: the entity type bound to a project record class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.Records;

public class OrmUtils {
    private OrmUtils() {
    }

    /** The type of a record class annotated with kd.bos.orm.impl.OrmEntity. */
    public static IDataEntityType getDataEntityType(Class<?> ormClass) {
        return Records.typeOf(ormClass);
    }
}
