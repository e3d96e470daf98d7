/*
 * Checks that work-in-process allocation standard values calculated as ratios lie within 0 to 1
 * for the current org, cost account and period. doCheck first calls queryProAllocStd to see
 * whether any effective, approved product allocation standard uses a custom cost driver (code
 * "6"); if none does, it returns without adding results. Otherwise getInProdAllocStdValDs returns
 * only the out-of-range value rows, and each row becomes one detail message in the single-check
 * context. The check is marked failed only when detail messages exist.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description: 在产品分配标准值范围
 */
public class InproallocstdValCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    protected void doCheck() {
        // Maps cost center id to the custom cost agent ids found in the standards; here only
        // whether it is empty decides if the range check runs.
        Map<Long, Set<Long>> customCostcenters = queryProAllocStd(getContext().getOrgId(), getContext().getCostAccountId());
        if (customCostcenters.isEmpty()) {
            return;
        }
        DataSet inProdAllocStdValDs = getInProdAllocStdValDs();
        // tip takes one %s for the driver, while tipCb uses positional %1$s and %2$s so the driver
        // and cost object can be placed independently in the translated text.
        String tip = ResManager.loadKDString("成本动因【%s】对应成本中心的分配标准值不在[0,1]之间。","InproallocstdValCheckAction_0","macc-aca-algox",new Object[0]);
        String tipCb = ResManager.loadKDString("成本动因【%1$s】对应成本对象【%2$s】的分配标准值不在[0,1]之间。","InproallocstdValCheckAction_1","macc-aca-algox",new Object[0]);
        try {
            for (Row row : inProdAllocStdValDs) {
                Long costcenter = row.getLong("costcenter");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(costcenter);
                Long costobject = row.getLong("costobject");
                // Driver label is "number/name", e.g. number D01 and name Labour give
                // "D01/Labour".
                String costdriverName = String.format("%s/%s", row.getString("costagentnum"), row.getString("costagentname"));
                // A row with no cost object is a cost-center-level value and gets the shorter
                // message; otherwise the cost object's "billno/name" is added.
                if (CadEmptyUtils.isEmpty(costobject)){
                    info.setCheckDetailResult(String.format(tip,costdriverName));
                } else {
                    String costobjectName = String.format("%s/%s", row.getString("costobjectnum"), row.getString("costobjectname"));
                    info.setCheckDetailResult(String.format(tipCb,costdriverName,costobjectName));
                }
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        } finally {
            // Closing in finally releases the dataset even if building a message throws.
            inProdAllocStdValDs.close();
        }
        // The pass flag and summary text are set only when the detail list holds entries; an empty
        // list leaves the context's pass state as it was.
        if (!getSingleCheckContext().getCheckDetailResult().isEmpty()) {
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(ResManager.loadKDString("在产品分配标准计算方式为“比例”，0≤分配标准值在≤1。", "InproallocstdValCheckAction_2", "macc-aca-algox", new Object[0]));
        }
    }

