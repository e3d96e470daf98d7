/*
 * Maps a set of cost objects to their main cost objects and returns those as a DataSet. A first
 * query sorts each input: product type "C" is its own main, else a set mainproobj is used, else
 * its product group and source bill number are recorded. A second query finds the org's "C" cost
 * objects with a matching group and bill pair, and a last query, limited to the org, returns id,
 * billno, name and costcenter of all collected ids.
 */
package kd.macc.aca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本核算对象（cad_costobject）
 */
public class CostObjectHelper {

    private static final String ALGO_KEY = "kd.macc.aca.algox.utils.CostObjectHelper";

    /** Main cost objects (id, billno, name, costcenter): "C" itself, else mainproobj or the "C" of group and bill. */
    public static DataSet getMainCostObject(Set<Long> costObjectIds, Long orgId) {
        Set<Long> mainIds = new HashSet<>(16);
        Set<Long> groupIds = new HashSet<>(16);
        Set<String> srcBills = new HashSet<>(16);
        Set<String> groupBillKeys = new HashSet<>(16);
        // Empty input skips the first query, leaving mainIds empty for the final query.
        if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(costObjectIds)) {
            DataSet costObjects = QueryServiceHelper.queryDataSet(ALGO_KEY, "cad_costobject",
                    "id,producttype,mainproobj,productgroup,srcbillnumber",
                    new QFilter[] { new QFilter("id", "in", costObjectIds) }, null);
            for (Row row : costObjects) {
                if ("C".equals(row.getString("producttype"))) {
                    mainIds.add(row.getLong("id"));
                } else if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(row.getLong("mainproobj"))) {
                    mainIds.add(row.getLong("mainproobj"));
                } else if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(row.getLong("productgroup"))) {
                    groupIds.add(row.getLong("productgroup"));
                    srcBills.add(row.getString("srcbillnumber"));
                    // The exact pair is kept because the query below filters group and bill
                    // separately; inputs (G1, B1) and (G2, B2) also fetch a (G1, B2) row, which
                    // the pair check discards.
                    groupBillKeys.add(row.getLong("productgroup") + "@" + row.getString("srcbillnumber"));
                }
            }
            costObjects.close();
        }
        if (!groupIds.isEmpty()) {
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("producttype", "=", "C");
            filter.and("productgroup", "in", groupIds);
            filter.and("srcbillnumber", "in", srcBills);
            DataSet mains = QueryServiceHelper.queryDataSet(ALGO_KEY, "cad_costobject",
                    "id,productgroup,srcbillnumber", filter.toArray(), null);
            for (Row row : mains) {
                if (groupBillKeys.contains(row.getLong("productgroup") + "@" + row.getString("srcbillnumber"))) {
                    mainIds.add(row.getLong("id"));
                }
            }
            mains.close();
        }
        // The org filter also drops mainproobj ids of other orgs; the returned DataSet is left
        // open for the caller.
        QFilter filter = new QFilter("id", "in", mainIds);
        filter.and("org", "=", orgId);
        return QueryServiceHelper.queryDataSet(ALGO_KEY, "cad_costobject", "id,billno,name,costcenter",
                filter.toArray(), null);
    }
}
