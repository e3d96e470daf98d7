/*
 * Builds and saves one activity-costing calculation result bill per group of input rows, with one
 * detail entry per input row and one summary entry per cost object. reduce takes the main cost
 * object and cost center from the group's first row and buckets the rows by costObjectId. It then
 * walks the precomputed per-cost-object results for that main cost object, calling
 * generateEntryEntityRow for each. That method writes detail rows from the bucket and a
 * "finalResult" row that mixes quantities from the result VO with amount totals summed over the
 * detail rows. The args and the result map are only read, so groups share no mutable state.
 */
package kd.macc.aca.algox.costcalc.function;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Nothing is ever sent to the collector; the only effect of reduce is the bill persisted through
 * SaveServiceHelper.
 */
public class ActCalcResultSaveFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 8750794000883579691L;

    private static final Log logger = LogFactory.getLog(ActCalcResultSaveFunction.class);

    /**
     * Row layout of the incoming rows; every column is read by name through getFieldIndex, so the
     * upstream dataset must carry each name used below.
     */
    private RowMeta srcMeta;

    /**
     * Run-wide settings read here: calc report, org, cost account, currency, period, price and
     * amount scales, first-period flag and debug filter.
     */
    private ActCostCalcArgs args;

    /**
     * The row meta is also reported as the result meta, although reduce emits no rows.
     */
    public ActCalcResultSaveFunction(RowMeta rowMeta, ActCostCalcArgs args,
        Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
        this.srcMeta = rowMeta;
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcMeta;
    }

    /**
     * Keyed by main cost object id, then by cost object id. Its inner map, not the input rows,
     * decides which cost objects get entries; rows for cost objects absent from it are ignored.
     */
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;

    /**
     * Rows are copied into a list first because the Iterable is read twice: once for the header
     * ids and once for bucketing.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> iterRows = Lists.newArrayList();
        for (RowX row : iterable) {
            iterRows.add(row);
        }
        // An empty group or a main cost object with no precomputed result produces no bill and no
        // save.
        if (iterRows.isEmpty()) {
            return;
        }
        // The whole group is assumed to share one main cost object and cost center, so only the
        // first row is read for them.
        Long mainCostObjectId = iterRows.get(0).getLong(srcMeta.getFieldIndex("mainCostObjectId"));
        Long costCenterId = iterRows.get(0).getLong(srcMeta.getFieldIndex("costCenterId"));
        if (!calcCostobjectFinalResultMap.containsKey(mainCostObjectId)) {
            return;
        }
        Map<Long, AcaResultFinalResultVO> resultVoMaps = calcCostobjectFinalResultMap.get(mainCostObjectId);

        // Sized from the result map because each of its cost objects is the expected key.
        Map<Long, List<RowX>> costObjectRowsMap = Maps.newHashMapWithExpectedSize(resultVoMaps.size());
        for (RowX row : iterRows) {
            Long costObjectId = row.getLong(srcMeta.getFieldIndex("costObjectId"));
            costObjectRowsMap.computeIfAbsent(costObjectId, t -> Lists.newArrayList()).add(row);
        }

        DynamicObject calcResult = createCalcResultBill(costCenterId, mainCostObjectId);
        DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity");
        // seq is threaded through every generateEntryEntityRow call and handed back, so entry
        // numbering runs on across all cost objects of the bill. For example, two cost objects
        // with 3 and 2 input rows give seq 0–3 and 4–6, each ending with its summary row.
        int seq = 0;
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
            seq = generateEntryEntityRow(entryEntity, costObjectRowsMap.get(entry.getKey()), entry.getKey(),
                entry.getValue(), seq);
        }
        // One save per group, holding all detail and summary entries built above.
        SaveServiceHelper.save(new DynamicObject[] {calcResult});
    }

    /**
     * Writes one "detail" entry per input row, then one "finalResult" entry, and returns the next
     * free seq. Product-level quantities come from resultVo and are rounded to the product unit
     * precision. Amounts on the summary row are sums of the per-row values computed in the loop.
     * Detail quantities are rounded to each row's own sub-material unit precision.
     */
    private int generateEntryEntityRow(DynamicObjectCollection entryEntity, List<RowX> costobjectRows,
        Long costobjectId, AcaResultFinalResultVO resultVo, int seq) {

        // Stay 0 when the cost object has no input rows; they are then never written anyway, since
        // only detail rows carry material fields.
        Long matId = 0L;
        Long matVerId = 0L;
        Long matAuxId = 0L;
        int matUnitPrecision = 0;

        /* 本期完工数量 */
        BigDecimal proFinQty = BigDecimal.ZERO;
        /* 本期投产数量 */
        BigDecimal proPlanQty = BigDecimal.ZERO;

        BigDecimal totalAmount = BigDecimal.ZERO;

        BigDecimal totalFinAmt = BigDecimal.ZERO;

        BigDecimal totalInAmt = BigDecimal.ZERO;
        /* 期初金额 */
        BigDecimal totalPdStartAmt = BigDecimal.ZERO;
        /* 期初调整 */
        BigDecimal totalPdStartAdjAmt = BigDecimal.ZERO;
        /* 期末调整 */
        BigDecimal totalPdEndAdjAmt = BigDecimal.ZERO;

        BigDecimal totalPdSumAmt = BigDecimal.ZERO;

        BigDecimal totalSumComAmt = BigDecimal.ZERO;

        BigDecimal totalYearPdSumAmt = BigDecimal.ZERO;

        BigDecimal totalYearSumComAmt = BigDecimal.ZERO;

        /* 期初数量 */
        BigDecimal proPdStartQty = BigDecimal.ZERO;
        /* 期初调整数量 */
        BigDecimal proStartAdjQty = BigDecimal.ZERO;
        /* 期末调整数量 */
        BigDecimal proEndAdjQty = BigDecimal.ZERO;

        BigDecimal proPdSumQty = BigDecimal.ZERO;

        BigDecimal proSumComQty = BigDecimal.ZERO;

        BigDecimal proYearSumInputQty = BigDecimal.ZERO;

        BigDecimal proYearSumFinishQty = BigDecimal.ZERO;

        BigDecimal totalCurrComQty = BigDecimal.ZERO;

        // A missing precision leaves 0, so product quantities round to whole numbers.
        if (resultVo.getMatUnitPrecision() != null) {
            matUnitPrecision = resultVo.getMatUnitPrecision();
        }
        // 产品汇总行数据
        proFinQty = resultVo.getProFinQty();
        // These VO getters are used in arithmetic below without null checks, so the VO must supply
        // non-null values.
        proPlanQty = resultVo.getProPlanQty();
        proPdStartQty = resultVo.getPdStartQty();
        proStartAdjQty = resultVo.getStartAdjQty();
        proEndAdjQty = resultVo.getEndAdjQty();
        proPdSumQty = resultVo.getPdSumQty();
        proSumComQty = resultVo.getSumComQty();
        proYearSumInputQty = resultVo.getYearSumInputQty();
        proYearSumFinishQty = resultVo.getYearSumFinishQty();
        // 累计完工数量
        totalCurrComQty = proSumComQty.add(proFinQty).subtract(proEndAdjQty);

        // totalCurrComQty above is prior cumulative completion plus this period's completion minus
        // the end adjustment, e.g. 100 + 20 − 5 = 115. Year-to-date values restart at the first
        // period and otherwise add this period to the carried year totals, e.g. input 400 + plan
        // 50 = 450.
        if (!args.isFirstPeriod()) {
            proYearSumInputQty = proYearSumInputQty.add(proPlanQty);
            proYearSumFinishQty = proYearSumFinishQty.add(proFinQty);
        } else {
            // 如果是年初第一期则直接使用本期的投入与完工
            proYearSumInputQty = proPlanQty;
            proYearSumFinishQty = proFinQty;
        }

        // 本年累计完工数量 要减本期完工调整数量
        proYearSumFinishQty = proYearSumFinishQty.subtract(proEndAdjQty);

        // i only marks the first row, whose material id, version and aux property are then stamped
        // on every detail row of this cost object.
        int i = 0;
        if (!CollectionUtils.isEmpty(costobjectRows)) {
            for (RowX row : costobjectRows) {
                if (i == 0) {
                    matId = row.getLong(srcMeta.getFieldIndex("matId"));
                    matVerId = row.getLong(srcMeta.getFieldIndex("matVerId"));
                    matAuxId = row.getLong(srcMeta.getFieldIndex("matAuxId"));
                }
                Long subMatId = row.getLong(srcMeta.getFieldIndex("subMatId"));
                Long subMatVerId = row.getLong(srcMeta.getFieldIndex("subMatVerId"));
                Long subMatAuxId = row.getLong(srcMeta.getFieldIndex("subMatAuxId"));

                Long calckeycol = row.getLong(srcMeta.getFieldIndex("calckeycol"));

                Integer subMatUnitPrecision = row.getInteger(srcMeta.getFieldIndex("subMatUnitPrecision"));
                if (subMatUnitPrecision == null) {
                    subMatUnitPrecision = 0;
                }
                Long elementId = row.getLong(srcMeta.getFieldIndex("elementId"));
                Long subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
                // A row with no sub-material that is flagged 0 is reclassified as 1. That makes it
                // a mfgFee row and switches its unit costs below to per-product-unit figures.
                int isMfg = row.getInteger(srcMeta.getFieldIndex("isMfg"));
                // 生产直接材料 且没有子原料
                if (CadEmptyUtils.isEmpty(subMatId) && isMfg == 0) {
                    // 变为 标识: 制造费用
                    isMfg = 1;
                }
                // Nulls become zero through getOrZero. Current input and completed quantities are
                // rounded to the sub-material precision before any use, so the sums and divisions
                // below see the rounded values.
                BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
                // 本期投入数量
                qty = qty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("amount")));
                // 本期投入金额
                totalAmount = totalAmount.add(amount);
                BigDecimal finQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finQty")));
                // 完工数量
                finQty = finQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
                totalFinAmt = totalFinAmt.add(finAmt);
                BigDecimal inQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("inQty")));
                BigDecimal inAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("inAmt")));
                totalInAmt = totalInAmt.add(inAmt);
                BigDecimal pdStartQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartQty")));
                BigDecimal startadjqty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("startadjqty")));
                BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartAmt")));
                totalPdStartAmt = totalPdStartAmt.add(pdStartAmt);
                BigDecimal startadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("startadjamt")));
                totalPdStartAdjAmt = totalPdStartAdjAmt.add(startadjamt);
                BigDecimal endadjqty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("endadjqty")));
                BigDecimal endadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("endadjamt")));
                totalPdEndAdjAmt = totalPdEndAdjAmt.add(endadjamt);
                BigDecimal pdSumQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdSumQty")));
                BigDecimal pdSumAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdSumAmt")));
                totalPdSumAmt = totalPdSumAmt.add(pdSumAmt);
                BigDecimal yearPdSumQty =
                    BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("yearSumInputQty")));
                // Per-row year-to-date input follows the same rule as the product level: reset to
                // this period's qty and amount in the first period, otherwise added to the carried
                // totals.
                yearPdSumQty = args.isFirstPeriod() ? qty : yearPdSumQty.add(qty);
                BigDecimal yearPdSumAmt =
                    BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("yearSumInputAmt")));
                yearPdSumAmt = args.isFirstPeriod() ? amount : yearPdSumAmt.add(amount);
                totalYearPdSumAmt = totalYearPdSumAmt.add(yearPdSumAmt);

                BigDecimal sumComQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("sumComQty")));
                BigDecimal sumComAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("sumComAmt")));
                totalSumComAmt = totalSumComAmt.add(sumComAmt);
                BigDecimal yearSumComQty =
                    BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("yearSumFinishQty")));
                // Year-to-date completion is likewise reset or accumulated, then reduced by the
                // end adjustment. For example, carried 80, finished 20 and adjustment 5 give 95.
                yearSumComQty = args.isFirstPeriod() ? finQty : yearSumComQty.add(finQty);
                // 减掉完工调整数量
                yearSumComQty = yearSumComQty.subtract(endadjqty);
                // The amount side mirrors the quantity: carried or reset, plus finAmt, minus
                // endadjamt. Its value feeds the summary row's yearsumcomamount total.
                BigDecimal yearSumComAmt =
                    BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("yearSumFinishAmt")));
                yearSumComAmt = args.isFirstPeriod() ? finAmt : yearSumComAmt.add(finAmt);
                yearSumComAmt = yearSumComAmt.subtract(endadjamt);
                totalYearSumComAmt = totalYearSumComAmt.add(yearSumComAmt);
                // addNew appends to the bill's entry collection, so the row exists even when some
                // fields below stay unset.
                DynamicObject entry = entryEntity.addNew();
                entry.set("seq", seq++);
                entry.set("type", "detail");
                if (isMfg == 1) {
                    entry.set("feetype", "mfgFee");
                } else {
                    entry.set("feetype", "materialFee");
                }
                entry.set("relacostobject", costobjectId);
                entry.set("relaproducttype", resultVo.getProductType());
                // 委外加工赋值
                if (Boolean.TRUE.equals(resultVo.getOutsource())) {
                    // The outsource type is copied from the row only when the product is
                    // outsourced; otherwise the field is left unset.
                    String outSourceType = row.getString(srcMeta.getFieldIndex("outsourcetype"));
                    entry.set("outsourcetype", outSourceType);
                }
                entry.set("material", matId);
                entry.set("matversion", matVerId);
                entry.set("auxpty", matAuxId);
                entry.set("calckeycol", calckeycol);
                entry.set("element", elementId);
                entry.set("subelement", subElementId);
                entry.set("submaterial", subMatId);
                entry.set("submatversion", subMatVerId);
                entry.set("subauxpty", subMatAuxId);
                entry.set("pdstartqty", pdStartQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("pdstartamount", pdStartAmt);
                entry.set("startadjqty", startadjqty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("startadjamt", startadjamt);
                entry.set("pdcurrqty", qty);
                entry.set("pdcurramount", amount);
                // The cumulative quantity is kept or zeroed together with the amount, based only
                // on the amount's range check.
                BigDecimal pdSumAmount = amount.add(pdSumAmt);
                if (!BigDecimalUtil.isOutOfRange(pdSumAmount)) {
                    entry.set("pdsumqty", qty.add(pdSumQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                    entry.set("pdsumamount", pdSumAmount);
                } else {
                    entry.set("pdsumqty", BigDecimal.ZERO);
                    entry.set("pdsumamount", BigDecimal.ZERO);
                }
                entry.set("yearpdsumqty", yearPdSumQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("yearpdsumamount", yearPdSumAmt);
                entry.set("currcomqty", finQty);
                entry.set("currcomamount", finAmt);
                BigDecimal currentCompletedUnitCost = BigDecimal.ZERO;
                // Material rows get finAmt / finQty. For mfgFee rows with product completion, that
                // value is overwritten with finAmt / proFinQty. For example, finAmt 300, finQty 60
                // and proFinQty 20 give 5 as material cost, or 15 as manufacturing cost, and a
                // usage of 60 / 20 = 3. Rounding mode 4 is HALF_UP.
                if (finQty.compareTo(BigDecimal.ZERO) != 0) {
                    currentCompletedUnitCost = finAmt.divide(finQty, args.getPriceScale(), 4);
                }
                entry.set("currcomunitcost", setUnitCost(currentCompletedUnitCost));
                // Usage ratios use 10 decimal places rather than the price scale. With zero
                // product completion, usage and the mfgFee override are both skipped.
                if (proFinQty.compareTo(BigDecimal.ZERO) != 0) {
                    // 本期完工使用量
                    BigDecimal currentCompletedUsed = finQty.divide(proFinQty, 10, 4);
                    entry.set("currcomuse", currentCompletedUsed);
                    if (isMfg == 1) {
                        BigDecimal mfgFeeSubElementUnitCost = finAmt.divide(proFinQty, args.getPriceScale(), 4);
                        entry.set("currcomunitcost", setUnitCost(mfgFeeSubElementUnitCost));
                    }
                }
                entry.set("pdendqty", inQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("pdendamount", inAmt);
                entry.set("endadjqty", endadjqty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("endadjamt", endadjamt);
                // Cumulative completion for this row is prior cumulative plus this period minus
                // the end adjustment. Quantity and amount are range-checked separately, and either
                // is stored as zero when out of range.
                BigDecimal finSumQty = sumComQty.add(finQty).subtract(endadjqty);
                BigDecimal finSumAmt = sumComAmt.add(finAmt).subtract(endadjamt);
                if (!BigDecimalUtil.isOutOfRange(finSumAmt)) {
                    entry.set("sumcomamount", finSumAmt);
                } else {
                    entry.set("sumcomamount", BigDecimal.ZERO);
                }
                if (!BigDecimalUtil.isOutOfRange(finSumQty)) {
                    entry.set("sumcomqty", finSumQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                } else {
                    entry.set("sumcomqty", BigDecimal.ZERO);
                }
                // Unit costs are skipped on a zero divisor. The mfgFee override divides by
                // product-level cumulative completion, as for the current-period cost.
                if (finSumQty.compareTo(BigDecimal.ZERO) != 0) {
                    entry.set("sumcomunitcost", setUnitCost(finSumAmt.divide(finSumQty, args.getPriceScale(), 4)));
                }
                if (totalCurrComQty.compareTo(BigDecimal.ZERO) != 0) {
                    entry.set("sumcomuse", finSumQty.divide(totalCurrComQty, 10, 4));
                    if (isMfg == 1) {
                        entry.set("sumcomunitcost",
                            setUnitCost(finSumAmt.divide(totalCurrComQty, args.getPriceScale(), 4)));
                    }
                }
                entry.set("yearsumcomqty", yearSumComQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("yearsumcomamount", yearSumComAmt);
                // Year-to-date unit cost and usage follow the same pattern: own quantity for
                // material rows, product year completion for mfgFee rows and the usage ratio.
                if (yearSumComQty.compareTo(BigDecimal.ZERO) != 0) {
                    entry.set("yearsumcomunitcost",
                        setUnitCost(yearSumComAmt.divide(yearSumComQty, args.getPriceScale(), 4)));
                }
                if (proYearSumFinishQty.compareTo(BigDecimal.ZERO) != 0) {
                    entry.set("yearsumcomuse", yearSumComQty.divide(proYearSumFinishQty, 10, 4));
                    if (isMfg == 1) {
                        entry.set("yearsumcomunitcost",
                            setUnitCost(yearSumComAmt.divide(proYearSumFinishQty, args.getPriceScale(), 4)));
                    }
                }

                // 添加要素成本分摊结果子分录
                addSubItemRow(row, entry);
                // Sub-item rows are attached before i is advanced; the sub-item JSON is the only
                // source of per-element split amounts.
                i++;
                // Detail logging happens only for the cost object whose id string equals the
                // configured debug value.
                if (StringUtils.isNotEmpty(args.getDebugColVal())
                    && args.getDebugColVal().equals(String.valueOf(costobjectId))) {
                    LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger, String.format(
                        "ActCalcResult-save-detail:FEE_TYPE %s,MATERIAL %s,MATVERSION %s,AUXPTY %s,ELEMENT %s,SUB_ELEMENT %s,SUB_MATERIAL %s,SUB_MAT_VERSION %s,SUB_AUXPTY %s,PD_START_QTY %s,PD_START_AMOUNT %s,PD_START_ADJQTY %s,PD_START_ADJAMOUNT %s,PD_CURR_QTY %s,PD_CURR_AMOUNT %s,PD_SUM_QTY %s,PD_SUM_AMOUNT %s,PD_END_QTY %s,PD_END_AMOUNT %s,PD_END_ADJQTY %s,PD_END_ADJAMOUNT %s,CURR_COM_QTY %s,CURR_COM_AMOUNT %s,CURR_COM_UNIT_COST %s,SUM_COM_QTY %s,SUM_COM_AMOUNT %s,YEAR_SUM_COM_QTY %s,YEAR_SUM_COM_AMOUNT %s",
                        entry.get("feetype"), entry.get("material"), entry.get("matversion"), entry.get("auxpty"),
                        entry.get("element"), entry.get("subelement"), entry.get("submaterial"),
                        entry.get("submatversion"), entry.get("subauxpty"), entry.get("pdstartqty"),
                        entry.get("pdstartamount"), entry.get("startadjqty"), entry.get("startadjamt"),
                        entry.get("pdcurrqty"), entry.get("pdcurramount"), entry.get("pdsumqty"),
                        entry.get("pdsumamount"), entry.get("pdendqty"), entry.get("pdendamount"),
                        entry.get("endadjqty"), entry.get("endadjamt"), entry.get("currcomqty"),
                        entry.get("currcomamount"), entry.get("currcomunitcost"), entry.get("sumcomqty"),
                        entry.get("sumcomamount"), entry.get("yearsumcomqty"), entry.get("yearsumcomamount")));
                }
            }
        }
        // Built like the product-level quantity total: summed prior cumulative amount plus summed
        // completed amount minus summed end adjustment.
        BigDecimal totalCurrComAmt = totalSumComAmt.add(totalFinAmt).subtract(totalPdEndAdjAmt);

        // The summary row carries no material, element or fee type; only type and the cost object
        // link tie it to its detail rows.
        DynamicObject sumEntry = entryEntity.addNew();
        sumEntry.set("seq", seq++);
        sumEntry.set("type", "finalResult");
        sumEntry.set("relacostobject", costobjectId);
        sumEntry.set("relaproducttype", resultVo.getProductType());
        // Summary quantities are the product-level VO figures at the product precision; the
        // amounts beside them are the detail-row totals.
        sumEntry.set("pdstartqty", proPdStartQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("pdstartamount", totalPdStartAmt);
        sumEntry.set("startadjqty", proStartAdjQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("startadjamt", totalPdStartAdjAmt);
        sumEntry.set("pdcurrqty", proPlanQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("pdcurramount", totalAmount);
        // Unlike the detail rows, quantity and amount are range-checked independently here.
        BigDecimal pdSumAmount = totalAmount.add(totalPdSumAmt);
        BigDecimal pdSumQty = proPlanQty.add(proPdSumQty).setScale(matUnitPrecision, RoundingMode.HALF_UP);
        if (!BigDecimalUtil.isOutOfRange(pdSumAmount)) {
            sumEntry.set("pdsumamount", pdSumAmount);
        } else {
            sumEntry.set("pdsumamount", BigDecimal.ZERO);
        }
        if (!BigDecimalUtil.isOutOfRange(pdSumQty)) {
            sumEntry.set("pdsumqty", pdSumQty);
        } else {
            sumEntry.set("pdsumqty", BigDecimal.ZERO);
        }
        sumEntry.set("yearpdsumqty", proYearSumInputQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("yearpdsumamount", totalYearPdSumAmt);
        sumEntry.set("currcomqty", proFinQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("currcomamount", totalFinAmt);
        // Current unit cost is total completed amount over product completed quantity, left unset
        // when that quantity is zero.
        if (proFinQty.compareTo(BigDecimal.ZERO) != 0) {
            sumEntry.set("currcomunitcost", setUnitCost(totalFinAmt.divide(proFinQty, args.getPriceScale(), 4)));
        }
        // End quantity comes only from the VO, and getPdEndQty is used without a null check.
        BigDecimal proIntryQty = resultVo.getPdEndQty().setScale(matUnitPrecision, RoundingMode.HALF_UP);
        sumEntry.set("pdendqty", proIntryQty);
        // End amount is set only for product type "C", rounded to the amount scale with HALF_UP.
        // Other product types leave it unset.
        if ("C".equals(resultVo.getProductType())) {
            sumEntry.set("pdendamount", totalInAmt.setScale(args.getAmtScale(), 4));
        }
        sumEntry.set("endadjqty", proEndAdjQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("endadjamt", totalPdEndAdjAmt);
        if (!BigDecimalUtil.isOutOfRange(totalCurrComAmt)) {
            sumEntry.set("sumcomamount", totalCurrComAmt);
        } else {
            sumEntry.set("sumcomamount", BigDecimal.ZERO);
        }
        if (!BigDecimalUtil.isOutOfRange(totalCurrComQty)) {
            sumEntry.set("sumcomqty", totalCurrComQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        } else {
            sumEntry.set("sumcomqty", BigDecimal.ZERO);
        }
        // For example, a total cumulative amount of 2300 over 115 units gives a unit cost of 20 at
        // the price scale. A negative result is stored as zero.
        if (totalCurrComQty.compareTo(BigDecimal.ZERO) != 0) {
            sumEntry.set("sumcomunitcost", setUnitCost(totalCurrComAmt.divide(totalCurrComQty, args.getPriceScale(), 4)));
        }
        // Year amount is the sum of per-row year completion amounts; year quantity is the
        // product-level figure already reduced by the end adjustment.
        sumEntry.set("yearsumcomqty", proYearSumFinishQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("yearsumcomamount", totalYearSumComAmt);
        if (proYearSumFinishQty.compareTo(BigDecimal.ZERO) != 0) {
            sumEntry.set("yearsumcomunitcost",
                setUnitCost(totalYearSumComAmt.divide(proYearSumFinishQty, args.getPriceScale(), 4)));
        }
        if (StringUtils.isNotEmpty(args.getDebugColVal())
            && args.getDebugColVal().equals(String.valueOf(costobjectId))) {
            LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger, String.format(
                "ActCalcResult-svae-final:PD_START_QTY %s,PD_START_AMOUNT %s,PD_START_ADJQTY %s,PD_START_ADJAMOUNT %s,PD_CURR_QTY %s,PD_CURR_AMOUNT %s,PD_SUM_QTY %s,PD_SUM_AMOUNT %s,CURR_COM_QTY %s,CURR_COM_AMOUNT %s,PD_END_QTY %s,PD_END_AMOUNT %s,PD_END_ADJQTY %s,PD_END_ADJAMOUNT %s,SUM_COM_QTY %s,SUM_COM_AMOUNT %s,YEAR_SUM_COM_QTY %s,YEAR_SUM_COM_AMOUNT %s",
                sumEntry.get("pdstartqty"), sumEntry.get("pdstartamount"), sumEntry.get("startadjqty"),
                sumEntry.get("startadjamt"), sumEntry.get("pdcurrqty"), sumEntry.get("pdcurramount"),
                sumEntry.get("pdsumqty"), sumEntry.get("pdsumamount"), sumEntry.get("currcomqty"),
                sumEntry.get("currcomamount"), sumEntry.get("pdendqty"), sumEntry.get("pdendamount"),
                sumEntry.get("endadjqty"), sumEntry.get("endadjamt"), sumEntry.get("sumcomqty"),
                sumEntry.get("sumcomamount"), sumEntry.get("yearsumcomqty"), sumEntry.get("yearsumcomamount")));
        }
        // The caller must feed this back in so the next cost object's rows continue the numbering.
        return seq;
    }

    /**
     * Clamps unit costs: null or negative becomes zero, any other value passes through unchanged.
     */
    private BigDecimal setUnitCost(BigDecimal unitcost) {
        if (unitcost == null || unitcost.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }
        return unitcost;
    }

    /**
     * Expands the row's optional subjson column into the entry's "subdetail" collection, one
     * sub-row per parsed element.
     */
    private void addSubItemRow(RowX row, DynamicObject entryRow) {
        // The column is optional: a negative index means the layout has no sub-item data, and the
        // entry gets no subdetail rows.
        int subjsonIndex = this.sourceRowMeta.getFieldIndex("subjson", false);
        if (subjsonIndex < 0) {
            return;
        }
        String subjson = row.getString(subjsonIndex);
        if (CadEmptyUtils.isEmpty(subjson)) {
            return;
        }
        // Values are copied field by field from the parsed objects, with no rounding or
        // recomputation.
        List<ActSubItemRow> subItemRows = JSON.parseArray(subjson, ActSubItemRow.class);
        DynamicObjectCollection subdetail = entryRow.getDynamicObjectCollection("subdetail");
        for (ActSubItemRow subItemRow : subItemRows) {
            DynamicObject subRow = subdetail.addNew();
            subRow.set("selement", subItemRow.getSelement());
            subRow.set("ssubelement", subItemRow.getSsubelement());
            subRow.set("spdstartamt", subItemRow.getSpdstartamt());
            subRow.set("spdstartadjamt", subItemRow.getSpdstartadjamt());
            subRow.set("spdcurramt", subItemRow.getSpdcurramt());
            subRow.set("spdcomamt", subItemRow.getSpdcomamt());
            subRow.set("spdendamt", subItemRow.getSpdendamt());
            subRow.set("spdendadjamt", subItemRow.getSpdendadjamt());
            subRow.set("spdyearsumamt", subItemRow.getSpdyearsumamt());
            subRow.set("spdsumamt", subItemRow.getSpdsumamt());
            subRow.set("spdsumcomamt", subItemRow.getSpdsumcomamt());
            subRow.set("spdyearcomamt", subItemRow.getSpdyearcomamt());
        }
    }

    /**
     * Builds the bill header without saving it. Org, account, currency, period and calc report
     * come from args; the cost center and main cost object come from the group.
     */
    private DynamicObject createCalcResultBill(Long costCenterId, Long mainCostObjectId) {
        // create bill
        DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject("aca_calcresult");
        calcResult.set("calcreport", args.getCalcReportId());
        calcResult.set("billno", ID.genStringId());
        calcResult.set("billstatus", "A");
        calcResult.set("org", args.getOrgId());
        calcResult.set("costaccount", args.getCostAccountId());
        calcResult.set("currency", args.getCurrencyId());
        calcResult.set("bizdate", TimeServiceHelper.now());
        calcResult.set("period", args.getPeriodId());
        calcResult.set("costcenter", costCenterId);
        calcResult.set("costobject", mainCostObjectId);
        // One timestamp and the current request user are shared by the create, modify and audit
        // fields, so the bill is stored as already audited.
        Date date = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        calcResult.set("billstatus", "C");
        calcResult.set("createtime", date);
        calcResult.set("auditdate", date);
        calcResult.set("modifytime", date);
        calcResult.set("creator_id", userId);
        calcResult.set("modifier_id", userId);
        calcResult.set("auditor_id", userId);
        return calcResult;
    }

}
