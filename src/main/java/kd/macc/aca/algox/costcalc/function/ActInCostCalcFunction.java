/*
 * Splits each detail row's accumulated quantity and amount (opening WIP plus adjustment plus
 * current input) into a work-in-process part (inQty/inAmt) and a finished part (finQty/finAmt), as
 * a group-reduce step over rows that share a cost object. For each group, reduce reads the
 * precomputed product-group results and either applies a fixed-amount allocation across all rows,
 * or groups rows by sub-material and runs calcRowsFactCost. calcRowsFactCost may first pre-spread
 * a target quantity over the rows with dealInputQtyAlloc, then calls map on each row. map picks
 * its formula from an allocation setting string of the form standard@driver@method. The lookup
 * maps passed to the constructor are only read, but the rows themselves are changed in place and
 * emitted with the input layout. Error texts gathered during a group are recorded once per cost
 * center, and debug text is handed to the message handler.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.action.DebugInfoMsgHandler;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 按成本对象汇总计算在产品成本
 */
public class ActInCostCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 4078799106560892878L;

    /**
     * Supplies the cost account id used in every allocation-setting lookup, the amount and price
     * scales used for rounding, and the level entry id under which calculation errors are
     * recorded.
     */
    private ActCostCalcArgs args;

    // 成本中心-分摊类型-分摊码
    private Map<String, String> proallocstdMap;
    // 成本中心-分摊码-分摊值
    private Map<String, BigDecimal> inProdAllocStdValMap;
    // 成本中心 + 成本对象 + 成本要素 -> 当量
    private Map<String, BigDecimal> equivalentMap;
    // 成本对象ID -> 产品组内成本对象ID -> 计算结果
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;
    // 联产品分配类型
    private Map<String, String> allocTypeMap;
    // 各明细材料成本对象及子要素对应的分配权重
    // 成本中心ID  + 联产品成本中心ID + 子要素ID -> 分配权重  [分配权重  ,销售价格]
    private Map<String, BigDecimal[]> weightMap;

    // 调试信息处理
    private DebugInfoMsgHandler msgHander = null;
    // 在制材料参数设置
    private boolean isWipcostinBindCustom = true;
    /**
     * Selects how manual WIP input is detected. Value "0" together with isWipcostinExistOrg marks
     * every group as manually set. Value "1" marks a group as set when any row carries an input
     * adjustment. Value "2" lets a single row that has an adjustment use its own entered values in
     * map.
     */
    private String wipcostinAlloc = "0";
    // 本期完工入库设置
    private boolean isWipcostinExistOrg = false;
    // 在制材料计算方式
    private String inventoryMode;

    /**
     * Stores the lookup maps as references without copying them, so they must be filled before
     * reduce runs. inventoryMode may be null or empty; in that case map switches it to "qty" the
     * first time a material-in-process standard is met.
     */
    public ActInCostCalcFunction(ActCostCalcArgs args,
            Map<String, String> proallocstdMap,
            Map<String, BigDecimal> inProdAllocStdValMap,
            Map<String, BigDecimal> equivalentMap,
            Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
            Map<String, String> allocTypeMap,
            Map<String, BigDecimal[]> weightMap,
            String inventoryMode,
            DebugInfoMsgHandler msgHander,
            boolean isWipcostinBindCustom,
            String wipcostinAlloc,
            boolean isWipcostinExistOrg) {
        this.args = args;
        this.proallocstdMap = proallocstdMap;
        this.inProdAllocStdValMap = inProdAllocStdValMap;
        this.equivalentMap = equivalentMap;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.inventoryMode = inventoryMode;
        this.allocTypeMap = allocTypeMap;
        this.weightMap = weightMap;
        this.msgHander = msgHander;
        this.isWipcostinBindCustom = isWipcostinBindCustom;
        this.wipcostinAlloc = wipcostinAlloc;
        this.isWipcostinExistOrg = isWipcostinExistOrg;
    }

    /**
     * Output rows keep the input layout because every method writes its results into the existing
     * inQty, inAmt, finQty, finAmt and calcAmt columns of the incoming rows.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    /**
     * Receives all rows of one group. The cost object and cost center are read from the first row
     * only, so every row of a group is treated as belonging to them.
     */
    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        // Rows are copied into a list because they are walked several times below: the
        // fixed-amount pass, the sub-material grouping and the output loop.
        List<RowX> rows = Lists.newArrayList();
        // Each row starts as its own main product, because mainCostObjectId is set to costObjectId
        // before any calculation runs.
        for (RowX row : iter) {
            // 对主联产品成本对象ID赋值
            row.set(sourceRowMeta.getFieldIndex("mainCostObjectId"),
                    row.getLong(sourceRowMeta.getFieldIndex("costObjectId")));
            rows.add(row);
        }
        // An empty group produces no output.
        if (rows.isEmpty()) {
            return;
        }
        RowX row = rows.get(0);
        Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
        Long costCenterId = row.getLong(sourceRowMeta.getFieldIndex("costCenterId"));
        // Groups with no precomputed result map for this cost object, or whose map lacks an entry
        // keyed by the cost object itself, are dropped with nothing collected and no error
        // recorded.
        if (!this.calcCostobjectFinalResultMap.containsKey(costObjectId)) {
            return;
        }
        if (!this.calcCostobjectFinalResultMap.get(costObjectId).containsKey(costObjectId)) {
            return;
        }
        StringBuilder debugMsg = null;
        // Debug text is only built when the helper reports debugging for this cost object.
        // Otherwise debugMsg stays null, and every append below is guarded against that.
        boolean isCostobjectDebug = ActCalcFunctionHelper.isCostobjectDebug(this.args, costObjectId);
        if (isCostobjectDebug) {
            debugMsg = new StringBuilder();
            debugMsg.append(ResManager.loadKDString("在产品计算：\n", "ActInCostCalcFunction_17",
                    "macc-aca-algox", new Object[0]));
        }
        // 当前产品组下成本对象期末在产品、完工入库信息
        Map<Long, AcaResultFinalResultVO> resultVos = this.calcCostobjectFinalResultMap.get(costObjectId);
        // Collects the rows to emit. The fixed-amount path fills this list directly; the normal
        // path fills it from calcRowsFactCost.
        List<RowX> colRows = Lists.newArrayList();
        // 标识成本对象是否在成本录入界面设置了在制材料、完工入库信息
        boolean isCostobejctSetWip = isSetWipCostEntry(rows);
        // The fixed-amount path is only tried when no manual WIP input applies to the group. If it
        // returns true, the per-material path is skipped entirely.
        boolean isFixCalc = false;
        if (!isCostobejctSetWip) {
            // 计算在产品固定额成本
            isFixCalc = prodallocStdFixAmtCalc(rows, colRows, costCenterId, costObjectId, resultVos);
        }
        // The set deduplicates error texts, so the same failure on many rows is recorded once.
        Set<String> errorMsgs = Sets.newHashSetWithExpectedSize(10);
        if (!isFixCalc) {
            Map<String, List<RowX>> groupListMap = Maps.newHashMapWithExpectedSize(10);
            for (RowX itRow : rows) {
                // Rows are keyed by sub-material id and auxiliary id, for example 1001@0. This
                // lets dealInputQtyAlloc split a target quantity only among rows of the same
                // material; a null id formats as the text null and still forms a key.
                String key = String.format("%s@%s", itRow.getLong(sourceRowMeta.getFieldIndex(
                        "subMatId")),
                        itRow.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")));
                groupListMap.computeIfAbsent(key, t -> new ArrayList<>(5)).add(itRow);
            }
            for (List<RowX> groupRows : groupListMap.values()) {
                // A group can yield fewer rows than it received, because map returns null for rows
                // it cannot allocate and those rows are not emitted.
                List<RowX> mapRows = calcRowsFactCost(groupRows, resultVos, errorMsgs,
                        isCostobejctSetWip, isCostobjectDebug, debugMsg);
                if (mapRows != null && !mapRows.isEmpty()) {
                    colRows.addAll(mapRows);
                }
            }
        }
        if (!errorMsgs.isEmpty()) {
            for (String msg : errorMsgs) {
                // Each distinct message is recorded against the group's cost center, before any
                // row is collected.
                ActCalcFunctionHelper.insertCalcErrorInfo(this.args.getLevelEntryId(), costCenterId, msg);
            }
        }
        if (isCostobjectDebug && this.msgHander != null && debugMsg != null) {
            this.msgHander.dealInfoMsg(debugMsg.toString());
        }
        // Rows are emitted only after errors and debug text have been handled.
        for (RowX itRow : colRows) {
            collector.collect(itRow);
        }
    }

    /**
     * 设置了在产品分配固定金额
     *
     * @param rows
     * @param colRows
     * @param costCenterId
     * @param costObjectId
     * @param productGroupCostObjMap
     * @return
     */
    private boolean prodallocStdFixAmtCalc(List<RowX> rows,
            List<RowX> colRows, Long costCenterId, Long costObjectId,
            Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {
        // 完工数量为0, 走正常流程
        BigDecimal proFinQty = ActCalcFunctionHelper.getMainAndJoinProFinQty(productGroupCostObjMap);
        // With zero finished quantity the fixed-amount rule does not apply. reduce then falls back
        // to the per-material path, where map keeps everything in WIP.
        if (proFinQty.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        // The setting is looked up with sub-element 0, which is the cost-center-level entry, while
        // map looks it up per sub-element.
        String allocStdStr = ActCalcFunctionHelper.getProductAllocStd(
                this.proallocstdMap, this.args.getCostAccountId(), costCenterId, 0L);
        // The setting string is split on @ into standard, cost driver and calculation method. A
        // missing setting leaves the array null and the standard null, which fails the check below
        // before any row is touched.
        String[] allocStdVal = allocStdStr != null ? getAllocStd(allocStdStr) : null;
        // 产品分配标准非：6-自定义分配
        if (!"6".equals(getProdAllocStd(allocStdVal))) {
            return false;
        }
        // 计算方法非 1, 走正常流程
        if (!"1".equals(getProdAllocStdCalcmethod(allocStdVal))) {
            return false;
        }
        // Only standard 6 with calculation method 1 reaches this point, so the driver's value is
        // read as a fixed WIP amount for the whole cost object.
        String costdriver = getProdAllocStdCostdriver(allocStdVal);
        // 获取分配分值
        BigDecimal allocVal = getProdAllocStdVal(costdriver, costCenterId, costObjectId);
        // A missing value is treated as zero. Unless adjustments exist, this leads to the
        // all-finished branch below.
        if (allocVal == null) {
            allocVal = BigDecimal.ZERO;
        }
        // 所有行都作为结果输出
        for (RowX row : rows) {
            // Rows are added to the output before they are computed. The later steps change the
            // same row objects, so the emitted rows carry the final values.
            colRows.add(row);
        }
        // 暂存未录入投入调整的明细的计算数量、金额
        Map<RowX, Tuple2<BigDecimal, BigDecimal>> rowCalcAmtMap = Maps.newHashMapWithExpectedSize(rows.size());
        // 累加各分录投入调整金额
        BigDecimal inAdjAmt = BigDecimal.ZERO;
        // Rows with an entered adjustment quantity or amount take those values as WIP directly.
        // The other rows are collected with their computed quantity and amount for proportional
        // allocation.
        for (RowX row : rows) {
            BigDecimal calcQty = getCalcQty(row);
            BigDecimal calcAmt = getCalcAmt(row);
            BigDecimal inSubAdjQty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("inSubAdjQty"));
            BigDecimal inSubAdjAmt = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("inSubAdjAmt"));
            if (inSubAdjQty == null && inSubAdjAmt == null) {
                rowCalcAmtMap.put(row, new Tuple2<>(calcQty, calcAmt));
                continue;
            }
            // 明细投入行的精度
            Integer subMatUnitPrecision = row.getInteger(this.sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }
            // Entered values are rounded to the row's unit precision and to the amount scale; if
            // only one of the pair is entered, the other counts as zero.
            BigDecimal intQty = BigDecimalUtil.getOrZero(inSubAdjQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            BigDecimal intAmt = BigDecimalUtil.getOrZero(inSubAdjAmt).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
            BigDecimal finQty = calcQty.subtract(intQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            BigDecimal finAmt = calcAmt.subtract(intAmt).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
            inAdjAmt = inAdjAmt.add(intAmt);
            row.set(this.sourceRowMeta.getFieldIndex("inQty"), intQty);
            row.set(this.sourceRowMeta.getFieldIndex("inAmt"), intAmt);
            row.set(this.sourceRowMeta.getFieldIndex("calcAmt"), calcAmt);
            row.set(this.sourceRowMeta.getFieldIndex("finQty"), finQty);
            row.set(this.sourceRowMeta.getFieldIndex("finAmt"), finAmt);
        }
        // 分值减去投入调整金额
        allocVal = allocVal.subtract(inAdjAmt);
        // When nothing remains to spread, for example a value of 500 fully covered by 500 of
        // entered adjustments, every non-adjusted row becomes fully finished with zero WIP.
        if (allocVal.compareTo(BigDecimal.ZERO) == 0) {
            for (Map.Entry<RowX, Tuple2<BigDecimal, BigDecimal>> entry :
                    rowCalcAmtMap.entrySet()) {
                RowX row = entry.getKey();
                Tuple2<BigDecimal, BigDecimal> tuple = entry.getValue();
                row.set(this.sourceRowMeta.getFieldIndex("inQty"), BigDecimal.ZERO);
                row.set(this.sourceRowMeta.getFieldIndex("inAmt"), BigDecimal.ZERO);
                row.set(this.sourceRowMeta.getFieldIndex("calcAmt"), tuple.t2);
                row.set(this.sourceRowMeta.getFieldIndex("finQty"), tuple.t1);
                row.set(this.sourceRowMeta.getFieldIndex("finAmt"), tuple.t2.setScale(
                        this.args.getAmtScale(), BigDecimal.ROUND_HALF_UP));
            }
            return true;
        }
        // The row with the largest absolute computed amount is remembered so it can absorb the
        // rounding remainder. Ties keep the first entry found in HashMap iteration order.
        BigDecimal sumCalcAmt = BigDecimal.ZERO;
        BigDecimal maxCalcAmt = null;
        RowX maxRow = null;
        // 将计算金额累加
        for (Map.Entry<RowX, Tuple2<BigDecimal, BigDecimal>> entry : rowCalcAmtMap.entrySet()) {
            if (maxCalcAmt == null || maxCalcAmt.compareTo(entry.getValue().t2.abs()) < 0) {
                maxCalcAmt = entry.getValue().t2.abs();
                maxRow = entry.getKey();
            }
            sumCalcAmt = sumCalcAmt.add(entry.getValue().t2);
        }
        // If the amounts cancel to zero, as with 100 and -100, the largest absolute amount becomes
        // the denominator so the ratios stay defined. The sum stays null only when there are no
        // unadjusted rows, and then the loops below do nothing.
        if (sumCalcAmt.compareTo(BigDecimal.ZERO) == 0) {
            sumCalcAmt = maxCalcAmt;
        }
        Map<RowX, BigDecimal> rowRadioMap = Maps.newHashMapWithExpectedSize(10);
        for (Map.Entry<RowX, Tuple2<BigDecimal, BigDecimal>> entry : rowCalcAmtMap.entrySet()) {
            // An equal share is used only when the denominator is absent or zero, which happens
            // when every computed amount is zero.
            if (sumCalcAmt == null || sumCalcAmt.compareTo(BigDecimal.ZERO) == 0) {
                rowRadioMap.put(entry.getKey(), BigDecimal.ONE.divide(
                        new BigDecimal(rows.size()), 10, BigDecimal.ROUND_HALF_UP));
            } else {
                // Ratios carry 10 decimals. For example, amounts 300 and 100 give 0.75 and 0.25.
                rowRadioMap.put(entry.getKey(), entry.getValue().t2.divide(
                        sumCalcAmt, 10, BigDecimal.ROUND_HALF_UP));
            }
        }
        // 尾差初始为待分摊分值
        BigDecimal diff = allocVal;
        // Example at amount scale 0: a remaining value of 101 with ratios 0.5 and 0.5 gives 51 per
        // row (50.5 rounded half up). That leaves a diff of -1 for the largest row.
        for (Map.Entry<RowX, Tuple2<BigDecimal, BigDecimal>> entry : rowCalcAmtMap.entrySet()) {
            RowX row = entry.getKey();
            Tuple2<BigDecimal, BigDecimal> tuple = entry.getValue();
            BigDecimal radio = rowRadioMap.get(row);
            if (radio == null) {
                radio = BigDecimal.ZERO;
            }
            // 分摊在产金额
            BigDecimal inAmt = allocVal.multiply(radio).setScale(
                    this.args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
            // 分摊后剩余金额
            diff = diff.subtract(inAmt);
            BigDecimal inQty = BigDecimal.ZERO;
            // WIP quantity comes from the row's unit cost, which is amount over quantity at the
            // price scale. For example, 200 over 10 gives 20, so a WIP amount of 50 becomes 2.5,
            // rounded to 3 at precision 0. A zero quantity or zero unit cost leaves it at zero.
            if (tuple.t1.compareTo(BigDecimal.ZERO) != 0) {
                Integer subMatUnitPrecision = row.getInteger(this.sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
                if (subMatUnitPrecision == null) {
                    subMatUnitPrecision = 0;
                }
                BigDecimal unitAmt = tuple.t2.divide(tuple.t1, this.args.getPriceScale(), BigDecimal.ROUND_HALF_UP);
                if (unitAmt.compareTo(BigDecimal.ZERO) != 0) {
                    inQty = inAmt.divide(unitAmt, subMatUnitPrecision, BigDecimal.ROUND_HALF_UP);
                }
            }
            row.set(this.sourceRowMeta.getFieldIndex("inQty"), inQty);
            row.set(this.sourceRowMeta.getFieldIndex("inAmt"), inAmt.setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP));
            row.set(this.sourceRowMeta.getFieldIndex("calcAmt"), tuple.t2);

        }
        // 全部分摊后 仍有尾差
        if (diff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            // The remainder goes to the remembered row, so the spread rows' WIP amounts sum
            // exactly to the remaining fixed value. That row's WIP quantity is not recomputed.
            BigDecimal inAmt = maxRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("inAmt"));
            maxRow.set(this.sourceRowMeta.getFieldIndex("inAmt"),
                    inAmt.add(diff).setScale(this.args.getAmtScale(), BigDecimal.ROUND_HALF_UP));
        }
        // 尾差处理完成, 回写 finQty & finAmt
        for (Map.Entry<RowX, Tuple2<BigDecimal, BigDecimal>> entry : rowCalcAmtMap.entrySet()) {
            // Finished values are derived last so they reflect the remainder adjustment: finQty is
            // the computed quantity minus inQty, and finAmt is the computed amount minus inAmt.
            RowX row = entry.getKey();
            Tuple2<BigDecimal, BigDecimal> tuple = entry.getValue();
            BigDecimal inAmt = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("inAmt"));
            BigDecimal inQty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("inQty"));
            row.set(this.sourceRowMeta.getFieldIndex("finQty"), tuple.t1.subtract(inQty));
            row.set(this.sourceRowMeta.getFieldIndex("finAmt"), tuple.t2.subtract(inAmt)
                    .setScale(this.args.getAmtScale(), BigDecimal.ROUND_HALF_UP));
        }
        return true;
    }

    /**
     * 将总量按各明细计算数量的比例分摊到每个明细上
     *
     * @param rows
     * @param field
     * @param totalAllocQty
     */
    private void dealInputQtyAlloc(List<RowX> rows, String field, BigDecimal totalAllocQty) {
        // A null total is treated as zero.
        totalAllocQty = totalAllocQty == null ? BigDecimal.ZERO : totalAllocQty;
        // row 列下标
        int rowIndex = this.sourceRowMeta.getFieldIndex(field);
        // A single row, or a zero total, gets the total written unchanged to every row with no
        // proportional split.
        if (rows.size() == 1 || BigDecimal.ZERO.compareTo(totalAllocQty) == 0) {
            for (RowX row : rows) {
                row.set(rowIndex, totalAllocQty);
            }
            return;
        }
        // The first row's unit precision is used for every row in the group.
        Integer subMatUnitPrecision = rows.get(0).getInteger(this.sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
        if (subMatUnitPrecision == null) {
            subMatUnitPrecision = 0;
        }
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal maxAbsQty = null;
        // Weights are the rows' computed quantities. The largest absolute quantity replaces a zero
        // total, so quantities such as 5 and -5 still give finite ratios.
        for (RowX row : rows) {
            BigDecimal calcQty = getCalcQty(row);
            totalQty = totalQty.add(calcQty);
            if (maxAbsQty == null || maxAbsQty.compareTo(calcQty.abs()) < 0) {
                maxAbsQty = calcQty.abs();
            }
        }
        if (totalQty.compareTo(BigDecimal.ZERO) == 0 && maxAbsQty != null) {
            totalQty = maxAbsQty;
        }
        // 记录最大明细
        RowX maxRow = null;
        BigDecimal diffVal = totalAllocQty;
        // Example: a total of 10 over quantities 1, 1 and 1 at precision 0 gives a ratio of
        // 0.3333333333 and a share of 3 per row. The leftover 1 is added to the largest share.
        for (RowX row : rows) {
            BigDecimal radio = null;
            // An equal share is used only when every computed quantity is zero.
            if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
                radio = BigDecimal.ONE.divide(new BigDecimal(rows.size()), 10, RoundingMode.HALF_UP);
            } else {
                BigDecimal calcQty = getCalcQty(row);
                radio = calcQty.divide(totalQty, 10, RoundingMode.HALF_UP);
            }
            BigDecimal rowInvVal = radio.multiply(totalAllocQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            // 从总的数里面减去实际分摊量,统计剩余量
            diffVal = diffVal.subtract(rowInvVal);
            row.set(rowIndex, rowInvVal);
            // Tracks the row holding the largest allocated share by comparing against the value
            // already written into it; the first such row wins ties.
            if (maxRow == null || maxRow.getBigDecimal(rowIndex).compareTo(rowInvVal) < 0) {
                maxRow = row;
            }
        }
        // 统计后有剩余 将剩余增加至数量最大的明细上
        if (diffVal.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            // The remainder makes the written shares add up exactly to the total.
            maxRow.set(rowIndex, maxRow.getBigDecimal(rowIndex).add(diffVal));
        }
    }

    /**
     * 根据分录信息计算在产品成本
     *
     * @param groupRows              汇总数据，相同材料信息
     * @param productGroupCostObjMap 当前产品的所有主联产品信息 [主联产品成本对象计算结果信息表]
     * @return
     */
    private List<RowX> calcRowsFactCost(List<RowX> groupRows,
            Map<Long, AcaResultFinalResultVO> productGroupCostObjMap,
            Set<String> errorMsg,
            boolean isCostobejctSetWip,
            boolean isCostobjectDebug, StringBuilder debugMsg) {

        // 对在制、完工投入进行单独计算处理， 重置 finQty 的值
        RowX rowOne = groupRows.get(0);
        // The sub-material id, cost center and sub-element are read from the first row, since
        // every row in the group shares the sub-material key built in reduce.
        Long subMatId = rowOne.getLong(this.sourceRowMeta.getFieldIndex("subMatId"));

        // 完工数量
        BigDecimal proFinQty = ActCalcFunctionHelper.getMainAndJoinProFinQty(productGroupCostObjMap);
        // 期末在产
        BigDecimal proIntrQty = ActCalcFunctionHelper.getMainAndJoinProEndQty(productGroupCostObjMap);


        // Pre-distribution runs only when there is a sub-material, a nonzero finished quantity and
        // a positive ending WIP quantity. Otherwise the rows reach map with their stored finQty
        // and inventValue untouched.
        if (!CadEmptyUtils.isEmpty(subMatId)
                && BigDecimal.ZERO.compareTo(proFinQty) != 0
                && proIntrQty.compareTo(BigDecimal.ZERO) > 0) {
            Long costCenterId = rowOne.getLong(this.sourceRowMeta.getFieldIndex("costCenterId"));
            Long subElementId = rowOne.getLong(this.sourceRowMeta.getFieldIndex("subElementId"));
            // Here the setting is looked up for the row's sub-element, unlike the fixed-amount
            // path, which uses 0.
            String allocStdStr = ActCalcFunctionHelper.getProductAllocStd(this.proallocstdMap,
                    this.args.getCostAccountId(), costCenterId, subElementId);
            String[] allocStdVal = allocStdStr != null ? getAllocStd(allocStdStr) : null;
            String allocStd = getProdAllocStd(allocStdVal);
            // 明细行的精度
            Integer subMatUnitPrecision = rowOne.getInteger(this.sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }
            // 对在制、完工投入进行单独计算处理， 重置 finQty 的值
            if ("4".equals(allocStd)) {
                // 在制材料
                BigDecimal inventValue = rowOne.getBigDecimal(this.sourceRowMeta.getFieldIndex("inventValue"));
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append(String.format("allocStd:WipMatCheck,allocVal:%s,allocSize:%s%n", inventValue, groupRows.size()));
                }
                this.dealInputQtyAlloc(groupRows, "inventValue", inventValue);
            } else if ("3".equals(allocStd)) {
                // 组装单
                BigDecimal stockQty = BigDecimalUtil.getOrZero(rowOne.getBigDecimal(this.sourceRowMeta.getFieldIndex("stockqty")));
                BigDecimal useQty = BigDecimalUtil.getOrZero(rowOne.getBigDecimal(this.sourceRowMeta.getFieldIndex("useqty")));
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append(String.format("allocStd:ASSEMBLY,stockQty:%s,useQty:%s%n",
                            stockQty.toPlainString(), useQty.toPlainString()));
                }
                // Standard 3: target finished quantity equals useqty divided by stockqty, times
                // the finished quantity. For example, 2 over 1 times 50 gives 100, which is split
                // into each row's finQty. A zero on either side leaves the target at zero, so
                // every row gets zero.
                BigDecimal totalQty = BigDecimal.ZERO;
                if (useQty.compareTo(BigDecimal.ZERO) != 0 && stockQty.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal unitFinUseRate = useQty.divide(stockQty, 10, BigDecimal.ROUND_HALF_UP);
                    totalQty = unitFinUseRate.multiply(proFinQty).setScale(subMatUnitPrecision, BigDecimal.ROUND_HALF_UP);
                }
                this.dealInputQtyAlloc(groupRows, "finQty", totalQty);
            } else if ("5".equals(allocStd)) {
                // BOM 单
                BigDecimal unitQty = BigDecimalUtil.getOrZero(rowOne.getBigDecimal(this.sourceRowMeta.getFieldIndex("unitQty")));
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append(String.format("allocStd:BOM,unitQty:%s%n", unitQty.toPlainString()));
                }
                // Standard 5: target finished quantity equals unitQty times the finished quantity.
                // For example, 0.5 times 40 gives 20, split into each row's finQty.
                BigDecimal totalQty = unitQty.multiply(proFinQty).setScale(subMatUnitPrecision, BigDecimal.ROUND_HALF_UP);
                this.dealInputQtyAlloc(groupRows, "finQty", totalQty);
            }
        }
        // Rows for which map returns null are left out of the returned list.
        List<RowX> colRows = new ArrayList<>(10);
        for (RowX row : groupRows) {
            RowX newRow = map(row, productGroupCostObjMap, errorMsg, isCostobejctSetWip, isCostobjectDebug, debugMsg);
            if (newRow != null) {
                colRows.add(newRow);
            }
        }
        return colRows;
    }

    /**
     * Computes one row's WIP and finished split and writes the results back into the same row,
     * which it returns. A null return means the row failed: an error text was added to errorMsg,
     * or, in the amount-mode case, recorded directly.
     */
    public RowX map(RowX row, Map<Long, AcaResultFinalResultVO> productGroupCostObjMap, Set<String> errorMsg, boolean isCostobejctSetWip, boolean isCostobjectDebug, StringBuilder debugMsg) {

        // 成本中心ID
        Long costCenterId = row.getLong(this.sourceRowMeta.getFieldIndex("costCenterId"));
        Long costObjectId = row.getLong(this.sourceRowMeta.getFieldIndex("costObjectId"));
        Long materialId = row.getLong(this.sourceRowMeta.getFieldIndex("matId"));
        Long subElementId = row.getLong(this.sourceRowMeta.getFieldIndex("subElementId"));
        // 录入材料调整列
        BigDecimal inSubAdjQty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("inSubAdjQty"));
        BigDecimal inSubAdjAmt = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("inSubAdjAmt"));
        // 赋初始值为0
        BigDecimal finQty = BigDecimal.ZERO;
        BigDecimal finAmt = BigDecimal.ZERO;
        BigDecimal intQty = BigDecimal.ZERO;
        BigDecimal intAmt = BigDecimal.ZERO;
        // The setting is looked up by cost account, cost center and sub-element. Its value joins
        // the standard code, cost driver and calculation method with @.
        String allocStdStr = ActCalcFunctionHelper.getProductAllocStd(
                this.proallocstdMap, this.args.getCostAccountId(), costCenterId, subElementId);
        // 解析分配标准
        String[] allocStdVal = allocStdStr != null ? getAllocStd(allocStdStr) : null;
        // 材料处理方式-产品分配标准
        String allocStd = getProdAllocStd(allocStdVal);
        if (isCostobjectDebug && debugMsg != null) {
            debugMsg.append(String.format("costCenterId=%s,materialId=%s,subElementId=%s,allocStd=%s %n", costCenterId, materialId, subElementId, allocStd));
        }
        // A row with no standard cannot be allocated. The message is filled with the cost center
        // and sub-element names, and the row is dropped.
        if (StringUtils.isEmpty(allocStd)) {
            errorMsg.add(getErrorCtElementStr(costCenterId, subElementId,
                    ResManager.loadKDString("在产品分配失败，"
                                    + "成本中心“%1$s”成本子要素“%2$s”，"
                                    + "未找到“在产品分配标准”。",
                            "ActInCostCalcFunction_13",
                            "macc-aca-algox",
                            new Object[0])));
            return null;
        }

        // 明细行的精度
        Integer subMatUnitPrecision = row.getInteger(this.sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
        if (subMatUnitPrecision == null) {
            subMatUnitPrecision = 0;
        }
        // 期末在产数量, 完工数量
        BigDecimal proIntrQty = ActCalcFunctionHelper.getMainAndJoinProEndQty(productGroupCostObjMap);
        BigDecimal proFinQty = ActCalcFunctionHelper.getMainAndJoinProFinQty(productGroupCostObjMap);
        // 计算数量,金额
        BigDecimal calcQty = getCalcQty(row);
        BigDecimal calcAmt = getCalcAmt(row);
        // ==================== 计算各分录 finQty & finAmt ====================
        if (proFinQty.compareTo(BigDecimal.ZERO) == 0) {
            intQty = calcQty;
            intAmt = calcAmt;
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("proFinQty=0 \n");
            }
        } else {
            // 满足在制、完工的特殊处理
            // (是否绑定自定义类,在制材料参数.分配方式) && 分配方式在配置“=6：自定义分配”时生效
            if (isSetWipCost(isCostobejctSetWip, allocStd, inSubAdjQty, inSubAdjAmt)) {
                // 在制投料和完工,按用户录入值取值,没录入取的0
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append(String.format("isWipcostinBindCustom=%s,wipcostinAlloc=%s,isWipcostinExistOrg=%s,allocStd=%s,inSubAdjQty=%s,inSubAdjAmt=%s",
                            this.isWipcostinBindCustom, this.wipcostinAlloc, this.isWipcostinExistOrg, allocStd, inSubAdjQty, inSubAdjAmt)).append("\n");
                }
                // Entered adjustment values override the standard: they become WIP and the rest is
                // finished. For example, computed 10 units / 200 with entered 4 / 80 gives
                // finished 6 / 120.
                intQty = BigDecimalUtil.getOrZero(inSubAdjQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                intAmt = BigDecimalUtil.getOrZero(inSubAdjAmt).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
                finQty = calcQty.subtract(intQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                finAmt = calcAmt.subtract(intAmt).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
            } else {
                // Standard 0, or an ending WIP that is not positive, sends the whole row to
                // finished.
                if ("0".equals(allocStd) || proIntrQty.compareTo(BigDecimal.ZERO) <= 0) {
                    // 不分配  ||  期末在产品为零, 直接给 完工产出
                    finQty = calcQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                    finAmt = calcAmt;
                    if (isCostobjectDebug && debugMsg != null) {
                        debugMsg.append("allocStd=0 or proIntrQty=").append(proIntrQty.toPlainString()).append("\n");
                    }
                } else if ("1".equals(allocStd)
                        || "2".equals(allocStd)) {
                    // 按当量分： 引入当量
                    BigDecimal tmpA;
                    // Standard 1 uses a factor of 1. Standard 2 reads the factor from
                    // equivalentMap by account, cost center, cost object and sub-element, and
                    // fails the row if none is found.
                    BigDecimal equivalent = BigDecimal.ONE;
                    if ("2".equals(allocStd)) {
                        // 从缓存中换取约当系数
                        equivalent = ActCalcFunctionHelper.getCostobjectEquivalent(this.equivalentMap,
                                args.getCostAccountId(), costCenterId, costObjectId, subElementId);
                        if (isCostobjectDebug && debugMsg != null) {
                            debugMsg.append("equivalent=").append(equivalent == null ? "null" : equivalent.toPlainString()).append("\n");
                        }
                        if (equivalent == null) {
                            errorMsg.add(getErrorCbElementStr(
                                    costCenterId, costObjectId, subElementId,
                                    ResManager.loadKDString("在产品分配失败，"
                                                    + "成本中心“%1$s”、"
                                                    + "成本对象“%2$s”、"
                                                    + "子要素“%3$s”未设置约当系数。",
                                            "ActInCostCalcFunction_14",
                                            "macc-aca-algox",
                                            new Object[0])));
                            return null;
                        }
                    }
                    //  如果是主或联产品，判断 是否包含有联产品，
                    if (ActCalcFunctionHelper.isContainsJoinProduct(productGroupCostObjMap)) {
                        Map<Long, BigDecimal> groupCostobjWeightMap;
                        groupCostobjWeightMap = ActCalcFunctionHelper.getGroupCostObjectWeight(
                                productGroupCostObjMap, this.allocTypeMap, this.weightMap, subElementId);
                        proFinQty = BigDecimal.ZERO;
                        proIntrQty = BigDecimal.ZERO;
                        for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
                            if ("B".equals(entry.getValue().getProductType())) {
                                continue;
                            }
                            if (groupCostobjWeightMap.containsKey(entry.getKey())) {
                                proFinQty = proFinQty.add(entry.getValue().getProFinQty().multiply(groupCostobjWeightMap.get(entry.getKey())));
                                proIntrQty = proIntrQty.add(entry.getValue().getPdEndQty().multiply(groupCostobjWeightMap.get(entry.getKey())));
                            }
                        }
                        if (isCostobjectDebug && debugMsg != null) {
                            debugMsg.append("mainJoin:proFinQty=").append(proFinQty.toPlainString()).append(",proIntrQty=").append(proIntrQty.toPlainString()).append("\n");
                        }
                    }

                    // 期末在产数量 * 约当系数 + 完工数量 作为分母使用
                    tmpA = proIntrQty.multiply(equivalent).add(proFinQty);
                    // A zero denominator leaves no basis for the split, so the row fails.
                    if (tmpA.compareTo(BigDecimal.ZERO) == 0) {
                        errorMsg.add(getErrorCbElementStr(costCenterId, costObjectId, subElementId,
                                ResManager.loadKDString("成本中心:%1$s ,子要素: %2$s , 成本核算对象 :%3$s , 期末在产品数量*约当系数+完工入库数量=0。",
                                        "ActInCostCalcFunction_10",
                                        "macc-aca-algox",
                                        new Object[0])
                        ));
                        return null;
                    }
                    //  完工数量 / 分母
                    BigDecimal ratio = proFinQty.divide(tmpA, 10, BigDecimal.ROUND_HALF_UP);
                    finQty = calcQty.multiply(ratio).setScale(subMatUnitPrecision, BigDecimal.ROUND_HALF_UP);
                    finAmt = calcAmt.multiply(ratio).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
                    intQty = calcQty.subtract(finQty);
                    intAmt = calcAmt.subtract(finAmt);
                    if (isCostobjectDebug && debugMsg != null) {
                        debugMsg.append("FinishCalc:tmpA=").append(tmpA.toPlainString()).append(",ratio=").append(ratio.toPlainString())
                                .append(",finQty=").append(finQty.toPlainString()).append(",finAmt=").append(finAmt.toPlainString())
                                .append("\n");
                    }
                } else if ("3".equals(allocStd)
                        || "5".equals(allocStd)) {
                    // 组装单或BOM：按已分摊的完工数量计算
                    finQty = BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("finQty")));
                    if (calcQty.compareTo(BigDecimal.ZERO) == 0 || finQty.compareTo(BigDecimal.ZERO) == 0) {
                        intQty = calcQty;
                        intAmt = calcAmt;
                        finQty = BigDecimal.ZERO;
                        finAmt = BigDecimal.ZERO;
                    } else {
                        // The finished amount uses the row's unit cost at 10 decimals. For
                        // example, 300 over 12 gives 25 per unit, so finished 8 gives 200 and WIP
                        // is 4 units / 100.
                        BigDecimal matPrice = calcAmt.divide(calcQty, 10, BigDecimal.ROUND_HALF_UP);
                        finAmt = finQty.multiply(matPrice).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
                        intQty = calcQty.subtract(finQty);
                        intAmt = calcAmt.subtract(finAmt);
                    }
                } else if ("6".equals(allocStd)) {
                    // 自定义分配
                    String costdriver = getProdAllocStdCostdriver(allocStdVal);
                    String calcmethod = getProdAllocStdCalcmethod(allocStdVal);
                    // 获取分配标准值
                    BigDecimal allocVal = getProdAllocStdVal(costdriver, costCenterId, costObjectId);
                    if (isCostobjectDebug && debugMsg != null) {
                        debugMsg.append("allocStd=6,allocStdStr=").append(allocStdStr).append(",allocVal=").append(allocVal).append("\n");
                    }
                    // With no value found, the cost-center-level setting (sub-element 0) is tried
                    // instead. This happens only when it has the same standard and method but a
                    // different driver.
                    if (allocVal == null) {
                        // 合并分配取对应的成本分摊码
                        String allocCompStdStr = ActCalcFunctionHelper.getProductAllocStd(
                                this.proallocstdMap, this.args.getCostAccountId(), costCenterId, 0L);
                        String[] allocCompStdVal = allocCompStdStr != null ? getAllocStd(allocCompStdStr) : null;
                        String compAllocStd = getProdAllocStd(allocCompStdVal);
                        String compCostdriver = getProdAllocStdCostdriver(allocCompStdVal);
                        String compCalcmethod = getProdAllocStdCalcmethod(allocCompStdVal);
                        if (allocStd.equals(compAllocStd) && calcmethod.equals(compCalcmethod)) {
                            if (!costdriver.equals(compCostdriver)) {
                                allocVal = getProdAllocStdVal(compCostdriver, costCenterId, costObjectId);
                                if (isCostobjectDebug && debugMsg != null) {
                                    debugMsg.append("allocStd=6,allocCompStdStr=").append(allocCompStdStr).append(",allocVal=").append(allocVal).append("\n");
                                }
                            }
                        }
                    }
                    if (allocVal == null) {
                        allocVal = BigDecimal.ZERO;
                    }
                    // Method 1 treats the value as a fixed WIP amount, and the WIP quantity
                    // follows the amount ratio. For example, 50 of an amount of 200 gives 0.25, so
                    // 8 of 32 units.
                    if ("1".equals(calcmethod)) {
                        // 按固定金额分配(取分值)
                        intAmt = allocVal.setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
                        finAmt = calcAmt.subtract(intAmt);
                        BigDecimal radio = BigDecimal.ZERO;
                        if (calcAmt.compareTo(BigDecimal.ZERO) != 0) {
                            radio = intAmt.divide(calcAmt, 10, BigDecimal.ROUND_HALF_UP);
                        }
                        intQty = calcQty.multiply(radio).setScale(subMatUnitPrecision, BigDecimal.ROUND_HALF_UP);
                        finQty = calcQty.subtract(intQty);
                    } else {
                        // 校验 0 <= x <= 1
                        if (allocVal.compareTo(BigDecimal.ZERO) < 0 || allocVal.compareTo(BigDecimal.ONE) > 0) {
                            errorMsg.add(getErrorCbElementStr(costCenterId, costObjectId, subElementId,
                                    ResManager.loadKDString(
                                            "在产品分配失败，"
                                                    + "成本中心【%1$s】"
                                                    + "成本对象【%2$s】"
                                                    + "子要素【%3$s】"
                                                    + "自定义分配标准按比例计算时，分配标准值不在[0,1]之间。",
                                            "ActInCostCalcFunction_19",
                                            "macc-aca-algox",
                                            new Object[0])
                            ));
                            return null;
                        }
                        intAmt = calcAmt.multiply(allocVal).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
                        intQty = calcQty.multiply(allocVal).setScale(subMatUnitPrecision, BigDecimal.ROUND_HALF_UP);
                        finAmt = calcAmt.subtract(intAmt);
                        finQty = calcQty.subtract(intQty);
                    }
                } else if ("4".equals(allocStd)) {
                    // 在制材料
                    if (StringUtils.isEmpty(inventoryMode)) {
                        inventoryMode = "qty";
                    }
                    // 月末在制材料
                    BigDecimal inventValue = BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("inventValue")));

                    // 按金额
                    if ("amount".equals(inventoryMode)) {
                        // Amount mode: the value is the WIP amount, and the quantity is derived
                        // through unit cost. For example, 200 over 10 units gives 20, so 60 yields
                        // WIP 3 and finished 7.
                        intAmt = inventValue;
                        finAmt = calcAmt.subtract(intAmt);
                        if (calcQty.compareTo(BigDecimal.ZERO) != 0) {
                            // A nonzero quantity with a zero amount has no unit cost. The error is
                            // recorded immediately, with names loaded from cache rather than
                            // through errorMsg, and the row is dropped.
                            if (calcAmt.compareTo(BigDecimal.ZERO) == 0) {
                                DynamicObject dyCostCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId,
                                        "bos_costcenter", "id,name");

                                DynamicObject dyCostObject = BusinessDataServiceHelper
                                        .loadSingleFromCache(costObjectId, "cad_costobject", "name");
                                DynamicObject dyMaterial = BusinessDataServiceHelper
                                        .loadSingleFromCache(materialId, "bd_material", "name");
                                String errStr = String.format(
                                        ResManager.loadKDString(
                                                "在产品分配失败，"
                                                        + "成本中心“%1$s”、"
                                                        + "成本核算对象“%2$s”、"
                                                        + "物料“%3$s” , "
                                                        + "各明细材料的投入的总金额“%4$s”"
                                                        + "或各明细材料投入的总数量“%5$s”不能等于0。",
                                                "ActInCostCalcFunction_15",
                                                "macc-aca-algox", new Object[0]),
                                        getDynName(dyCostCenter), getDynName(dyCostObject),
                                        getDynName(dyMaterial), BigDecimalUtil.toString(calcAmt),
                                        BigDecimalUtil.toString(calcQty));

                                ActCalcFunctionHelper.insertCalcErrorInfo(this.args.getLevelEntryId(),
                                        dyCostCenter != null ? dyCostCenter.getLong("id") : 0L, errStr);
                                return null;
                            }
                            intQty = intAmt.divide(calcAmt.divide(calcQty, 10, BigDecimal.ROUND_HALF_UP), subMatUnitPrecision, BigDecimal.ROUND_HALF_UP); // 材料分配值/材料成本单价
                            finQty = calcQty.subtract(intQty);  // 计算数量-材料分配值/材料成本单价
                        }
                    } else if ("qty".equals(inventoryMode)) {
                        // 按数量
                        intQty = inventValue.setScale(subMatUnitPrecision, BigDecimal.ROUND_HALF_UP);
                        finQty = calcQty.subtract(intQty);
                        if (isCostobjectDebug && debugMsg != null) {
                            debugMsg.append("WIPMATCHECK:intQty=").append(intQty.toPlainString()).append(",finQty=").
                                    append(finQty.toPlainString()).append("\n");
                        }
                        if (calcQty.compareTo(BigDecimal.ZERO) == 0) {
                            intAmt = calcAmt;
                        } else {
                            BigDecimal price = calcAmt.divide(calcQty, 10, BigDecimal.ROUND_HALF_UP); // 计算金额/计算数量
                            intAmt = intQty.multiply(price).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
                            finAmt = calcAmt.subtract(intAmt);
                        }
                    }
                }
            }
        }
        // Amounts are rounded again to the amount scale when written; quantities are written as
        // computed.
        row.set(this.sourceRowMeta.getFieldIndex("finQty"), finQty);
        row.set(this.sourceRowMeta.getFieldIndex("finAmt"), finAmt.setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP));
        row.set(this.sourceRowMeta.getFieldIndex("inQty"), intQty);
        row.set(this.sourceRowMeta.getFieldIndex("inAmt"), intAmt.setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP));
        row.set(this.sourceRowMeta.getFieldIndex("calcAmt"), calcAmt);
        return row;
    }

    /**
     * 数量 = 期初在产品数量 + 当月调整数量  + 数量
     *
     * @param row
     * @return
     */
    private BigDecimal getCalcQty(RowX row) {
        // Missing values count as zero. For example, opening 5, adjustment 1 and current 4 give
        // 10. Unlike the amount, the quantity is not rounded here.
        BigDecimal pdStartQty = BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdStartQty")));
        BigDecimal startadjqty = BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("startadjqty")));
        BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("qty")));
        return pdStartQty.add(startadjqty).add(qty);
    }

    /**
     * 计算金额 = 期初在产品金额 + 本月调整金额  + 金额
     *
     * @param row
     * @return
     */
    private BigDecimal getCalcAmt(RowX row) {
        // Rounded to the amount scale so that later subtractions of scaled values also give scaled
        // results.
        BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdStartAmt")));
        BigDecimal startadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("startadjamt")));
        BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("amount")));
        return pdStartAmt.add(startadjamt).add(amount).setScale(this.args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Loads the names of the cost center, cost object and sub-element from cache to fill
     * placeholders %1$s to %3$s. With a null sub-element only two names are supplied.
     */
    private String getErrorCbElementStr(Long costCenterId, Long costObjectId,
            Long subElementId, String errorMsg) {
        DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costCenterId,
                "bos_costcenter", "id,name");
        DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId,
                "cad_costobject", "name");
        DynamicObject subElementDyo = null;
        if (subElementId != null) {
            subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId,
                    "cad_subelement", "name");
            return String.format(errorMsg, getDynName(costCenterDyo), getDynName(costObjectDyo), getDynName(subElementDyo));
        } else {
            return String.format(errorMsg, getDynName(costCenterDyo), getDynName(costObjectDyo));
        }
    }

    /**
     * Fills a message with the cost center and sub-element names. A record that is not found
     * contributes an empty string.
     */
    private String getErrorCtElementStr(Long costCenterId, Long subElementId, String errorMsg) {
        DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costCenterId,
                "bos_costcenter", "id,name");
        DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId,
                "cad_subelement", "name");
        return String.format(errorMsg, getDynName(costCenterDyo), getDynName(subElementDyo));
    }

    /**
     * A record that is not found becomes empty text, so the formatted messages never contain null
     * names.
     */
    private String getDynName(DynamicObject obj) {
        if (obj == null) {
            return "";
        }
        return obj.getString("name");
    }

    /**
     * A setting with two @ separators yields three parts: standard, driver and method.
     */
    private String[] getAllocStd(String allocStd) {
        return allocStd.split("@");
    }

    /**
     * Returns null when there is no setting. Callers compare it against string literals, so null
     * matches no standard code.
     */
    private String getProdAllocStd(String[] allocStdVal) {
        if (allocStdVal != null && allocStdVal.length > 0) {
            return allocStdVal[0];
        }
        return null;
    }

    /**
     * Defaults to "0" when the setting has no driver part.
     */
    private String getProdAllocStdCostdriver(String[] allocStdVal) {
        if (allocStdVal != null && allocStdVal.length > 1) {
            return allocStdVal[1];
        }
        return "0";
    }

    /**
     * Defaults to "0" when the setting has no method part, which then falls into the fraction
     * branch for standard 6.
     */
    private String getProdAllocStdCalcmethod(String[] allocStdVal) {
        if (allocStdVal != null && allocStdVal.length > 2) {
            return allocStdVal[2];
        }
        return "0";
    }

    private BigDecimal getProdAllocStdVal(String costdriver,
            Long costCenterId, Long costObjectId) {
        // The key is driver@costCenter@costObject. A missing value falls back to the cost center
        // entry for cost object 0, and null is returned when neither exists.
        String key = String.format("%s@%s@%s", costdriver, costCenterId, costObjectId);
        BigDecimal allocVal = this.inProdAllocStdValMap.get(key);
        if (allocVal == null) {
            key = String.format("%s@%s@%s", costdriver, costCenterId, 0L);
            allocVal = this.inProdAllocStdValMap.get(key);
        }
        return allocVal;
    }

    /**
     * 判断是否包含在成本录入中维护了在制材料\完工入库信息， 在数量、金额会回写至数据了中，
     * 标识为不参与分配
     *
     * @param rows
     * @return 包含为TRUE， 非包含为FALSE
     */
    private boolean isSetWipCostEntry(List<RowX> rows) {
        // 在本期完工入库设置中已经维护
        if ("0".equals(this.wipcostinAlloc) && this.isWipcostinExistOrg) {
            // Mode 0 with an existing organization-level completion setting marks every group as
            // manually set, so the fixed-amount path is skipped.
            return true;
        }
        // 分配方式为1时，任一明细录入了投入调整即为是
        if ("1".equals(this.wipcostinAlloc)) {
            // Mode 1 marks the whole group as set as soon as any row has either adjustment value.
            for (RowX row : rows) {
                // 在制材料数量
                BigDecimal inSubAdjQty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("inSubAdjQty"));
                BigDecimal inSubAdjAmt = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("inSubAdjAmt"));
                if (inSubAdjQty == null && inSubAdjAmt == null) {
                    continue;
                }
                return true;
            }
        }
        // Other modes, including "2", leave the group unset; mode "2" is decided per row in
        // isSetWipCost.
        return false;
    }

    /**
     * 判断是否按 在制材料\完工入库  来设置计算信息
     *
     * @param isCostobejctSetWip false 未在成本录入界面设置, true 设置
     * @param allocStd           产品分配标准
     * @param inSubAdjQty        录入的投入调整数量
     * @param inSubAdjAmt        录入的投入调整金额
     * @return
     */
    private boolean isSetWipCost(boolean isCostobejctSetWip, String allocStd,
            BigDecimal inSubAdjQty, BigDecimal inSubAdjAmt) {
        // 参数绑定自定义分配且产品标准非自定义分配
        if (this.isWipcostinBindCustom && !"6".equals(allocStd)) {
            // When the parameter is bound to custom allocation, entered values are honoured only
            // for standard 6.
            return false;
        }
        // 在成本录入界面手工维护了
        if (isCostobejctSetWip) {
            // A group already marked as set by isSetWipCostEntry applies entered values to every
            // row, including rows with no entry, which then get zero WIP.
            return true;
        }
        // 明细行录入了在制材料数量
        if ("2".equals(this.wipcostinAlloc)
                && (inSubAdjQty != null || inSubAdjAmt != null)) {
            // Mode 2 applies entered values only to rows that carry at least one of them.
            return true;
        }
        return false;
    }

}
