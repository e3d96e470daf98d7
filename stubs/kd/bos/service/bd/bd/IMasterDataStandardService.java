// Stand-in for the master-data service's group lookup: the filter on the material groups of the standard (org control is ignored).
package kd.bos.service.bd.bd;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class IMasterDataStandardService {
    /** The groups' data hold no org control, so every group of the standard is visible to the orgs. */
    public static QFilter getGroupByOrgs(String entityName, List<Long> orgIds, Long standardId, Boolean flag) {
        return new QFilter("standard", "=", standardId);
    }
}
