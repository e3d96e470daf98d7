package kd.macc.cad.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Messages of operation results.
 */
public class OperationResultHelper {

    /** The error text of a failed operation, or a general one when it gave none. */
    public static String errorMsgHandle(OperationResult result) {
        String message = result == null ? null : result.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return ResManager.loadKDString("操作失败。", "OperationResultHelper_0", "macc-cad-common");
        }
        return message.trim();
    }
}
