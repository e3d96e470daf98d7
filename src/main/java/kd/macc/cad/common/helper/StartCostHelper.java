package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Start of costing per accounting org and cost account (cad_startcost).
 */
public class StartCostHelper {

    /** Filter on cost account id: only the accounts whose costing of the app is started for the orgs. */
    public static QFilter getEnabledCostAccountIdsFilter(ArrayList<Long> orgIds, String appNum) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("appnum", "=", appNum);
        filter.and("isenabled", "=", Boolean.TRUE);
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_startcost", "costaccount", filter.toArray())) {
            costAccountIds.add(row.getLong("costaccount"));
        }
        return new QFilter("id", "in", costAccountIds);
    }
}
