/*
 * Collects the cost object ids one period's cost calculation covers. It fills a calculation args
 * object with org, cost account, period, manufacturing org and the period's dates, then unions the
 * planned, previous-result, adjusted and fee-allocated cost objects from the material-level action
 * with material-allocation cost objects from its own query.
 */
package kd.macc.aca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.action.ActMaterialLvlCalcAction;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/**
 * 本期成本计算范围
 */
public class AcaCalcRangeHelper {

    /** Planned, previous-result, adjusted, material-allocated and fee-allocated cost objects of the period. */
    public static Set<Long> getCalcCurPeriodCostobjectRange(Long orgId, Long costAccountId, Long periodId,
            Long manuOrgId) {
        ActCostCalcArgs args = new ActCostCalcArgs();
        args.setOrgId(orgId);
        args.setCostAccountId(costAccountId);
        args.setPeriodId(periodId);
        args.setManuOrgId(manuOrgId);
        DynamicObject period = PeriodHelper.getPeriod(periodId);
        // Without a period record the start and end dates stay unset.
        if (period != null) {
            args.setStartDate(period.getDate("begindate"));
            args.setEndDate(period.getDate("enddate"));
        }
        ActMaterialLvlCalcAction lvlAction = new ActMaterialLvlCalcAction();
        // Copied into a new set so the additions below leave the action's returned set untouched.
        Set<Long> range = new HashSet<>(lvlAction.buildPlanCostObject(args, new HashSet<>(16)));
        range.addAll(lvlAction.buildLastCalcResultCostObject(args));
        range.addAll(lvlAction.buildAdjustCostobject(args));
        range.addAll(lvlAction.buildMfgFeeAllocCostObject(args));
        range.addAll(getMatAllocCostObject(args));
        // Rows without a cost object add a null id; it is removed so callers get ids only.
        range.remove(null);
        return range;
    }

    /** Cost objects of the period's allocated material use, return items included. */
    private static Set<Long> getMatAllocCostObject(ActCostCalcArgs args) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        // Only allocation bills of this app, account and period with allocation status "2" are
        // read.
        filter.and("allocstatus", "=", "2");
        // A null or non-positive manufacturing org means no manufacturing org filter at all.
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        DataSet ds = QueryServiceHelper.queryDataSet("AcaCalcRangeHelper", "aca_matalloc",
                "entryentity.costobejctentry as costobject", filter.toArray(), null);
        Set<Long> costObjectIds = new HashSet<>(16);
        // The finally block closes the data set even when reading a row fails.
        try {
            for (Row row : ds) {
                costObjectIds.add(row.getLong("costobject"));
            }
        } finally {
            ds.close();
        }
        return costObjectIds;
    }
}
