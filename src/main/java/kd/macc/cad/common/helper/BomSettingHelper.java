package kd.macc.cad.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost-BOM settings (cad_bomsetting).
 */
public class BomSettingHelper {

    /** Enabled, audited cost-BOM settings of the cost types for the materials (costtype, material, bom). */
    public static DynamicObjectCollection getCostTypeBomSettings(Set<Long> costTypeIds, Set<Long> materialIds) {
        QFilter filter = new QFilter("costtype", "in", costTypeIds);
        filter.and("material", "in", materialIds);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        return QueryServiceHelper.query("cad_bomsetting", "id,costtype,material,auxprop,bom", filter.toArray());
    }
}
