// Stand-in for the host platform's delete service.
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.Meta;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.impl.Query;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the matching objects with their entries; returns how many objects were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return ObjectStore.deleteByPk(Meta.get(entityName), Query.ids(entityName, filters, null, -1));
    }
}
