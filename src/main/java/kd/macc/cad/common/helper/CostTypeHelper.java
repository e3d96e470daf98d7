package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost types (cad_costtype).
 */
public class CostTypeHelper {

    /** Whether the cost type keeps costs per material version. */
    public static boolean isUseMatVersion(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "usematversion",
                new QFilter[] { new QFilter("id", "=", costTypeId) });
        return costType != null && costType.getBoolean("usematversion");
    }
}
