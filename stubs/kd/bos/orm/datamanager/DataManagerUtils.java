// Stand-in for the host platform's data manager factory.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.impl.Records;

public class DataManagerUtils {
    private DataManagerUtils() {
    }

    public static IDataManager getDataManager(IDataEntityType type) {
        DynamicObjectType t = (DynamicObjectType) type;
        return new IDataManager() {
            private boolean headOnly;

            public void setSelectHeadOnly(boolean selectHeadOnly) {
                headOnly = selectHeadOnly;
            }

            public Object[] read(ReadWhere where) {
                ObjectStore.Spec spec = ObjectStore.Spec.all();
                if (headOnly)
                    spec = ObjectStore.Spec.headOnly();
                return Records.toRecords(t, ObjectStore.loadWhere(t.getDef(), where.getWhereSql(), where.getParams(), spec));
            }
        };
    }
}
