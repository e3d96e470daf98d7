// Stand-in for the host platform's org service: the org tree is read from bos_org.parent in the database (one view).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** Each given org mapped to its parent org id, 0 for a root or an unknown org. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewType, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            parents.put(orgId, 0L);
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            parents.put(org.getLong("id"), org.getLong("parent"));
        }
        return parents;
    }
}
