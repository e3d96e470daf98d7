package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost centers shared by several production orgs ("multi-part"): their cost objects belong to more
 * than one manuorg, so a bill on such a cost center must name its production org.
 */
public class MultiPartCcHelper {

    /** Throws when a bill without production org is on a cost center shared by several production orgs. */
    public static void checkIfMultiPartCc(List<DynamicObject> bills) {
        Set<Long> costCenterIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            costCenterIds.add(bill.getLong("costcenter"));
        }
        Map<Long, Set<Long>> ccManuOrgs = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "costcenter,manuorg",
                new QFilter[] { new QFilter("costcenter", "in", costCenterIds) })) {
            ccManuOrgs.computeIfAbsent(row.getLong("costcenter"), k -> new HashSet<>(4)).add(row.getLong("manuorg"));
        }
        List<String> billNos = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            Set<Long> manuOrgs = ccManuOrgs.get(bill.getLong("costcenter"));
            if (bill.getLong("manuorg") == 0L && manuOrgs != null && manuOrgs.size() > 1) {
                billNos.add(bill.getString("billno"));
            }
        }
        if (!billNos.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "单据“%s”的成本中心属于多个生产组织，请指定生产组织。", "MultiPartCcHelper_0", "macc-cad-common"),
                    String.join(",", billNos)));
        }
    }
}
