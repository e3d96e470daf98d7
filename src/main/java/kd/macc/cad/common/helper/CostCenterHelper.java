package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost centers (bos_costcenter).
 */
public class CostCenterHelper {

    /** Ids of the cost centers of the accounting org whose duty is one of the given ones. */
    public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDuties) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("orgduty", "in", Arrays.asList(orgDuties));
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray(), "id asc")) {
            ids.add(costCenter.getLong("id"));
        }
        return ids;
    }
}
