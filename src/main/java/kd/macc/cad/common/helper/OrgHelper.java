package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting org settings of the cost module.
 */
public class OrgHelper {

    /** Whether the accounting org costs several production orgs (manuorg) separately. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enablemultifactory",
                new QFilter[] { new QFilter("id", "=", orgId) });
        return org != null && org.getBoolean("enablemultifactory");
    }
}
