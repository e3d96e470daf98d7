// Stand-in for the host platform's operation service (only the save operation exists).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.ObjectStore;

/**
 * Any operation name just saves here; the platform runs the named operation.
 */
public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] objs, OperateOption option) {
        OperationResult r = new OperationResult();
        try {
            ObjectStore.save(objs);
            for (DynamicObject o : objs)
                r.getSuccessPkIds().add(o.getPkValue());
            r.setSuccess(true);
        } catch (RuntimeException e) {
            r.setSuccess(false);
            r.setMessage(e.getMessage());
        }
        return r;
    }
}
