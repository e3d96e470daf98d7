/*
 * Works out, for one accounting org, cost account and period, the closing work-in-process quantity
 * of each cost object. It also lays the quantities users saved for checking over the computed
 * ones. loadWipCostCheckDataSet drives the work. It checks its inputs, reads the period dates and
 * the multi-factory flag, and calls the private query helpers, which each return rows summed to
 * the same grouping key. It pads each set with zero columns so they union by position, sums them,
 * and drops computed rows whose cost object already has a saved check row. Computed cost objects
 * whose planned output was closed by period end get zero. loadDataDataSetConvertMap turns such
 * rows into a map keyed by manuorg@costcenter@costobject.
 */
package kd.macc.aca.algox.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class WipCostCheckService {
    private static final Log logger = LogFactory.getLog(WipCostCheckService.class);

    /**
     * Four constant expressions that addFields adds as zero-valued columns, so each source set
     * gets the four quantity columns it lacks; the count must match every four-name array passed
     * with it.
     */
    private static final String[] valueArr = { "0", "0", "0", "0" };

    /**
     * Returns null, not an empty set, when the org or cost account is empty or the period has no
     * start or end date, so callers must check for null; manuorgfId and costcenterfId are optional
     * narrowing filters.
     */
    public DataSet loadWipCostCheckDataSet(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId,
        Long periodId) {

        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(costaccountId)) {
            logger.info("WipCostCheckService 传入参数核算组织或者成本账簿为空");
            return null;
        }
        // Index 0 is the period start and index 1 the period end; the planned and actual output
        // helpers filter their bill dates by this range, and the closed-output query uses the end.
        Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(periodId);

        if (periodStartAndEndTime == null || periodStartAndEndTime[0] == null || periodStartAndEndTime[1] == null) {
            logger.info("WipCostCheckService 当前期间开始和结束日期未维护");
            return null;
        }
        // In single-factory mode the helpers select a constant 0L as manuorg, so a given
        // production org is reset to 0L to agree with that instead of filtering on a value those
        // rows never carry.
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        if (orgEnableMultiFactory == false && !CadEmptyUtils.isEmpty(manuorgfId)) {
            manuorgfId = 0L;
            logger.info("数据错误,{}未开启多工厂请勿填写生产组织", orgId);
        }

        // 获取在产品成本校验本期录入数据
        QFilter orgQf = new QFilter("org", "=", orgId);
        // The period filter uses the current period here, while getCalcResult switches to the
        // previous one to get opening quantities.
        QFilter costAccountQf = new QFilter("costaccount", "=", costaccountId);
        QFilter periodQf = new QFilter("period", "=", periodId);
        // Extra conditions are and-ed onto the org filter, so all of them must hold together with
        // org.
        if (!CadEmptyUtils.isEmpty(manuorgfId)) {
            orgQf.and(new QFilter("manuorg", "=", manuorgfId));
        }
        if (!CadEmptyUtils.isEmpty(costcenterfId)) {
            orgQf.and(new QFilter("costcenter", "in", costcenterfId));
        }
        // The saved cost object is aliased wipcostobject so it stays apart from the computed
        // costobject column when the two sets are joined below.
        DataSet wipCostCheckSave =
            QueryServiceHelper.queryDataSet("getWipCostCheckSave", "aca_wipcostchecksave",
                "org,manuorg,costcenter,costobject as wipcostobject,costobject.material as material,checknum"
                    + " as endproducting",
                new QFilter[] {orgQf, costAccountQf, periodQf}, null);

        // 按成本对象汇总校验数量
        DataSet qtyWipCostCheckSave =
            wipCostCheckSave.copy().groupBy(new String[] { "org", "manuorg", "costcenter", "wipcostobject", "material" })
                .sum("endproducting").finish();

        // 上期结存
        DataSet calcResult = getCalcResult(orgId, costaccountId, costcenterfId, periodId, orgEnableMultiFactory)
            .addFields(valueArr, new String[] {"startchangenum", "endproductchange", "currentinput", "currentfinish"});

        // 生产调整单，期初调整
        DataSet wipAdjustBill =
            getWipAdjustBill(orgId, manuorgfId, costaccountId, costcenterfId, periodId, orgEnableMultiFactory);

        // copy() lets the same adjustment rows be read a second time by the END filter below;
        // START quantities go into startchangenum, and END ones into endproductchange in the next
        // set.
        DataSet startDataSet = wipAdjustBill.copy().filter("adjustType = 'START'")
            .select(
                "org,manuorg ,costcenter,costobject,producttype,adjustqty as startchangenum,material,auxpty")
            .addFields(valueArr, new String[] {"startnum", "endproductchange", "currentinput", "currentfinish"});
        // 期末调整
        DataSet endDataSet = wipAdjustBill.filter("adjustType = 'END'")
            .select("org,manuorg ,costcenter,costobject,producttype,adjustqty as endproductchange,material,auxpty")
            .addFields(valueArr, new String[] {"startnum", "startchangenum", "currentinput", "currentfinish"});
        // 在产品性质,计划产出
        DataSet plannedOutPutBill =
            getPlannedOutPutBill(orgId, manuorgfId, costcenterfId, periodStartAndEndTime, orgEnableMultiFactory)
                .addFields(valueArr, new String[] {"startnum", "startchangenum", "endproductchange", "currentfinish"});
        // 获取实际完工确认单本期完工
        DataSet factnedoutputbill =
            getFactnedOutputBill(orgId, manuorgfId, costcenterfId, periodStartAndEndTime, orgEnableMultiFactory)
                .addFields(valueArr, new String[] {"startnum", "startchangenum", "endproductchange", "currentinput"});
        // After addFields the previous-period set holds the seven key columns followed by the five
        // quantity columns, and every other set is selected into this same order so the unions
        // line up.
        String[] fieldNames = calcResult.getRowMeta().getFieldNames();
        // The unioned rows are summed per org, manuorg, costcenter, costobject, producttype,
        // material and auxpty, and only producttype 'C' output rows are added. This select then
        // drops auxpty but keeps one row per group. For example, startnum 10, startchangenum 2,
        // currentinput 5 and currentfinish 7 give endproducting 10; endproductchange is carried
        // along but not part of this sum.
        String sql =
            "org,manuorg, costcenter, costobject,producttype,material,startnum,startchangenum,"
                + "endproductchange,currentinput, currentfinish,startnum+startchangenum+currentinput"
                + "-currentfinish as endproducting";

        // 期初数量+期初调整数量+本期投入-本期完工
        DataSet resultDs = calcResult.union(startDataSet.select(fieldNames)).union(endDataSet.select(fieldNames))
            .union(plannedOutPutBill.filter("producttype = 'C'").select(fieldNames))
            .union(factnedoutputbill.filter("producttype = 'C'").select(fieldNames))
            .groupBy(new String[]{"org", "manuorg", "costcenter", "costobject","producttype","material","auxpty"})
            .sum("startnum")
            .sum("startchangenum").sum("endproductchange")
            .sum("currentinput").sum("currentfinish").finish().select(sql);
            

        // 匹配已维护校验数据的成本对象
        DataSet innerDs =
            qtyWipCostCheckSave.join(resultDs.copy(), JoinType.INNER).on("org", "org").on("manuorg", "manuorg")
                .on("costcenter", "costcenter").on("wipcostobject", "costobject").on("material", "material")
                .select(qtyWipCostCheckSave.getRowMeta().getFieldNames(), new String[] {"costobject"})
                .finish();

        // 公式计算出的成本对象关联已维护的成本对象
        DataSet leftDs =
            resultDs.leftJoin(innerDs).on("org", "org").on("manuorg", "manuorg").on("costcenter", "costcenter")
                .on("costobject", "wipcostobject").on("material", "material")
                .select(resultDs.getRowMeta().getFieldNames(), new String[] {"wipcostobject"})
                .finish();

        // 公式计算出的成本对象中未维护校验数据的,需要进行计划产品关闭校验
        DataSet formulaDs = leftDs.filter("wipcostobject is null")
            .select("org,manuorg,costcenter,costobject,material,endproducting");

        // 获取已关闭计划产品，关闭则结存量为0
        Set<Long> costObjectIds =  new HashSet<>(16);
        // At this point formulaDs holds the computed rows whose cost object had no saved row. A
        // saved row counts as matching on org, manuorg, costcenter, cost object and material, and
        // matched computed rows were dropped through the null test on wipcostobject. copy() keeps
        // formulaDs readable for the joins below.
        DataSet costObjectDs = formulaDs.copy().select("costobject").distinct();
        for (Row row : costObjectDs) {
            costObjectIds.add(row.getLong("costobject"));
        }
        // The closed-output query runs only when some computed cost object remains; otherwise
        // formulaDs is returned unchanged.
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            ArrayList<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("accountorg", "=", orgId));
            // Closure anywhere up to the end of the period's last day counts, so a product closed
            // on that day already has zero balance for this period.
            qFilters.add(new QFilter("closedatetime", "<=",
                DateUtils.getDayEndTime(periodStartAndEndTime[1])));
            qFilters.add(new QFilter("closestatu", "=", true));
            qFilters.add(new QFilter("costobject", "in", costObjectIds));
            qFilters.add(new QFilter("appnum", "=", "aca"));
            DataSet closeCostObjectDs =
                QueryServiceHelper.queryDataSet("getClosePlannedOutPutBill", "cad_plannedoutputbill",
                    "costobject as closeCostObject", qFilters.toArray(new QFilter[0]), null);
            // Computed rows whose cost object has a closed planned output keep their keys but have
            // endproducting forced to 0.
            DataSet innerFormulaDs = formulaDs.copy().join(closeCostObjectDs.copy(), JoinType.INNER).on("costobject", "closeCostObject")
                .select(new String[] {"org", "manuorg", "costcenter", "costobject",
                    "material", "0 as endproducting"})
                .finish();
            // The left join and the null filter below keep every other computed row with its
            // formula quantity unchanged.
            DataSet leftFormulaDs =
                formulaDs.leftJoin(closeCostObjectDs).on("costobject", "closeCostObject").select(formulaDs
                    .getRowMeta().getFieldNames(), new String[] {"closeCostObject"}).finish();
            DataSet noCloseCostObjectDs = leftFormulaDs.filter("closeCostObject is null").select(
                "org,manuorg,costcenter,costobject,material,endproducting");
            // Together the two sets hold each computed row once, zeroed or not. If a cost object
            // has several closed bills the inner join repeats it, and the final distinct folds
            // those repeats back.
            formulaDs = innerFormulaDs.union(noCloseCostObjectDs);
        }
        // Saved rows are renamed to the computed column names so the final union lines up by
        // position.
        wipCostCheckSave = wipCostCheckSave.select("org,manuorg,costcenter,wipcostobject as costobject,"
            + "material,endproducting");
        return formulaDs.union(wipCostCheckSave).distinct();

    }

    /**
     * loadDataDataSet转换
     * 
     * @param fullDataSet
     * @return
     */
    public Map<String, BigDecimal> loadDataDataSetConvertMap(DataSet fullDataSet) {
        // A null input, such as the null returned by the main method, gives an empty map.
        HashMap<String, BigDecimal> returnMap = new HashMap<>();
        if (fullDataSet == null) {
            return returnMap;
        }
        for (Row row : fullDataSet) {
            // key manuorg@costcenter@costobject
            BigDecimal startnum = getBigDecimalValue(row.getBigDecimal("startnum"));
            // Missing quantities read as zero through getBigDecimalValue, so a row lacking a
            // column still adds up.
            BigDecimal endproductchange = getBigDecimalValue(row.getBigDecimal("endproductchange"));
            BigDecimal currentinput = getBigDecimalValue(row.getBigDecimal("currentinput"));
            BigDecimal currentfinish = getBigDecimalValue(row.getBigDecimal("currentfinish"));
            BigDecimal endproducting = startnum.add(getBigDecimalValue(row.getBigDecimal("startchangenum")))
                .add(currentinput).subtract(currentfinish);
            // The check value also adds the end adjustment. For example, 10 + 2 + 5 - 7 = 10, then
            // -1 end change gives 9.
            BigDecimal checknum = endproducting.add(endproductchange);
            // The key leaves out org, material and auxpty, so rows differing only in those
            // overwrite each other and the last row read wins.
            String key = row.getLong("manuorg") + "@" + row.getLong("costcenter") + "@" + row.getLong("costobject");
            returnMap.put(key, checknum);
        }
        return returnMap;
    }

    /**
     * Values that CadEmptyUtils treats as empty become zero, so sums never meet a null.
     */
    private BigDecimal getBigDecimalValue(BigDecimal startnum) {
        return CadEmptyUtils.isEmpty(startnum) ? BigDecimal.ZERO : startnum;
    }

    /**
     * 获取上期核算结果
     *
     * @param orgId
     * @param costaccountId
     * @param periodId
     * @return
     */
    private DataSet getCalcResult(Long orgId, Long costaccountId, Set<Long> costcenterfId, Long periodId,
        Boolean orgEnableMultiFactory) {
        // Previous-period closing results become this period's opening quantity.
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter costaccountQf = new QFilter("costaccount", "=", costaccountId);
        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(periodId);
        // With no previous period the filter uses 0L as the period id.
        QFilter periodQf = new QFilter("period", "=", prePeriod == null ? 0L : prePeriod.getLong("id"));
        if (!CadEmptyUtils.isEmpty(costcenterfId)) {
            orgQf.and(new QFilter("costcenter", "in", costcenterfId));
        }
        // Only entries typed finalResult are read.
        QFilter typeQf = new QFilter("entryentity.type", "=", "finalResult");
        String selectFile;
        // In multi-factory mode the production org comes from the cost object; otherwise a
        // constant 0L stands in so the rows join with the other sets built the same way.
        if (orgEnableMultiFactory) {
            selectFile =
                "org,costobject.manuorg as manuorg ,costcenter,"
                    + "costobject,costobject.producttype as producttype,"
                    + "entryentity.pdendqty + entryentity.endadjqty as startnum, costobject.material as material,"
                    + "costobject.auxpty as auxpty";
        } else {
            // startnum is the previous closing quantity plus its end adjustment, for example 8 + 1
            // = 9 opening units.
            selectFile =
                "org,0L as manuorg ,costcenter,"
                    + "costobject,costobject.producttype as producttype,"
                    + "entryentity.pdendqty + entryentity.endadjqty as startnum, costobject.material as material,"
                    + "costobject.auxpty as auxpty";
        }
        DataSet cad_plannedoutputbill =
            QueryServiceHelper.queryDataSet("getCalcResult", "aca_calcresult", selectFile,
                new QFilter[] {orgQf, costaccountQf, periodQf, typeQf}, null);
        // Summing per key folds several result entries for one cost object into one opening row.
        DataSet qtyDataSet = cad_plannedoutputbill
            .groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "producttype", "material", "auxpty"})
            .sum("startnum").finish();
        return qtyDataSet;
    }

    /**
     * 获取实际完工确认单本期完工
     * 
     * @param orgId
     * @param manuorgfId
     * @param costcenterfId
     * @param periodStartAndEndTime
     * @return
     */
    private DataSet getFactnedOutputBill(Long orgId, Long manuorgfId, Set<Long> costcenterfId,
        Date[] periodStartAndEndTime, Boolean orgEnableMultiFactory) {
        // Only bills with billstatus 'C' and appnum 'aca', booked within the period with both ends
        // included, count as this period's completions.
        ArrayList<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("bookdate", ">=", periodStartAndEndTime[0]));
        qFilters.add(new QFilter("bookdate", "<=", periodStartAndEndTime[1]));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        if (!CadEmptyUtils.isEmpty(manuorgfId)) {
            qFilters.add(new QFilter("manuorg", "=", manuorgfId));
        }
        if (!CadEmptyUtils.isEmpty(costcenterfId)) {
            qFilters.add(new QFilter("costcenter", "in", costcenterfId));
        }
        qFilters.add(new QFilter("appnum", "=", "aca"));
        String selectFile;
        // Cost object and quantity come from the bill's entry rows, so one bill can add to several
        // cost objects.
        if (orgEnableMultiFactory) {
            selectFile =
                "org,manuorg,costcenter,"
                    + "entryentity.costobject as costobject,entryentity.costobject.producttype as producttype,"
                    + "entryentity.qty as currentfinish,entryentity.costobject.material as material,"
                    + "entryentity.costobject.auxpty as auxpty";
        } else {
            selectFile =
                "org,0L manuorg,costcenter,"
                    + "entryentity.costobject as costobject,entryentity.costobject.producttype as producttype,"
                    + "entryentity.qty as currentfinish,entryentity.costobject.material as material,"
                    + "entryentity.costobject.auxpty as auxpty";
        }
        DataSet cad_plannedoutputbill =
            QueryServiceHelper.queryDataSet("", "cad_factnedoutputbill", selectFile,
                qFilters.toArray(new QFilter[0]), null);
        // Entry quantities are summed per key into currentfinish; the main method then keeps
        // producttype 'C' only.
        DataSet qtyDataSet = cad_plannedoutputbill
            .groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "producttype", "material", "auxpty"})
            .sum("currentfinish").finish();
        return qtyDataSet;
    }

    /**
     * 获取本期已审核的生产调整单
     *
     * @param orgId
     * @param costaccountId
     * @param periodId
     * @return
     */
    private DataSet getWipAdjustBill(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId,
        Long periodId, Boolean orgEnableMultiFactory) {
        // Unlike the two output-bill helpers, adjustments are picked by cost account and period
        // id, not by date.
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter costaccountQf = new QFilter("costaccount", "=", costaccountId);
        QFilter periodQf = new QFilter("period", "=", periodId);
        if (!CadEmptyUtils.isEmpty(costcenterfId)) {
            orgQf.and(new QFilter("costcenter", "in", costcenterfId));
        }
        if (!CadEmptyUtils.isEmpty(manuorgfId)) {
            orgQf.and(new QFilter("manuorg", "=", manuorgfId));
        }
        // Only bills with billstatus 'C' count.
        QFilter statusQf = new QFilter("billstatus", "=", "C");
        String selectFile;
        if (orgEnableMultiFactory) {
            selectFile =
                "org,manuorg ,costcenter,costobject,costobject.producttype as producttype,adjustqty,adjustType"
                    + ",costobject.material as material,costobject.auxpty as auxpty";
        } else {
            selectFile =
                "org,0L manuorg ,costcenter,costobject,costobject.producttype as producttype,adjustqty,adjustType"
                    + ",costobject.material as material,costobject.auxpty as auxpty";
        }
        DataSet cad_plannedoutputbill = QueryServiceHelper.queryDataSet("getWipAdjustBill", "aca_wipadjustbill",
            selectFile, new QFilter[] {orgQf, costaccountQf, periodQf, statusQf}, null);
        // adjustType is part of the grouping key so START and END totals stay on separate rows for
        // the main method to split.
        DataSet qtyDataSet =
            cad_plannedoutputbill.groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "producttype",
                "adjustType", "material", "auxpty"}).sum("adjustqty").finish();
        return qtyDataSet;
    }

    /**
     * 获取计划产品产出单本期投入
     *
     * @param orgId
     * @return
     */
    private DataSet getPlannedOutPutBill(Long orgId, Long manuorgfId, Set<Long> costcenterfId,
        Date[] periodStartAndEndTime, Boolean orgEnableMultiFactory) {
        ArrayList<QFilter> qFilters = new ArrayList<>();
        // Planned output bills carry the org in accountorg, which the select below aliases to org
        // to match the other sets.
        qFilters.add(new QFilter("accountorg", "=", orgId));
        // Both date bounds are inclusive, and bills need billstatus 'C' and appnum 'aca'.
        qFilters.add(new QFilter("bizdate", ">=", periodStartAndEndTime[0]));
        qFilters.add(new QFilter("bizdate", "<=", periodStartAndEndTime[1]));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        if (!CadEmptyUtils.isEmpty(manuorgfId)) {
            qFilters.add(new QFilter("manuorg", "=", manuorgfId));
        }
        if (!CadEmptyUtils.isEmpty(costcenterfId)) {
            qFilters.add(new QFilter("costcenter", "in", costcenterfId));
        }
        qFilters.add(new QFilter("appnum", "=", "aca"));
        String selectFile;
        if (orgEnableMultiFactory) {
            selectFile =
                "accountorg org,manuorg,costcenter,"
                    + "costobject,costobject.producttype as producttype,"
                    + "qty as currentinput,costobject.material as material,"
                    + "costobject.auxpty as auxpty";
        } else {
            selectFile =
                "accountorg org,0L manuorg,costcenter,"
                    + "costobject,costobject.producttype as producttype,"
                    + "qty as currentinput,costobject.material as material,"
                    + "costobject.auxpty as auxpty";
        }
        DataSet cad_plannedoutputbill = QueryServiceHelper.queryDataSet("getPlannedOutPutBill", "cad_plannedoutputbill",
            selectFile, qFilters.toArray(new QFilter[0]), null);
        // Quantities are summed per key into currentinput, this period's input.
        DataSet qtyDataSet =
            cad_plannedoutputbill.groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "producttype",
                "material", "auxpty"}).sum("currentinput").finish();
        logger.info("cad_plannedoutputbill取值条件" + qFilters);
        return qtyDataSet;
    }
}