    /** 成本对象 */
    private Map<Long, String> getCostobjectMap(Set<Long> costobjectSet) {
        // Builds id to "billno/name" for the given cost objects; ids with no matching record are
        // simply absent from the map.
        Map<Long, String> costdriverMap = Maps.newHashMapWithExpectedSize(10);
        QFilter filter = new QFilter("id", "in", costobjectSet);
        DataSet costCenterDriverDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "id,billno,name", filter.toArray(), null);
        for (Row row : costCenterDriverDs) {
            costdriverMap.put(row.getLong("id"), String.format("%s/%s", row.getString("billno"), row.getString("name")));

        }
        return costdriverMap;
    }

    /** 成本中心 */
    private Map<Long, String> getCostcenterMap(Set<Long> costcenterSet) {
        Map<Long, String> costdriverMap = Maps.newHashMapWithExpectedSize(10);
        QFilter filter = new QFilter("id", "in", costcenterSet);
        // Same pattern as the cost object lookup, keyed by cost center id with "number/name"
        // labels.
        DataSet costCenterDriverDs = QueryServiceHelper.queryDataSet("costdriver", "bos_costcenter", "id,number,name", filter.toArray(), null);
        for (Row row : costCenterDriverDs) {
            costdriverMap.put(row.getLong("id"), String.format("%s/%s", row.getString("number"), row.getString("name")));

        }
        return costdriverMap;
    }

    /** 成本动因 */
    private Map<Long, Tuple<String, String>> getCostdriverInfo(Set<Long> costdriverSet) {
        Map<Long, Tuple<String, String>> costdriverMap = Maps.newHashMapWithExpectedSize(10);
        QFilter filter = new QFilter("id", "in", costdriverSet);
        DataSet costCenterDriverDs = QueryServiceHelper.queryDataSet("costdriver", "cad_costdriver", "id,number,name,allocclass", filter.toArray(), null);
        for (Row row : costCenterDriverDs) {
            // The tuple pairs the "number/name" label with the driver's allocclass string.
            costdriverMap.put(row.getLong("id"), new Tuple(String.format("%s/%s", row.getString("number"), row.getString("name")), row.getString("allocclass")));
        }
        return costdriverMap;
    }

    /** 在产品分配标准值记录map key - costdriver@costcenter@costobject */
    private Map<String, BigDecimal> getInProdAllocStdValMap () {
        QFilter filter = new QFilter("org", "=", getContext().getOrgId());
        filter.and("costaccount", "=", getContext().getCostAccountId());
        filter.and("period", "=", getContext().getPeriodId());
        DataSet completionDs = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cad_inproallocstdval", "costdriver,costcenter,costobject,allocvalue", filter.toArray(), null);
        Map<String, BigDecimal> costdriverValueMap = Maps.newHashMapWithExpectedSize(10);
        for (Row row : completionDs) {
            // Null ids become 0 so the composite key never contains "null".
            Long costagent = getDefaultLongVal(row.getLong("costdriver"));
            Long costcenter = getDefaultLongVal(row.getLong("costcenter"));
            Long costobject = getDefaultLongVal(row.getLong("costobject"));
            // A missing allocvalue counts as zero.
            BigDecimal allocvalue = BigDecimalUtil.getOrZero(row.getBigDecimal("allocvalue"));
            // Key example: driver 5, no cost center, object 7 gives "5@0@7"; duplicate keys keep
            // the last row read.
            String key = String.format("%s@%s@%s", costagent, costcenter, costobject);
            costdriverValueMap.put(key, allocvalue);
        }
        return costdriverValueMap;
    }
    /** 在产品分配标准值记录*/
    private DataSet getInProdAllocStdValDs () {
        QFilter filter = new QFilter("org", "=", getContext().getOrgId());
        filter.and("costaccount", "=", getContext().getCostAccountId());
        filter.and("period", "=", getContext().getPeriodId());
        // Per the check's summary text, calmethod "0" is the ratio method, the only one limited to
        // [0,1].
        filter.and("calmethod", "=", "0");
        QFilter valFilter = new QFilter("allocvalue","<",0);
        // The OR group is ANDed into the main filter, so only values strictly below 0 or above 1
        // are returned; 0 and 1 themselves pass, while 1.2 or -0.1 are flagged.
        valFilter.or("allocvalue",">",1);
        filter.and(valFilter);
        DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cad_inproallocstdval",
                "costdriver.number costagentnum,costdriver.name costagentname,costcenter,costobject,costobject.billno costobjectnum,costobject.name costobjectname,allocvalue", filter.toArray(), null);
        // Sorting by driver number, then cost object number, then cost center keeps messages for
        // one driver together.
        return ds.orderBy(new String[]{"costagentnum asc", "costobjectnum asc", "costcenter"});
    }

    public Long getDefaultLongVal(Long val) {
        if (val == null) {
            // Returns 0 rather than null so callers can build keys and compare ids without null
            // checks.
            return 0l;
        }
        return val;
    }

    private Map<Long, Set<Long>> getFactCostobject() {
        // Collects approved ("C") completion output bills of app "aca" whose business date falls
        // inside the period, inclusive at both ends.
        QFilter filter = new QFilter("appnum", "=", "aca");
        filter.and("org", "=", getContext().getOrgId());
        filter.and("bizdate", ">=", getContext().getPeriodStartDate());
        filter.and("bizdate", "<=", getContext().getPeriodEndDate());
        filter.and("billstatus", "=", "C");
        // Restricts to the manufacturing org only when the context supplies one.
        if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(getContext().getManuOrgId())) {
            filter.and("manuorg", "=", getContext().getManuOrgId());
        }
        DataSet completionCollection = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cad_factnedoutputbill",
                "entryentity.costobject.costcenter costcenter,entryentity.costobject costobject", filter.toArray(), null);
        Map<Long, Set<Long>> costcenterObjMap = Maps.newHashMapWithExpectedSize(10);
        for (Row row : completionCollection) {
            // Groups each bill entry's cost object under that cost object's cost center; repeated
            // pairs collapse in the set.
            costcenterObjMap.computeIfAbsent(row.getLong("costcenter"), t -> new HashSet<Long>()).add(row.getLong("costobject"));
        }
        return costcenterObjMap;
    }

    /**
     * 查询产品分配标准中成本动因为自定义的成本中心
     * @return Map<costcenter, Set<costagent>> | customCostcenters
     */
    private Map<Long, Set<Long>> queryProAllocStd(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        // Only effective (status "1") and approved ("C") standards are read.
        filter.and("effectstatus", "=", "1");
        filter.and("billstatus", "=", "C");
        DataSet ds = QueryServiceHelper.queryDataSet("proallocstd", "aca_proallocstd",
                "costaccount,allocentry.costcenter costcenter,allocentry.costdriver costdriver,allocentry.costagent costagent,allocentry.productsubentry.costdriverdetail costdriverdetail,allocentry.productsubentry.costagentdetail costagentdetail", filter.toArray(), null);
        Set<Long> hasStdCostcenters = Sets.newHashSetWithExpectedSize(10);
        Map<Long, Set<Long>> customCostcenters = Maps.newHashMapWithExpectedSize(10);
        Long zero = 0l;
        for (Row row : ds) {
            Long costcenter = row.getLong("costcenter");
            // Rows without a cost center are gathered under key 0, meaning org-wide standards.
            if (costcenter == null){ costcenter = zero;}
            // Every real cost center with any standard row is recorded, whether or not its driver
            // is custom, so it is excluded from the org-wide fallback below.
            if (!CadEmptyUtils.isEmpty(costcenter)) { hasStdCostcenters.add(costcenter); }
            String costdriver = row.getString("costdriver");
            String costdriverdetail = row.getString("costdriverdetail");
            // A row can contribute twice: once from the entry's driver and once from the product
            // sub-entry detail driver, each only when its code is "6" and the agent id is
            // non-empty.
            if ("6".equals(costdriver)) {
                Long costagent = row.getLong("costagent");
                if (!CadEmptyUtils.isEmpty(costagent)) { customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<Long>()).add(costagent); }
            }
            if ("6".equals(costdriverdetail)) {
                Long costagentdetail = row.getLong("costagentdetail");
                if (!CadEmptyUtils.isEmpty(costagentdetail)) { customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<Long>()).add(costagentdetail); }
            }
        }
        // 未指定成本中心的记录适用于组织下其余没有分配标准的成本中心
        if (customCostcenters.containsKey(zero)) {
            // Example: the org returns centers A, B, C; B has its own standard row; key 0 holds
            // {9}; then A and C both map to {9}, B keeps its own entry if it has one.
            List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(orgId, new Long[]{4l});
            Set<Long> costValue = customCostcenters.remove(zero);
            costCenterIds.removeAll(hasStdCostcenters);
            // All filled cost centers share the same set instance taken from key 0.
            for (Long costcenter : costCenterIds) { customCostcenters.put(costcenter, costValue); }
        }
        return customCostcenters;
    }

}
