/*
 * Splits the completed cost of one production cost object across its main, joint and by-products,
 * as a grouped reduce step over cost-calculation rows. reduce first values each by-product
 * (product type "B") at its standard price per sub-element and deducts that value from the main
 * rows, creating by-product rows. It then spreads what remains among main ("C") and joint ("A")
 * products, using fixed standard amounts or completed quantity times weight. Rows are changed in
 * place, so each step reads the figures the previous step left. Output is the adjusted main rows,
 * then the by-product rows, then the joint rows, all with the input schema.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.action.DebugInfoMsgHandler;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 联副产品分摊主方法
 * 先按副产品定额成本扣减副产品成本，再按定额金额或分摊权重分摊主联产品成本
 */
public class ActCalcJoinSideAllocFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /** 日志 */
    private static final Log logger = LogFactory.getLog(ActCalcJoinSideAllocFunction.class);
    /** edge的元数据 */
    private RowMeta srcMeta;
    /** 参数 */
    private ActCostCalcArgs args;
    /** 完工产品结果集 */
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;
    /** 副产品定额价格表 */
    private Map<String, List<ProextraPriceVo>> proextraPriceMap;
    /** 联副分摊方式 */
    private Map<String, String> allocTypeMap;
    /** 联产品权重 */
    private Map<String, BigDecimal[]> weightMap;
    /** 子要素类型缓存 */
    private Map<Long, String> subElementTypeMap = Maps.newHashMapWithExpectedSize(8);
    /** 子要素含有的要素缓存 */
    private Map<Long, Long> subElementMap = Maps.newHashMapWithExpectedSize(8);

    /**
     * Optional sink for per-cost-object debug text; every use checks it for null, so passing null
     * only turns debug output off.
     */
    private DebugInfoMsgHandler msgHander = null;

    /**
     * Keeps the given maps and arguments by reference. calcCostobjectFinalResultMap is keyed by
     * the group's cost object id and then by each product's cost object id, which later becomes
     * the costObjectId of that product's new rows.
     */
    public ActCalcJoinSideAllocFunction(RowMeta srcMeta, ActCostCalcArgs args, Map<String, List<ProextraPriceVo>> proextraPriceMap,
        Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap, Map<String, String> allocTypeMap,
        Map<String, BigDecimal[]> weightMap, DebugInfoMsgHandler msgHander) {
        this.srcMeta = srcMeta;
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.proextraPriceMap = proextraPriceMap;
        this.allocTypeMap = allocTypeMap;
        this.weightMap = weightMap;
        this.msgHander = msgHander;
    }

    /**
     * Output rows share the input schema, which is why new by-product and joint rows are built by
     * copying an input row in getProductRow.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return srcMeta;
    }

    /**
     * 对成本对象进行主联副分摊
     * 主联副分摊步骤：
     * 1.计算副产品成本，并从主产品行中扣减
     * 2.计算主联产品分摊成本
     */
    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        // Collects the group into a mutable list, because later steps remove rows from it, add
        // rows to it and refill it.
        List<RowX> mainRows = Lists.newArrayList();
        for (RowX r : iter) {
            // finTempQty keeps each row's finQty, with null read as zero, from before any
            // deduction. The multi-row by-product split in sideProductAlloc still sees this
            // original quantity after an earlier by-product has lowered finQty.
            r.set(srcMeta.getFieldIndex("finTempQty"), BigDecimalUtil.getOrZero(r.getBigDecimal(srcMeta.getFieldIndex("finQty"))));
            mainRows.add(r);
        }

        // An empty group emits nothing.
        if (mainRows.isEmpty()) {
            return;
        }
        // 成本对象
        Long costObjectId = mainRows.get(0).getLong(srcMeta.getFieldIndex("costObjectId"));
        // A group whose cost object has no entry in the product result map returns without
        // collecting any row.
        if (!calcCostobjectFinalResultMap.containsKey(costObjectId)) {
            return;
        }
        // 是否成本对象级别明细调试
        boolean isCostobjectDebug = ActCalcFunctionHelper.isCostobjectDebug(args, costObjectId);
        // debugMsg is only created for a cost object marked for debugging, and every later append
        // checks both the flag and null.
        StringBuilder debugMsg = null;
        if (isCostobjectDebug) {
            debugMsg = new StringBuilder();
            debugMsg.append(ResManager.loadKDString("主联分摊：\n", "ActCalcJoinSideAllocFunction_4", "macc-aca-algox", new Object[0]));
        }
        // 产品结果集
        Map<Long, AcaResultFinalResultVO> resultVoMaps = calcCostobjectFinalResultMap.get(costObjectId);
        // 不存在联副产品不用分配
        if (resultVoMaps.size() == 1 || !ActCalcFunctionHelper.isContainsProductFactned(resultVoMaps)) {
            // With a single product, or when the helper finds no joint or by-product among the
            // results, the rows pass through unchanged and only the debug header is sent.
            for (RowX mr : mainRows) {
                collector.collect(mr);
            }
            if (isCostobjectDebug && msgHander != null && debugMsg != null) {
                msgHander.dealInfoMsg(debugMsg.toString());
            }
            return;
        }
        // A failure is noted in the debug text and rethrown, so the whole reduce still fails. The
        // finally block always flushes the debug text.
        try {
            // 是否单联副产品
            boolean isOnlySideFactned = ActCalcFunctionHelper.isOnlySideFactned(resultVoMaps);
            // 计算副产品成本
            List<RowX> sideRows = this.calcSideProductCost(mainRows, resultVoMaps, isOnlySideFactned, isCostobjectDebug, debugMsg);
            // 仅有副产品时，移除无子要素且计算金额为0的制造行
            if (isOnlySideFactned) {
                // When only by-products exist, the deduction went into inAmt rather than finAmt. A
                // manufacturing row with no sub-element and zero calcAmt is dropped before the
                // joint step. If several rows match, only the last one found is removed.
                RowX delRow = null;
                for (RowX r : mainRows) {
                    Long subElementId = r.getLong(srcMeta.getFieldIndex("subElementId"));
                    BigDecimal amount = BigDecimalUtil.getOrZero(r.getBigDecimal(srcMeta.getFieldIndex("calcAmt")));
                    int isMfg = r.getInteger(srcMeta.getFieldIndex("isMfg"));
                    if (CadEmptyUtils.isEmpty(subElementId) && BigDecimal.ZERO.compareTo(amount) == 0 && 1 == isMfg) {
                        delRow = r;
                    }
                }
                if (delRow != null) {
                    mainRows.remove(delRow);
                }
            }
            // 计算主联产品成本
            List<RowX> joinRows = this.calcMainJoinProductCost(mainRows, resultVoMaps);
            // The emission order is fixed: adjusted main rows, then by-product rows, then
            // joint-product rows.
            for (RowX r : mainRows) {
                collector.collect(r);
            }
            for (RowX r : sideRows) {
                collector.collect(r);
            }
            for (RowX r : joinRows) {
                collector.collect(r);
            }
        } catch (Exception e) {
            // The exception message goes into the debug text before the rethrow, so the finally
            // block below still sends it.
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("Exceptoin").append(e.getMessage());
            }
            throw e;
        } finally {
            // Runs on success and on failure alike, so a debugged cost object always gets its
            // message sent.
            if (isCostobjectDebug && msgHander != null && debugMsg != null) {
                msgHander.dealInfoMsg(debugMsg.toString());
            }
        }
    }

    /**
     * Splits each fixed standard amount across the rows of one sub-element in proportion to their
     * finAmt, so fixedAmtCal can charge each row only its share. The result maps a row to a
     * product cost object id to an allocated amount. Example at amount scale 2: a fixed 100 over
     * rows with finAmt 30 and 70 gives 30 and 70. Over three rows with finAmt 0, each row gets a
     * third, rounded to 33.33. The 0.01 left over goes to the first row.
     */
    private Map<RowX, Map<Long, BigDecimal>> calcJoinFixValue(List<RowX> mainRows, Map<Long, AcaResultFinalResultVO> resultVoMaps) {
        // 按子要素分组
        Map<Long, List<RowX>> subEleRowMaps = new HashMap<>(10);
        // Rows are grouped by subElementId; a null id forms its own group, since HashMap accepts a
        // null key.
        for (RowX mainRow : mainRows) {
            Long subElementId = mainRow.getLong(srcMeta.getFieldIndex("subElementId"));
            subEleRowMaps.computeIfAbsent(subElementId, t -> new ArrayList<>(10)).add(mainRow);
        }
        // 定额分摊金额归属分摊
        Map<RowX, Map<Long, BigDecimal>> rowFixAmtMap = new HashMap<>(10);
        // Each sub-element asks the helper for its fixed amounts, and index 1 of each array is the
        // amount used. A sub-element with no fixed product is skipped.
        for (Entry<Long, List<RowX>> subEleEntry : subEleRowMaps.entrySet()) {
            // 分摊定额金额
            Map<Long, BigDecimal[]> groupCostobjFixedMap = ActCalcFunctionHelper.getGroupCostObjectFixedAmt(resultVoMaps, weightMap,
                subEleEntry.getKey());
            // 无定额金额，跳过
            if (groupCostobjFixedMap == null || groupCostobjFixedMap.isEmpty()) {
                continue;
            }
            // Only main and joint products with a non-zero completed quantity and a fixed amount
            // for this sub-element are split. By-products are skipped here.
            for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
                BigDecimal qty = entry.getValue().getProFinQty();
                // 联产品的数量为0，则跳过此次循环
                if (qty.compareTo(BigDecimal.ZERO) == 0 || "B".equals(entry.getValue().getProductType())) {
                    continue;
                }
                // 非定额产品跳过
                if (!groupCostobjFixedMap.containsKey(entry.getKey())) {
                    continue;
                }
                BigDecimal fixedAmt = groupCostobjFixedMap.get(entry.getKey())[1];
                // 定额金额拆分至同子要素的多行
                if (subEleEntry.getValue().size() > 1) {
                    // A sub-element with a single row needs no split. Its row gets no entry in the
                    // map, and fixedAmtCal then uses the whole fixed amount.
                    BigDecimal totalAmt = BigDecimal.ZERO;
                    for (RowX row : subEleEntry.getValue()) {
                        totalAmt = totalAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt"))));
                    }
                    Map<RowX, BigDecimal> rowRadioMap = Maps.newHashMapWithExpectedSize(10);
                    for (RowX row : subEleEntry.getValue()) {
                        // Ratios keep 10 decimal places. When the rows' finAmt sums to zero, every
                        // row gets an equal share instead, which avoids dividing by zero.
                        if (totalAmt == null || totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                            rowRadioMap.put(row,
                                BigDecimal.ONE.divide(new BigDecimal(subEleEntry.getValue().size()), 10, RoundingMode.HALF_UP));
                        } else {
                            BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
                            rowRadioMap.put(row, finAmt.divide(totalAmt, 10, RoundingMode.HALF_UP));
                        }
                    }
                    // diff starts at the full fixed amount and loses each rounded share, so after
                    // the loop it holds only the rounding residue.
                    BigDecimal diff = fixedAmt;
                    RowX maxRow = null;
                    for (RowX row : subEleEntry.getValue()) {
                        BigDecimal radio = rowRadioMap.get(row);
                        if (radio == null) {
                            radio = BigDecimal.ZERO;
                        }
                        // Each share is rounded HALF_UP to the amount scale from args.
                        BigDecimal allocAmt = fixedAmt.multiply(radio).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                        diff = diff.subtract(allocAmt);
                        rowFixAmtMap.computeIfAbsent(row, t -> new HashMap<>()).put(entry.getKey(), allocAmt);

                        // maxRow tracks the row with the largest share for this product. It moves
                        // only when a share is strictly larger, so equal shares leave it on the
                        // earliest row.
                        if (maxRow == null) {
                            maxRow = row;
                        } else {
                            Map<Long, BigDecimal> cbFixAmtMap = rowFixAmtMap.get(maxRow);
                            if (cbFixAmtMap != null && cbFixAmtMap.containsKey(entry.getKey())) {
                                // 当前金额大于现有最大值
                                if (allocAmt.compareTo(cbFixAmtMap.get(entry.getKey())) > 0) {
                                    maxRow = row;
                                }
                            }
                        }

                    }
                    // The residue goes to the row with the largest share, so the row shares add
                    // back exactly to the fixed amount.
                    if (diff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
                        Map<Long, BigDecimal> cbFixAmtMap = rowFixAmtMap.get(maxRow);
                        if (cbFixAmtMap != null && cbFixAmtMap.containsKey(entry.getKey())) {
                            cbFixAmtMap.put(entry.getKey(), cbFixAmtMap.get(entry.getKey()).add(diff));
                        }
                    }
                }
            }
        }
        return rowFixAmtMap;
    }

    /**
     * 计算主联产品分摊成本
     */
    private List<RowX> calcMainJoinProductCost(List<RowX> mainRows, Map<Long, AcaResultFinalResultVO> resultVoMaps) {
        // 最终结果
        List<RowX> joinRows = Lists.newArrayList();
        // 不存在联产品不计算
        if (!ActCalcFunctionHelper.isContainsProductFacted(resultVoMaps, "A")) {
            // Nothing is allocated unless at least one joint product ("A") is among the results.
            return joinRows;
        }

        // 将定额金额在同子要素的多行间拆分
        Map<RowX, Map<Long, BigDecimal>> rowFixAmtMap = this.calcJoinFixValue(mainRows, resultVoMaps);

        // For each main row, the allocation is per sub-element. Products with a fixed amount are
        // settled first by fixedAmtCal. The remaining finAmt and finQty are then split among the
        // other main and joint products by completed quantity times weight. Example: a main
        // product of quantity 10 and a joint product of quantity 30, both with weight 1, give
        // totalMuilt 40 and ratios 0.25 and 0.75. A row with finAmt 1000 and finQty 40 keeps 250
        // and 10, and a new joint row gets 750 and 30.
        for (RowX mainRow : mainRows) {

            Long subElementId = mainRow.getLong(srcMeta.getFieldIndex("subElementId"));
            String mftOrderNo = mainRow.getString(srcMeta.getFieldIndex("mftOrderNo"));
            Long mainCostObjectId = mainRow.getLong(srcMeta.getFieldIndex("costObjectId"));

            // A missing precision on the row means quantities are rounded to whole units.
            Integer subMatUnitPrecision = mainRow.getInteger(srcMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }
            // 分摊权重
            Map<Long, BigDecimal> groupCostobjWeightMap =
                ActCalcFunctionHelper.getGroupCostObjectWeight(resultVoMaps, allocTypeMap, weightMap, subElementId);

            // 分摊定额金额
            Map<Long, BigDecimal[]> groupCostobjFixedMap =
                ActCalcFunctionHelper.getGroupCostObjectFixedAmt(resultVoMaps, weightMap, subElementId);

            // If fixedAmtCal finds no other product, the row is fully settled by fixed amounts and
            // the weight step is skipped. Otherwise the row now holds only the remainder, which
            // the weight step reads below.
            if (groupCostobjFixedMap != null && !groupCostobjFixedMap.isEmpty()) {
                // 按定额金额分摊，并按金额比例计算数量
                boolean isContainElseFact = this.fixedAmtCal(resultVoMaps, mainRow, groupCostobjFixedMap, joinRows, subMatUnitPrecision,
                    rowFixAmtMap);
                if (!isContainElseFact) {
                    continue;
                }
            }

            // totalMuilt sums quantity times weight over products that take part in the weight
            // split, and maxMuilt keeps the largest absolute product. isAllFinQtyZero turns false
            // once such a product exists. The two contain flags record whether joint or main
            // products with quantity are present, fixed-amount ones included.
            BigDecimal totalMuilt = BigDecimal.ZERO;
            BigDecimal maxMuilt = null;
            boolean isAllFinQtyZero = true;
            boolean isContainJoinFact = false;
            boolean isContainMainFact = false;
            for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
                if ("B".equals(entry.getValue().getProductType())) {
                    continue;
                }
                // 是否需要分摊，分摊列表则存储分摊权重
                if (!groupCostobjWeightMap.containsKey(entry.getKey())) {
                    continue;
                }
                BigDecimal qty = entry.getValue().getProFinQty();
                // A product with zero completed quantity neither adds to the total nor sets the
                // contain flags.
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                if ("A".equals(entry.getValue().getProductType())) {
                    isContainJoinFact = true;
                } else if ("C".equals(entry.getValue().getProductType())) {
                    isContainMainFact = true;
                }
                // 若分摊固定金额，则不用分摊
                if (groupCostobjFixedMap != null && groupCostobjFixedMap.containsKey(entry.getKey())) {
                    continue;
                }
                isAllFinQtyZero = false;
                BigDecimal weight = groupCostobjWeightMap.get(entry.getKey());
                BigDecimal multi = qty.multiply(weight);
                totalMuilt = totalMuilt.add(multi);

                if (maxMuilt == null || maxMuilt.compareTo(multi.abs()) < 0) {
                    maxMuilt = multi.abs();
                }
            }

            // When signed products cancel out, the largest absolute product becomes the divisor.
            // For example, quantities 10 and 10 with weights 1 and -1 sum to zero, so the divisor
            // becomes 10 and the ratios become 1 and -1.
            if (totalMuilt.compareTo(BigDecimal.ZERO) == 0 && maxMuilt != null) {
                totalMuilt = maxMuilt;
            }
            // 权重合计为0，记录错误并退出
            if (totalMuilt.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero) {
                // Reached only when every product taking part has a zero quantity-times-weight. An
                // error naming the order, cost object and sub-element is recorded. The method then
                // returns the joint rows built so far, so later main rows get no weight
                // allocation.
                DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject",
                    "costcenter,name");
                DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement", "name");
                String errStr = String.format(ResManager.loadKDString(
                    "主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，工单编号【%1$s】，成本对象【%2$s】，子要素【%3$s】。",
                    "ActCalcJoinSideAllocFunction_0", "macc-aca-algox", new Object[0]), mftOrderNo,
                    (costObjectDyo != null) ? costObjectDyo.getString("name") : "", (subElementDyo != null) ? subElementDyo.getString("name") : "");
                // The cost center id comes from the loaded cost object; 0 is used when the cost
                // object cannot be loaded.
                ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
                    Long.valueOf(costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0L), errStr);
                return joinRows;
            }
            // These values are read again after fixedAmtCal, so they are what is left after fixed
            // amounts. diffFinQty and diffFinAmt start from them and lose each rounded share.
            BigDecimal mainJoinFinQty = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(srcMeta.getFieldIndex("finQty")));
            BigDecimal mainJoinFinAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
            BigDecimal diffFinQty = mainJoinFinQty;
            BigDecimal diffFinAmt = mainJoinFinAmt;
            RowX allocMaxRow = null;

            // Uses the same filters as the first loop, and also skips a product with no
            // cost-center completed quantities. A product with zero quantity still gets ratio zero
            // here.
            for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
                if ("B".equals(entry.getValue().getProductType())) {
                    continue;
                }
                // 是否需要分摊，分摊列表则存储分摊权重
                if (!groupCostobjWeightMap.containsKey(entry.getKey())) {
                    continue;
                }
                // 无投产记录行，不用分配
                if (CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
                    continue;
                }
                // 若分摊固定金额，则不用分摊
                if (groupCostobjFixedMap != null && groupCostobjFixedMap.containsKey(entry.getKey())) {
                    continue;
                }
                BigDecimal qty = entry.getValue().getProFinQty();
                BigDecimal weight = groupCostobjWeightMap.get(entry.getKey());
                BigDecimal multi = qty.multiply(weight);
                BigDecimal radio = BigDecimal.ZERO;
                if (totalMuilt.compareTo(BigDecimal.ZERO) != 0) {
                    // Ratios keep 10 decimal places. Amounts round to the amount scale, and
                    // quantities round to the row's sub-material unit precision.
                    radio = multi.divide(totalMuilt, 10, RoundingMode.HALF_UP);
                }
                // 完工金额
                BigDecimal allocAmt = radio.multiply(mainJoinFinAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                // 完工数量
                BigDecimal allocQty = radio.multiply(mainJoinFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);

                diffFinQty = diffFinQty.subtract(allocQty);
                diffFinAmt = diffFinAmt.subtract(allocAmt);

                // The main product keeps its share on the main row itself. Each joint product gets
                // a copy of the main row relabelled with its own cost object and material.
                if ("C".equals(entry.getValue().getProductType())) {
                    // 完工金额、完工数量
                    mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
                    mainRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
                    // allocMaxRow follows whichever row has received the largest amount so far,
                    // and it later absorbs the rounding residue.
                    if ((allocMaxRow == null)
                        || allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) < 0) {
                        allocMaxRow = mainRow;
                    }
                } else {
                    RowX joinRow = this.getProductRow(mainRow, entry.getKey(), entry.getValue(), true, false);
                    // 完工金额
                    joinRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
                    // 完工数量
                    joinRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);

                    if ((allocMaxRow == null)
                        || allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) < 0) {
                        allocMaxRow = joinRow;
                    }
                    joinRows.add(joinRow);
                }
            }
            // Both residues go to that one row, so all shares add back to the row's starting
            // finQty and finAmt. Example: 100 split in thirds at scale 2 gives 33.33 three times,
            // and the 0.01 residue goes to the first row given 33.33.
            if (diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                // 完工数量
                allocMaxRow.set(sourceRowMeta.getFieldIndex("finQty"),
                    allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")).add(diffFinQty));
            }
            if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                // 完工金额
                allocMaxRow.set(sourceRowMeta.getFieldIndex("finAmt"),
                    allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).add(diffFinAmt));
            }
            // 无主产品仅有联产品时，主产品行完工清零
            if (!isContainMainFact && isContainJoinFact) {
                // When joint products took part but no main product did, the main row's own share
                // is never written. So its completed amount and quantity are cleared here, and the
                // joint rows carry the whole.
                mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
                mainRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
            }

        }
        return joinRows;
    }

    /**
     * Charges fixed amounts to one main row. Each main or joint product with a fixed amount for
     * this sub-element gets a new row with that amount, or its row share from rowFixAmtMap. The
     * new row's quantity is in the same proportion, and the main row keeps the rest. Returns
     * whether some non-by-product with quantity lacks a fixed amount and so still awaits the
     * weight split.
     */
    private boolean fixedAmtCal(Map<Long, AcaResultFinalResultVO> resultVoMaps, RowX mainRow,
        Map<Long, BigDecimal[]> groupCostobjFixedMap, List<RowX> joinRows, Integer subMatUnitPrecision,
        Map<RowX, Map<Long, BigDecimal>> rowFixAmtMap) {
        BigDecimal mainJoinFinQty = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(srcMeta.getFieldIndex("finQty")));
        BigDecimal mainJoinFinAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
        BigDecimal fixedAmtFinQty = mainJoinFinQty;
        BigDecimal fixedAmtFinAmt = mainJoinFinAmt;
        boolean isContainElseFact = false;
        for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
            BigDecimal qty = entry.getValue().getProFinQty();
            // 联产品的数量为0，则跳过此次循环
            if (qty.compareTo(BigDecimal.ZERO) == 0 || "B".equals(entry.getValue().getProductType())) {
                continue;
            }
            // 非定额产品后续按权重分摊
            if (!groupCostobjFixedMap.containsKey(entry.getKey())) {
                isContainElseFact = true;
                continue;
            }
            // Index 1 of the helper's array is the fixed amount. When the sub-element has several
            // rows, this row's share from calcJoinFixValue replaces it.
            BigDecimal fixedAmt = groupCostobjFixedMap.get(entry.getKey())[1];

            // 同子要素多行时，使用行级拆分后的定额金额
            Map<Long, BigDecimal> cbFixAmtMap = rowFixAmtMap.get(mainRow);
            if (cbFixAmtMap != null && cbFixAmtMap.containsKey(entry.getKey())) {
                fixedAmt = cbFixAmtMap.get(entry.getKey());
            }

            // Quantity follows the amount ratio: with finAmt 1000, finQty 50 and a fixed amount of
            // 200, the new row gets 200 and 10. If any of the three is zero, the quantity stays
            // zero and nothing is divided.
            BigDecimal fixedFinQty = BigDecimal.ZERO;
            if (fixedAmt.compareTo(BigDecimal.ZERO) != 0 && mainJoinFinAmt.compareTo(BigDecimal.ZERO) != 0
                && mainJoinFinQty.compareTo(BigDecimal.ZERO) != 0) {
                fixedFinQty = fixedAmt.divide(mainJoinFinAmt, 10, RoundingMode.HALF_UP).multiply(mainJoinFinQty)
                    .setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            }
            RowX joinRow = this.getProductRow(mainRow, entry.getKey(), entry.getValue(), true, false);
            // 完工金额
            joinRow.set(sourceRowMeta.getFieldIndex("finAmt"), fixedAmt);
            // 完工数量
            joinRow.set(sourceRowMeta.getFieldIndex("finQty"), fixedFinQty);
            joinRows.add(joinRow);
            // 剩余完工数量
            fixedAmtFinQty = fixedAmtFinQty.subtract(fixedFinQty);
            // 剩余完工金额
            fixedAmtFinAmt = fixedAmtFinAmt.subtract(fixedAmt);
        }
        // 没有其他产品，则剩余完工转入投入
        if (!isContainElseFact) {
            // With no product left for weights, the remainder (800 and 40 in the example above)
            // moves into inAmt and inQty, and the main row's completion is cleared.
            mainRow.set(sourceRowMeta.getFieldIndex("inQty"),
                mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("inQty")).add(fixedAmtFinQty));
            mainRow.set(sourceRowMeta.getFieldIndex("inAmt"),
                mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")).add(fixedAmtFinAmt));
            mainRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
            mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
        } else {
            // This remainder is what calcMainJoinProductCost reads back as finAmt and finQty for
            // its weight split.
            mainRow.set(sourceRowMeta.getFieldIndex("finQty"), fixedAmtFinQty);
            mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), fixedAmtFinAmt);
        }
        return isContainElseFact;
    }

    /**
     * Values every by-product and deducts it from the main rows per sub-element, returning the new
     * by-product rows. When only by-products exist, deductions go to inAmt and inQty; otherwise
     * they go to finAmt and finQty. Afterwards the total by-product value is checked against the
     * main rows' summed calcAmt or finAmt. An error is recorded when the value is equal or larger,
     * but the rows are still returned.
     */
    private List<RowX> calcSideProductCost(List<RowX> mainRows, Map<Long, AcaResultFinalResultVO> resultVoMaps, boolean isOnlySideFactned,
        boolean isCostobjectDebug, StringBuilder debugMsg) {
        // 最终结果
        List<RowX> colRows = Lists.newArrayList();
        // For each by-product, isOutSource holds the most recent non-null outsource flag among the
        // results visited so far, including that by-product.
        boolean isOutSource = false;
        // 不存在副产品不计算
        if (!ActCalcFunctionHelper.isContainsProductFacted(resultVoMaps, "B")) {
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("NotContainsSideProductFacted").append("\n");
            }
            return colRows;
        } else {
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("OnlySideFactned").append(isOnlySideFactned).append("\n");
            }
        }
        // 副产品分摊总金额
        BigDecimal sideTotalAmt = BigDecimal.ZERO;
        // curInAmt and curFinAmt are summed from the rows before any deduction, and they are the
        // bases of the final check.
        BigDecimal curInAmt = BigDecimal.ZERO;
        BigDecimal curFinAmt = BigDecimal.ZERO;
        // 成本对象
        Long mainCostObjectId = mainRows.get(0).getLong(srcMeta.getFieldIndex("costObjectId"));
        // 子要素 -> 委外类型 -> 计算行
        Map<Long, Map<String, List<RowX>>> elementCalcRowsMap = Maps.newHashMapWithExpectedSize(16);
        // The first row becomes the template for rows added for sub-elements the main rows lack.
        // Rows are indexed by sub-element and then by outsourcetype, and subElementMap records
        // each sub-element's element.
        RowX baseRow = null;
        int i = 0;
        for (RowX row : mainRows) {
            if (i == 0) {
                baseRow = row;
            }
            i++;
            Long elementId = row.getLong(srcMeta.getFieldIndex("elementId"));
            Long subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
            subElementMap.put(subElementId, elementId);
            String outsourcetype = row.getString(srcMeta.getFieldIndex("outsourcetype"));

            Map<String, List<RowX>> outSourceTypeRowMap =
                elementCalcRowsMap.computeIfAbsent(subElementId, t -> Maps.newHashMapWithExpectedSize(2));

            outSourceTypeRowMap.computeIfAbsent(outsourcetype, t -> Lists.newArrayList()).add(row);

            curInAmt = curInAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("calcAmt"))));
            curFinAmt = curFinAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt"))));
        }

        for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
            AcaResultFinalResultVO resultVo = entry.getValue();
            if (resultVo.getOutsource() != null) {
                isOutSource = resultVo.getOutsource();
            }
            if (!"B".equals(resultVo.getProductType())) {
                continue;
            }
            // 无投产记录行，不用分配
            if (resultVo.getCostcenterFinQtyMap() == null) {
                // Results without a cost-center quantity map are skipped, since
                // getSideSubElementCostMap iterates that map.
                continue;
            }
            // <subElementId, cost>
            Map<Long, BigDecimal> sideSubElementCostMap = this.getSideSubElementCostMap(resultVo);
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("sideElementMap:\n");
                for (Entry<Long, BigDecimal> sideCostMapEntry : sideSubElementCostMap.entrySet()) {
                    debugMsg.append(sideCostMapEntry.getKey()).append("->").append(sideCostMapEntry.getValue() == null ? "0"
                        : sideCostMapEntry.getValue().toPlainString());
                }
            }
            // Map values are set to the amount scale in place, so sideTotalAmt and
            // calcSideSubElementCost work from the same figures.
            for (Entry<Long, BigDecimal> elementEntry : sideSubElementCostMap.entrySet()) {
                elementEntry.setValue(elementEntry.getValue().setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP));
                sideTotalAmt = sideTotalAmt.add(elementEntry.getValue());
            }
            // calcSideSubElementCost changes rows in elementCalcRowsMap and may add rows to it, so
            // the next by-product sees earlier deductions.
            colRows.addAll(this.calcSideSubElementCost(sideSubElementCostMap, elementCalcRowsMap, entry.getKey(), resultVo, baseRow,
                isOutSource, isOnlySideFactned, isCostobjectDebug, debugMsg));

            // 更新数据
            mainRows.clear();
            // mainRows is the caller's list, so refilling it from the index hands reduce any added
            // negative rows. Its order becomes the map's iteration order.
            for (Entry<Long, Map<String, List<RowX>>> entryMap : elementCalcRowsMap.entrySet()) {
                for (Entry<String, List<RowX>> detailMap : entryMap.getValue().entrySet()) {
                    mainRows.addAll(detailMap.getValue());
                }
            }
        }

        // 判断金额是否满足副产品分摊约束
        if (isOnlySideFactned) {
            // Compares against calcAmt summed over the original rows. At or above it, a
            // warning-level error with the difference is recorded; for example, a by-product value
            // of 120 against calcAmt 100 reports 20.
            if (sideTotalAmt.compareTo(curInAmt) >= 0) {
                DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject",
                    "costcenter,name");
                String errStr = String.format(
                    ResManager.loadKDString(
                        "主联副分配扣减副产品失败，副产品的定额成本之和>=产品投入成本，主产品成本对象“%1$s” ,差额为“%2$s”。",
                        "ActCalcJoinSideAllocFunction_1", "macc-aca-algox", new Object[0]),
                    (costObjectDyo != null) ? costObjectDyo.getString("name") : "",
                    BigDecimalUtil.toString(sideTotalAmt.subtract(curInAmt)));
                ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
                    Long.valueOf(costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0L), errStr, ActCalcFunctionHelper.CALC_CHECK_STATUS_WARN);
            }
        } else {
            // Here the base is completed cost, and the error is recorded without the warning
            // status argument.
            if (sideTotalAmt.compareTo(curFinAmt) >= 0) {
                DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingle(mainCostObjectId, "cad_costobject",
                    "name,costcenter");
                String errStr = String.format(ResManager.loadKDString(
                    "主联副分配扣减副产品失败，副产品的定额成本之和大于等于完工产品成本，主产品成本对象“%1$s”，差额为“%2$s”。",
                    "ActCalcJoinSideAllocFunction_2", "macc-aca-algox", new Object[0]),
                    (costObjectDyo != null) ? costObjectDyo.getString("name") : "",
                    BigDecimalUtil.toString(sideTotalAmt.subtract(curFinAmt)));
                ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
                    Long.valueOf(costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0L), errStr);
            }
        }
        return colRows;
    }

    /**
     * For each sub-element of one by-product, deducts its value from that sub-element's existing
     * main rows through sideProductAlloc. When no main row has the sub-element, it instead adds a
     * main row holding the negated value and a by-product row holding the value, so the pair nets
     * to zero.
     */
    private List<RowX> calcSideSubElementCost(Map<Long, BigDecimal> sideSubElementCostMap,
        Map<Long, Map<String, List<RowX>>> elementCalcRowsMap, Long costobjectId, AcaResultFinalResultVO resultVo, RowX baseRow,
        boolean isOutSource, boolean isOnlySideFactned, boolean isCostobjectDebug, StringBuilder debugMsg) {

        List<RowX> sideRows = Lists.newArrayList();
        for (Entry<Long, BigDecimal> entry : sideSubElementCostMap.entrySet()) {
            Long subelementId = entry.getKey();
            Long elementId = subElementMap.get(subelementId);
            if (!elementCalcRowsMap.containsKey(subelementId)) {
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append("Not has elementCalcRows:").append(subelementId).append("\n");
                }

                // Both lookups were filled by getSideSubElementCostMap from the price entries, so
                // they hold for every sub-element coming from the price list.
                String subElementType = subElementTypeMap.get(subelementId);
                // 成本要素不存在，则需要新增主产品
                RowX mainRow = this.getProductRow(baseRow, costobjectId, resultVo, false, true);

                // For an outsourced cost object, sub-element types "001" and "002" get outsource
                // type "D" and any other type gets "A"; otherwise the type stays empty. The new
                // row is stored under this type.
                String outSourceType = "";
                if (isOutSource) {
                    if ("001".equals(subElementType) || "002".equals(subElementType)) {
                        outSourceType = "D";
                    } else {
                        outSourceType = "A";
                    }
                }
                mainRow.set(sourceRowMeta.getFieldIndex("outsourcetype"), outSourceType);

                // The new main row carries only the negative value: in inAmt when only by-products
                // exist, otherwise in finAmt. getProductRow has zeroed every other amount.
                if (isOnlySideFactned) {
                    // 投入金额
                    mainRow.set(sourceRowMeta.getFieldIndex("inAmt"), entry.getValue().negate());
                } else {
                    // 完工金额
                    mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), entry.getValue().negate());
                }
                mainRow.set(sourceRowMeta.getFieldIndex("elementId"), elementId);
                mainRow.set(sourceRowMeta.getFieldIndex("subElementId"), subelementId);
                List<RowX> newMainRows = Lists.newArrayList();
                newMainRows.add(mainRow);

                Map<String, List<RowX>> outsourceTypeMap = Maps.newHashMapWithExpectedSize(4);
                outsourceTypeMap.put(outSourceType, newMainRows);

                // Registers the row so a later by-product with the same sub-element allocates
                // against it instead of adding another.
                elementCalcRowsMap.put(subelementId, outsourceTypeMap);

                // The by-product row has its details reset like the main row and is relabelled
                // with the by-product's cost object and material. It carries the positive value as
                // completed amount and zero quantity.
                RowX newRow = this.getProductRow(baseRow, costobjectId, resultVo, true, true);
                newRow.set(sourceRowMeta.getFieldIndex("finAmt"), entry.getValue());
                newRow.set(sourceRowMeta.getFieldIndex("elementId"), elementId);
                newRow.set(sourceRowMeta.getFieldIndex("subElementId"), subelementId);
                sideRows.add(newRow);
            } else {
                // 成本要素存在，则需要进行分摊
                Map<String, List<RowX>> outSourceTypeRowMap = elementCalcRowsMap.get(subelementId);
                List<RowX> splitRows = Lists.newArrayList();
                // For an outsourced cost object, the deduction uses the rows of outsource type "A"
                // if present, or else the whole group the HashMap iterates first. Otherwise every
                // row of the sub-element shares it.
                if (isOutSource) {
                    if (outSourceTypeRowMap.containsKey("A")) {
                        splitRows = outSourceTypeRowMap.get("A");
                    } else {
                        // 取第一组委外类型的行
                        boolean isFirst = true;
                        for (Entry<String, List<RowX>> outsourceEntry : outSourceTypeRowMap.entrySet()) {
                            if (isFirst == false) {
                                break;
                            }
                            splitRows = outsourceEntry.getValue();
                            isFirst = false;
                        }
                    }
                } else {
                    for (Entry<String, List<RowX>> outsourceEntry : outSourceTypeRowMap.entrySet()) {
                        splitRows.addAll(outsourceEntry.getValue());
                    }
                }
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append("Has elementCalcRows:").append(subelementId).append("\n");
                }
                this.sideProductAlloc(splitRows, sideRows, isOnlySideFactned, entry.getValue(), costobjectId, resultVo, isCostobjectDebug,
                    debugMsg);
            }

        }
        return sideRows;
    }

    /**
     * Deducts one by-product's value fixAmt for one sub-element from splitRows and adds a matching
     * by-product row for each split row. The quantity moved follows each row's amount ratio, and
     * the rounding residue is kept so the by-product rows sum to fixAmt exactly.
     */
    private void sideProductAlloc(List<RowX> splitRows, List<RowX> sideRows, boolean isOnlySideFactned, BigDecimal fixAmt, Long costobjectId,
        AcaResultFinalResultVO resultVo, boolean isCostobjectDebug, StringBuilder debugMsg) {
        // 如果只有一行，直接分配
        if (splitRows.size() == 1) {
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("Only one Row").append("\n");
            }
            // Single row: the quantity is fixAmt divided by the row's amount, times its quantity.
            // With finAmt 500, finQty 20 and fixAmt 50, the by-product row gets 50 and 2, and the
            // main row keeps 450 and 18.
            RowX mainRow = splitRows.get(0);
            Integer subMatUnitPrecision = mainRow.getInteger(srcMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }
            BigDecimal calcFinAmt = this.getProductRowFinAmt(mainRow, isOnlySideFactned);
            BigDecimal calcFinQty = this.getProductRowFinQty(mainRow, isOnlySideFactned);
            BigDecimal sideFinQty = BigDecimal.ZERO;
            if (calcFinQty.compareTo(BigDecimal.ZERO) != 0 && calcFinAmt.compareTo(BigDecimal.ZERO) != 0) {
                sideFinQty = fixAmt.divide(calcFinAmt, 10, RoundingMode.HALF_UP).multiply(calcFinQty).setScale(subMatUnitPrecision,
                    BigDecimal.ROUND_HALF_UP);
            }
            // When only by-products exist, the amount and quantity read were inAmt and inQty, so
            // the deduction is written back there.
            if (isOnlySideFactned) {
                // 投入金额
                mainRow.set(sourceRowMeta.getFieldIndex("inAmt"), calcFinAmt.subtract(fixAmt));
                // 投入数量
                mainRow.set(sourceRowMeta.getFieldIndex("inQty"), calcFinQty.subtract(sideFinQty));
            } else {
                // 完工金额
                mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), calcFinAmt.subtract(fixAmt));
                // 完工数量
                mainRow.set(sourceRowMeta.getFieldIndex("finQty"), calcFinQty.subtract(sideFinQty));
            }
            RowX newRow = this.getProductRow(mainRow, costobjectId, resultVo, true, false);
            newRow.set(sourceRowMeta.getFieldIndex("finAmt"), fixAmt);
            newRow.set(sourceRowMeta.getFieldIndex("finQty"), sideFinQty);
            sideRows.add(newRow);
        } else {
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append(splitRows.size()).append(" Rows").append("\n");
            }
            // 权重使用完工金额(分拆后的行求和)，若合计为0，则使用最大绝对值金额
            BigDecimal totalFinAmt = BigDecimal.ZERO;
            BigDecimal maxAbsFinAmt = BigDecimal.ZERO;
            // Sums the amounts used as weights and tracks the largest absolute one. That largest
            // value replaces a zero total, for example when amounts of 50 and -50 cancel, which
            // then gives ratios of 1 and -1.
            for (RowX srow : splitRows) {
                BigDecimal calcFinAmt = this.getProductRowFinAmt(srow, isOnlySideFactned);
                totalFinAmt = totalFinAmt.add(calcFinAmt);
                if (calcFinAmt.abs().compareTo(maxAbsFinAmt) > 0) {
                    maxAbsFinAmt = calcFinAmt.abs();
                }
            }
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("totalFinAmt=").append(totalFinAmt.toPlainString()).append("maxAbsFinAmt=")
                    .append(maxAbsFinAmt.toPlainString()).append("fixAmt=").append(fixAmt.toPlainString()).append("\n");
            }
            if (totalFinAmt.compareTo(BigDecimal.ZERO) == 0) {
                totalFinAmt = maxAbsFinAmt;
            }
            BigDecimal remainAmt = fixAmt;
            RowX maxMainRow = null;
            RowX maxSideRow = null;
            for (RowX srow : splitRows) {
                BigDecimal calcFinAmt = this.getProductRowFinAmt(srow, isOnlySideFactned);
                BigDecimal radio = BigDecimal.ZERO;
                // If every row's amount is zero, each row gets an equal share.
                if (totalFinAmt.compareTo(BigDecimal.ZERO) != 0) {
                    radio = calcFinAmt.divide(totalFinAmt, 10, RoundingMode.HALF_UP);
                } else {
                    radio = BigDecimal.ONE.divide(new BigDecimal(splitRows.size()), 10, RoundingMode.HALF_UP);
                }
                // Example at amount scale 2: three rows of 100 sharing fixAmt 10 each get ratio
                // 0.3333333333 and 3.33, leaving remainAmt at 0.01.
                BigDecimal allocValue = radio.multiply(fixAmt).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_UP);
                remainAmt = remainAmt.subtract(allocValue);
                Integer subMatUnitPrecision = srow.getInteger(srcMeta.getFieldIndex("subMatUnitPrecision"));
                if (subMatUnitPrecision == null) {
                    subMatUnitPrecision = 0;
                }
                BigDecimal calcFinQty = this.getProductRowFinQty(srow, isOnlySideFactned);
                BigDecimal calcTempFinQty = this.getProductRowTempFinQty(srow, isOnlySideFactned);
                BigDecimal sideFinQty = BigDecimal.ZERO;
                // The quantity moved scales the share by a base quantity. That base is finTempQty
                // in the completed case, or opening in-process plus opening adjustment plus
                // current input when only by-products exist. The quantity stays zero if the
                // current quantity, the base or the row amount is zero.
                if (calcFinQty.compareTo(BigDecimal.ZERO) != 0 && calcTempFinQty.compareTo(BigDecimal.ZERO) != 0
                    && calcFinAmt.compareTo(BigDecimal.ZERO) != 0) {
                    sideFinQty = allocValue.divide(calcFinAmt, 10, RoundingMode.HALF_UP).multiply(calcTempFinQty).setScale(subMatUnitPrecision,
                        BigDecimal.ROUND_HALF_UP);
                }

                if (isOnlySideFactned) {
                    // 投入金额
                    srow.set(sourceRowMeta.getFieldIndex("inAmt"), calcFinAmt.subtract(allocValue));
                    // 投入数量
                    srow.set(sourceRowMeta.getFieldIndex("inQty"), calcFinQty.subtract(sideFinQty));
                } else {
                    // 完工金额
                    srow.set(sourceRowMeta.getFieldIndex("finAmt"), calcFinAmt.subtract(allocValue));
                    // 完工数量
                    srow.set(sourceRowMeta.getFieldIndex("finQty"), calcFinQty.subtract(sideFinQty));
                }

                RowX newRow = this.getProductRow(srow, costobjectId, resultVo, true, false);
                newRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocValue);
                newRow.set(sourceRowMeta.getFieldIndex("finQty"), sideFinQty);

                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append("finAmt=").append(allocValue == null ? "0" : allocValue.toPlainString()).append("finQty=")
                        .append(sideFinQty == null ? "0" : sideFinQty.toPlainString()).append("\n");
                }
                sideRows.add(newRow);
                // maxSideRow and maxMainRow pair the by-product row with the largest share and its
                // source row; ties keep the earlier pair.
                if ((maxSideRow == null) || maxSideRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocValue) < 0) {
                    maxSideRow = newRow;
                    maxMainRow = srow;
                }
            }
            // The residue is added to that by-product row and taken from its source row, in inAmt
            // or finAmt to match the deduction. In the example above, the first pair ends with
            // 3.34 on the by-product row and a deduction of 3.34 on the source row.
            if (remainAmt.compareTo(BigDecimal.ZERO) != 0) {
                if (maxMainRow != null) {
                    String mainAmtField = isOnlySideFactned ? "inAmt" : "finAmt";
                    maxMainRow.set(sourceRowMeta.getFieldIndex(mainAmtField),
                        maxMainRow.getBigDecimal(sourceRowMeta.getFieldIndex(mainAmtField)).subtract(remainAmt));
                }
                if (maxSideRow != null) {
                    maxSideRow.set(sourceRowMeta.getFieldIndex("finAmt"),
                        maxSideRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).add(remainAmt));
                }
            }
        }

    }

    /**
     * Current quantity a row offers for by-product deduction: inQty when only by-products exist,
     * otherwise finQty, with null read as zero.
     */
    private BigDecimal getProductRowFinQty(RowX r, boolean isOnlySideFactned) {
        if (isOnlySideFactned) {
            return BigDecimalUtil.getOrZero(r.getBigDecimal(srcMeta.getFieldIndex("inQty")));
        } else {
            return BigDecimalUtil.getOrZero(r.getBigDecimal(srcMeta.getFieldIndex("finQty")));
        }
    }

    /**
     * Base quantity for the multi-row split; each part reads as zero when null.
     */
    private BigDecimal getProductRowTempFinQty(RowX r, boolean isOnlySideFactned) {
        if (isOnlySideFactned) {
            // 上期在产品
            BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(r.getBigDecimal(srcMeta.getFieldIndex("pdStartQty")));
            // 期初调整
            BigDecimal startadjamt = BigDecimalUtil.getOrZero(r.getBigDecimal(srcMeta.getFieldIndex("startadjqty")));
            // 本月投入
            BigDecimal amount = BigDecimalUtil.getOrZero(r.getBigDecimal(srcMeta.getFieldIndex("qty")));
            return pdStartAmt.add(startadjamt).add(amount);
        } else {
            return BigDecimalUtil.getOrZero(r.getBigDecimal(srcMeta.getFieldIndex("finTempQty")));
        }
    }

    /**
     * Amount the deduction is taken from, using the same column choice as getProductRowFinQty.
     */
    private BigDecimal getProductRowFinAmt(RowX r, boolean isOnlySideFactned) {
        if (isOnlySideFactned) {
            return BigDecimalUtil.getOrZero(r.getBigDecimal(srcMeta.getFieldIndex("inAmt")));
        } else {
            return BigDecimalUtil.getOrZero(r.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
        }
    }

    /**
     * Values one by-product per sub-element. For each cost center and its completed quantity, the
     * price entries found by material key and cost center, with organization "0", give price times
     * quantity rounded to the amount scale, summed per sub-element. For example, price 2.5 at
     * quantity 4 and quantity 2 in two centers gives 15.00. Also fills subElementTypeMap and
     * subElementMap.
     */
    private Map<Long, BigDecimal> getSideSubElementCostMap(AcaResultFinalResultVO resultVo) {
        // 计算副产品成本
        // 成本中心数据计算
        Map<Long, BigDecimal> sideSubElementCostMap = Maps.newHashMapWithExpectedSize(8);
        // 根据副产品数据生成实时数据
        for (Entry<Long, BigDecimal> csEntry : resultVo.getCostcenterFinQtyMap().entrySet()) {
            // The key joins material, version and auxiliary ids with '@'. The material id is
            // parsed back from the part before the first '@' for the error text.
            String matKey = String.format("%s@%s@%s", resultVo.getMatId(), resultVo.getMatVerId(), resultVo.getMatAuxId());
            String manuOrg = "0";// 组织，当前没有组织关系，按0处理
            Long costcenterId = csEntry.getKey();
            List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(proextraPriceMap, matKey, String.valueOf(costcenterId),
                manuOrg);
            // A cost center without prices records an error, and the map is returned as built so
            // far. Costs from cost centers already visited remain, and later cost centers are not
            // valued.
            if (sidePriceDyo == null) {
                // 注意key的规则
                Long materialId = Long.valueOf(matKey.substring(0, matKey.indexOf("@")));
                DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costcenterId, "bos_costcenter", "id,name");
                DynamicObject materialDyo = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "name");
                String errMsg = String.format(
                    ResManager.loadKDString(
                        "主联副分配扣减副产品失败，成本中心“%1$s”物料“%2$s”未获取到对应的物料定额成本价目表数据。",
                        "ActCalcJoinSideAllocFunction_3", "macc-aca-algox", new Object[0]),
                    costCenterDyo == null ? " " : costCenterDyo.getString("name"),
                    materialDyo == null ? " " : materialDyo.getString("name"));
                ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
                    Long.valueOf(costCenterDyo != null ? costCenterDyo.getLong("id") : 0L), errMsg);
                return sideSubElementCostMap;
            }

            // 副产品定额价目表中各子要素的价格
            for (ProextraPriceVo tmpEntry : sidePriceDyo) {
                // 定额价格
                BigDecimal sidePrice = BigDecimalUtil.getOrZero(tmpEntry.getPrice());
                // 子要素
                Long subElementId = tmpEntry.getSubelement();
                // 要素
                Long elementId = tmpEntry.getElement();
                // 子要素类型
                String subElementType = tmpEntry.getSubelementType();
                subElementTypeMap.put(subElementId, subElementType);
                subElementMap.put(subElementId, elementId);
                // Each entry is rounded on its own before being added to the sub-element's running
                // sum.
                BigDecimal cost = sidePrice.multiply(csEntry.getValue()).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                if (sideSubElementCostMap.containsKey(subElementId)) {
                    cost = cost.add(sideSubElementCostMap.get(subElementId));
                }
                sideSubElementCostMap.put(subElementId, cost);
            }
        }
        return sideSubElementCostMap;
    }

    /**
     * Builds a new row from a copy of baseRow. isSetProduct relabels it with the given cost
     * object, product type and material. isSetDetail zeroes the sub-material ids, clears the
     * outsource type and sets isMfg to 1. All quantity and amount columns are then zeroed, so
     * callers set only the figures the new row should carry.
     */
    private RowX getProductRow(RowX baseRow, Long costobjectId, AcaResultFinalResultVO resultVo, boolean isSetProduct,
        boolean isSetDetail) {
        RowX newRow = baseRow.copy();
        if (isSetProduct) {
            newRow.set(sourceRowMeta.getFieldIndex("costObjectId"), costobjectId);
            newRow.set(sourceRowMeta.getFieldIndex("productType"), resultVo.getProductType());
            newRow.set(sourceRowMeta.getFieldIndex("matId"), resultVo.getMatId());
            newRow.set(sourceRowMeta.getFieldIndex("matVerId"), resultVo.getMatVerId());
            newRow.set(sourceRowMeta.getFieldIndex("matAuxId"), resultVo.getMatAuxId());
        }
        if (isSetDetail) {
            newRow.set(sourceRowMeta.getFieldIndex("subMatId"), 0L);
            newRow.set(sourceRowMeta.getFieldIndex("subMatVerId"), 0L);
            newRow.set(sourceRowMeta.getFieldIndex("subMatAuxId"), 0L);
            newRow.set(sourceRowMeta.getFieldIndex("isMfg"), 1);
            newRow.set(sourceRowMeta.getFieldIndex("outsourcetype"), "");
        }
        newRow.set(sourceRowMeta.getFieldIndex("qty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("amount"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("inQty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("inAmt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("pdStartQty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("pdStartAmt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("pdSumQty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("pdSumAmt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("sumComQty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("sumComAmt"), BigDecimal.ZERO);

        newRow.set(sourceRowMeta.getFieldIndex("yearSumInputQty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("yearSumInputAmt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("yearSumFinishQty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("yearSumFinishAmt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("startadjqty"), BigDecimal.ZERO);

        newRow.set(sourceRowMeta.getFieldIndex("startadjamt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("endadjqty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("endadjamt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("calcAmt"), BigDecimal.ZERO);
        return newRow;

    }

}
