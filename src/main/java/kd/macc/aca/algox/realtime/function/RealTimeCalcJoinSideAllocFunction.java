/*
 * Splits the cost of one cost-object group of calculation rows among main, join and side products.
 * reduce first copies finQty into finTempQty. It then checks whether the cost object has several
 * final results and at least one finished product. If so, calcSideProductCost runs first and takes
 * fixed side-product cost out of the rows, subelement by subelement. calcMainJoinProductCost then
 * splits what is left by fixed amounts (fixedAmtCal) and by weight times finished quantity. Main
 * rows are changed in place and emitted before the new side and join rows. subElementTypeMap and
 * subElementMap are instance state filled while side costs are built; they are never cleared
 * between groups. Rounding remainders are pushed onto the row holding the largest share.
 */
package kd.macc.aca.algox.realtime.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeDebugInfoMsgHandler;
import kd.macc.aca.algox.realtime.RealTimeResultFinalResultVO;
import kd.macc.aca.algox.utils.BigDecimalUtil;

public class RealTimeCalcJoinSideAllocFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Schema of the incoming rows. It is used to find field indexes when reading and is also
     * returned as the result schema.
     */
    private RowMeta srcMeta;

    private RealTimeCostCalcArgs args;
    /**
     * Keyed by the main cost object id; each inner map is keyed by the id of a product cost
     * object. A group whose cost object is not a key here is dropped, and none of its rows are
     * collected.
     */
    private Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap;
    /**
     * Price lines looked up through getsidePriceDyo with a "mat@version@aux" key, a cost center id
     * and the organisation "0".
     */
    private Map<String, List<ProextraPriceVo>> proextraPriceMap;
    /**
     * Passed straight to the helper that works out per-product weights for a subelement.
     */
    private Map<String, String> allocTypeMap;
    /**
     * Shared by the weight lookup and the fixed-amount lookup in RealTimeCalcFunctionHelper.
     */
    private Map<String, BigDecimal[]> weightMap;

    /**
     * Subelement id to subelement type. It is filled from price lines in getSideSubElementCostMap
     * and read in calcSideSubElementCost to pick an outsource type.
     */
    private Map<Long, String> subElementTypeMap = Maps.newHashMapWithExpectedSize(8);
    /**
     * Subelement id to element id. It is filled from input rows and from price lines, and gives
     * the elementId for rows built when no input row has the subelement.
     */
    private Map<Long, Long> subElementMap = Maps.newHashMapWithExpectedSize(8);
    /**
     * May be null; debug text is sent only when it is set.
     */
    private RealTimeDebugInfoMsgHandler msgHander = null;

    /**
     * Stores the given maps and handler as they are; this class keeps no copies of them.
     */
    public RealTimeCalcJoinSideAllocFunction(RowMeta rowMeta, RealTimeCostCalcArgs args, Map<String, List<ProextraPriceVo>> proextraPriceMap, Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap, Map<String, String> allocTypeMap, Map<String, BigDecimal[]> weightMap, RealTimeDebugInfoMsgHandler msgHander) {
        this.srcMeta = rowMeta;
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.proextraPriceMap = proextraPriceMap;
        this.allocTypeMap = allocTypeMap;
        this.weightMap = weightMap;
        this.msgHander = msgHander;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output uses the input schema, so rows built by copying input rows can be collected
        // without remapping.
        return this.srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        // The iterable is gathered into a list because the rows are read several times and changed
        // before they are emitted.
        List<RowX> mainRows = Lists.newArrayList();
        // finTempQty keeps the original finished quantity (null counts as zero) before later steps
        // overwrite finQty. sideProductAlloc scales side quantities by it.
        for (RowX row : iter) {
            //初始化finTempQty
            row.set(srcMeta.getFieldIndex("finTempQty"), BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finQty"))));
            mainRows.add(row);
        }

        // An empty group emits nothing.
        if (mainRows.isEmpty()) {
            return;
        }

        //判断是否是联产品的主成本对象
        Long costObjectId = mainRows.get(0).getLong(srcMeta.getFieldIndex("costObjectId"));
        // The cost object id comes from the first row. If it has no final results, nothing is
        // collected for this group.
        if (!calcCostobjectFinalResultMap.containsKey(costObjectId)) {
            return;
        }
        // When debugging is on for this cost object, trace text is gathered in debugMsg and sent
        // to msgHander at the end.
        boolean isCostobjectDebug = RealTimeCalcFunctionHelper.isCostobjectDebug(args, costObjectId);
        StringBuilder debugMsg = null;
        if (isCostobjectDebug) {
            debugMsg = new StringBuilder();
            debugMsg.append(ResManager.loadKDString("主联分摊：\n", "RealTimeCalcJoinSideAllocFunction_0", "macc-aca-algox"));
        }

        Map<Long, RealTimeResultFinalResultVO> resultVoMaps = calcCostobjectFinalResultMap.get(costObjectId);
        // With a single product result, or when the helper finds no finished product, the rows
        // pass through unchanged.
        if (resultVoMaps.size() == 1 || !RealTimeCalcFunctionHelper.isContainsProductFactned(resultVoMaps)) {
            for (RowX row : mainRows) {
                collector.collect(row);
            }
            if (isCostobjectDebug && msgHander != null && debugMsg != null) {
                msgHander.dealInfoMsg(debugMsg.toString());
            }
            return;
        } else {
            // The order of the two calls matters. calcSideProductCost lowers the main rows'
            // finished (or input) amounts and may refill mainRows with extra offsetting rows.
            // calcMainJoinProductCost then divides what remains.
            try {
                List<RowX> sideRows = calcSideProductCost(mainRows, resultVoMaps, isCostobjectDebug, debugMsg);
                List<RowX> joinRows = calcMainJoinProductCost(mainRows, resultVoMaps);
                // Main rows go out first, followed by side rows and then join rows.
                for (RowX row : mainRows) {
                    collector.collect(row);
                }
                for (RowX row : sideRows) {
                    collector.collect(row);
                }
                for (RowX row : joinRows) {
                    collector.collect(row);
                }
            } catch (Exception ex) {
                // The exception text is added to the trace and the exception is rethrown. The
                // finally block sends the trace whether the split succeeds or fails.
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append("Exceptoin").append(ex.getMessage());
                }
                throw ex;
            } finally {
                if (isCostobjectDebug && msgHander != null && debugMsg != null) {
                    msgHander.dealInfoMsg(debugMsg.toString());
                }
            }
        }

    }

    /**
     * 计算联产品对应的定额
     * @param mainRows
     * @param resultVoMaps
     */
    private Map<RowX, Map<Long, BigDecimal>> calcJoinFixValue(List<RowX> mainRows, Map<Long, RealTimeResultFinalResultVO> resultVoMaps) {
        // Groups the rows by subelement. Only subelements with several rows get per-row fixed
        // amounts; a single-row subelement is left for fixedAmtCal to give the whole fixed amount.
        Map<Long, List<RowX>> subEleRowMaps = new HashMap<>(10);
        for (RowX mainRow : mainRows) {
            Long subElementId = mainRow.getLong(srcMeta.getFieldIndex("subElementId"));
            subEleRowMaps.computeIfAbsent(subElementId, t -> new ArrayList<>(10)).add(mainRow);
        }

        // Maps each row to a map of product cost object id to that row's share of the product's
        // fixed amount.
        Map<RowX, Map<Long, BigDecimal>> rowFixAmtMap = new HashMap<>(10);
        for (Map.Entry<Long, List<RowX>> subEleEntry : subEleRowMaps.entrySet()) {
            //没有定额公式依然执行分摊
            Map<Long, BigDecimal[]> groupCostobjFixedMap = RealTimeCalcFunctionHelper.getGroupCostObjectFixedAmt(resultVoMaps, weightMap, subEleEntry.getKey());

            // A subelement with no fixed amounts adds nothing. calcMainJoinProductCost calls the
            // same helper with the same arguments, so it also skips the fixed step for that
            // subelement.
            if (groupCostobjFixedMap == null || groupCostobjFixedMap.isEmpty()) {
                continue;
            }

            // Only products that are not type "B", have a non-zero finished quantity and have a
            // fixed amount for this subelement get shares.
            for (Map.Entry<Long, RealTimeResultFinalResultVO> entry : resultVoMaps.entrySet()) {
                BigDecimal qty = entry.getValue().getProFinQty();
                if (qty.compareTo(BigDecimal.ZERO) == 0 || "B".equals(entry.getValue().getProductType())) {
                    continue;
                }

                if (!groupCostobjFixedMap.containsKey(entry.getKey())) {
                    continue;
                }

                // Element [1] of the helper's array is the amount that is split across the rows.
                BigDecimal fixedAmt = groupCostobjFixedMap.get(entry.getKey())[1];
                // With a single row, the map gets no entry, and fixedAmtCal falls back to the
                // group amount.
                if (subEleEntry.getValue().size() > 1) {
                    //多条按金额比例分配定额
                    BigDecimal totalAmt = BigDecimal.ZERO;
                    for (RowX row : subEleEntry.getValue()) {
                        totalAmt = totalAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt"))));
                    }

                    // Each row's ratio is its finAmt over the subelement's total finAmt, at 10
                    // decimals. If the total is zero, every row gets 1/n. For example, finAmt 30
                    // and 70 with a fixed amount of 50 gives 15 and 35.
                    Map<RowX, BigDecimal> rowRadioMap = Maps.newHashMapWithExpectedSize(10);
                    for (RowX row : subEleEntry.getValue()) {
                        if (totalAmt != null && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                            BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
                            rowRadioMap.put(row, finAmt.divide(totalAmt, 10, RoundingMode.HALF_UP));
                        } else {
                            rowRadioMap.put(row, BigDecimal.ONE.divide(new BigDecimal(subEleEntry.getValue().size()), 10, RoundingMode.HALF_UP));
                        }
                    }

                    // diff starts at the fixed amount and loses each rounded share, while maxRow
                    // follows the row with the largest share. For example, three equal rows with a
                    // fixed amount of 100 and amount scale 2 get 33.33 each. The 0.01 left over
                    // goes to the first row, because ties keep the earlier row.
                    BigDecimal diff = fixedAmt;
                    RowX maxRow = null;
                    for (RowX row : subEleEntry.getValue()) {
                        BigDecimal radio = rowRadioMap.get(row);
                        if (radio == null) {
                            radio = BigDecimal.ZERO;
                        }
                        BigDecimal allocAmt = fixedAmt.multiply(radio).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                        diff = diff.subtract(allocAmt);

                        rowFixAmtMap.computeIfAbsent(row, t -> new HashMap<>())
                                .put(entry.getKey(), allocAmt);

                        if (maxRow == null) {
                            maxRow = row;
                        } else {
                            Map<Long, BigDecimal> cbFixAmtMap = rowFixAmtMap.get(maxRow);
                            if (cbFixAmtMap != null && cbFixAmtMap.containsKey(entry.getKey())
                                    && allocAmt.compareTo(cbFixAmtMap.get(entry.getKey())) > 0) {
                                maxRow = row;
                            }
                        }
                    }

                    // Adds the rounding remainder to the largest share so that the shares sum
                    // exactly to the fixed amount.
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
     * 获取定额分摊，没有定额公式的按权重分配
     *
     * @param mainRows
     * @param resultVoMaps
     */
    private List<RowX> calcMainJoinProductCost(List<RowX> mainRows, Map<Long, RealTimeResultFinalResultVO> resultVoMaps) {
        // If the helper finds no type "A" result, no join rows are made and the main rows keep
        // their current amounts.
        List<RowX> joinRows = Lists.newArrayList();
        if (!RealTimeCalcFunctionHelper.isContainsProductFacted(resultVoMaps, "A")) {
            return joinRows;
        }

        // Per-row fixed shares are worked out once for all rows, before the per-row loop reads
        // them through fixedAmtCal.
        Map<RowX, Map<Long, BigDecimal>> rowFixAmtMap = calcJoinFixValue(mainRows, resultVoMaps);

        for (RowX mainRow : mainRows) {

            Long subElementId = mainRow.getLong(srcMeta.getFieldIndex("subElementId"));
            String mftOrderNo = mainRow.getString(srcMeta.getFieldIndex("mftOrderNo"));
            Long mainCostObjectId = mainRow.getLong(srcMeta.getFieldIndex("costObjectId"));
            // Decimal places for the split quantities; a missing precision rounds to whole units.
            Integer subMatUnitPrecision = mainRow.getInteger(srcMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }

            //取组内的权重,并按照投料成本对象进行分摊
            Map<Long, BigDecimal> groupCostobjWeightMap = RealTimeCalcFunctionHelper.getGroupCostObjectWeight(resultVoMaps, allocTypeMap, weightMap, subElementId);
            //定额成本对象，param1为材料定额，param2为材料费用
            Map<Long, BigDecimal[]> groupCostobjFixedMap = RealTimeCalcFunctionHelper.getGroupCostObjectFixedAmt(resultVoMaps, weightMap, subElementId);

            //获取定额分摊
            if (groupCostobjFixedMap != null && !groupCostobjFixedMap.isEmpty()) {
                //计算剩余比例
                boolean isContainElseFact = fixedAmtCal(resultVoMaps, mainRow, groupCostobjFixedMap, joinRows, subMatUnitPrecision,rowFixAmtMap);
                // When every product with a quantity has a fixed amount, fixedAmtCal has already
                // settled this row, so there is no weighted split.
                if (!isContainElseFact) {
                    continue;
                }
            }

            // The first pass sums quantity × weight over products that are not type "B", have a
            // weight and a non-zero quantity, and have no fixed amount. It also records which
            // product kinds are present.
            BigDecimal totalMuilt = BigDecimal.ZERO;
            //当总的权重*完工数量都为0时，设置maxMuilt为最大分摊的行权重
            BigDecimal maxMuilt = null;
            //联产品是否都为0
            boolean isAllFinQtyZero = true;
            //完工产品是否有联产品
            boolean isContainJoinFact = false;
            //主产品产品是否是完工产值、或是否存在产量
            boolean isContainMainFact = false;
            for (Map.Entry<Long, RealTimeResultFinalResultVO> entry : resultVoMaps.entrySet()) {
                if (!"B".equals(entry.getValue().getProductType()) && groupCostobjWeightMap.containsKey(entry.getKey())) {
                    BigDecimal qty = entry.getValue().getProFinQty();
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    if ("A".equals(entry.getValue().getProductType())) {
                        isContainJoinFact = true;
                    } else if ("C".equals(entry.getValue().getProductType())) {
                        isContainMainFact = true;
                    }

                    //计算总的权重和完工数量
                    //剔除有定额的成本对象
                    if (groupCostobjFixedMap != null && groupCostobjFixedMap.containsKey(entry.getKey())) {
                        continue;
                    }

                    // Cleared as soon as any product without a fixed amount adds a term. This lets
                    // the zero-total error below tell "nothing to split" apart from "weights
                    // cancel".
                    isAllFinQtyZero = false;
                    BigDecimal weight = groupCostobjWeightMap.get(entry.getKey());
                    BigDecimal multi = qty.multiply(weight);
                    totalMuilt = totalMuilt.add(multi);

                    // Keeps the largest absolute term to fall back on as the divisor.
                    if (maxMuilt == null || maxMuilt.compareTo(multi.abs()) < 0) {
                        maxMuilt = multi.abs();
                    }
                }
            }

            // If the terms cancel, for example +5 and −5, the largest absolute term (5) becomes
            // the divisor. The ratios are then 1 and −1, and the amount left over is settled by
            // the remainder step below.
            if (totalMuilt.compareTo(BigDecimal.ZERO) == 0 && maxMuilt != null) {
                totalMuilt = maxMuilt;
            }

            // This is reached only when there are terms to split but every term is zero, for
            // example when the weights are zero. An error is logged, and the method returns the
            // join rows built so far without handling the remaining main rows.
            if (totalMuilt.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero) {
                DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject", "costcenter,name");
                DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement", "name");
                String errStr = String.format(ResManager.loadKDString("主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，工单编号【%1$s】，成本对象【%2$s】，子要素【%3$s】。", "RealTimeCalcJoinSideAllocFunction_1", "macc-aca-algox"),
                        mftOrderNo, costObjectDyo != null ? costObjectDyo.getString("name") : "", subElementDyo != null ? subElementDyo.getString("name") : "");
                RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0L, errStr);
                return joinRows;
            }

            // Reads finQty and finAmt after fixedAmtCal may have reduced them, so only the part
            // not covered by fixed amounts is split by weight.
            BigDecimal mainJoinFinQty = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(srcMeta.getFieldIndex("finQty")));
            BigDecimal mainJoinFinAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
            BigDecimal diffFinQty = mainJoinFinQty;
            BigDecimal diffFinAmt = mainJoinFinAmt;
            //此处取最大的行进行差额赋值
            RowX allocMaxRow = null;
            for (Map.Entry<Long, RealTimeResultFinalResultVO> entry : resultVoMaps.entrySet()) {
                //只计算主产品与联产品
                if ("B".equals(entry.getValue().getProductType())) {
                    continue;
                }
                //主联产品没有权重则不参与分摊
                if (!groupCostobjWeightMap.containsKey(entry.getKey())) {
                    continue;
                }

                // Products with no cost-center quantity map get no share; their part stays in the
                // remainder.
                if (CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
                    continue;
                }

                //有定额的无需进行处理
                if (groupCostobjFixedMap != null && groupCostobjFixedMap.containsKey(entry.getKey())) {
                    continue;
                }

                BigDecimal qty = entry.getValue().getProFinQty();
                BigDecimal weight = groupCostobjWeightMap.get(entry.getKey());
                BigDecimal multi = qty.multiply(weight);

                // The ratio stays zero when the divisor is zero, which leaves the whole amount in
                // the remainder.
                BigDecimal radio = BigDecimal.ZERO;
                if (totalMuilt.compareTo(BigDecimal.ZERO) != 0) {
                    radio = multi.divide(totalMuilt, 10, RoundingMode.HALF_UP);
                }

                //数量分摊的比例之和没有为1的,此时要考虑倒挤
                BigDecimal allocAmt = radio.multiply(mainJoinFinAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                BigDecimal allocQty = radio.multiply(mainJoinFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);

                diffFinQty = diffFinQty.subtract(allocQty);
                diffFinAmt = diffFinAmt.subtract(allocAmt);

                // A type "C" product takes its share on the main row itself by overwriting finAmt
                // and finQty, instead of creating a new row.
                if ("C".equals(entry.getValue().getProductType())) {
                    mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
                    mainRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
                    if (allocMaxRow == null) {
                        allocMaxRow = mainRow;
                    } else if (allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) < 0) {
                        allocMaxRow = mainRow;
                    }
                    continue;
                }

                // A join product gets a copy of the main row with the product identity set and
                // every amount zeroed, then receives its share.
                RowX joinRow = getProductRow(mainRow, entry.getKey(), entry.getValue(), true, false);
                joinRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
                joinRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
                if (allocMaxRow == null) {
                    allocMaxRow = joinRow;
                } else if (allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) < 0) {
                    allocMaxRow = joinRow;
                }
                joinRows.add(joinRow);
            }

            // Adds the quantity and amount remainders to the row with the largest amount share.
            // For example, 100 split three ways at scale 2 gives 33.33 each, and the 0.01 left
            // goes to the first of them.
            if (diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                allocMaxRow.set(sourceRowMeta.getFieldIndex("finQty"), allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")).add(diffFinQty));
            }

            if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                allocMaxRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).add(diffFinAmt));
            }

            //数量与金额清0
            if (!isContainMainFact && isContainJoinFact) {
                // With join products but no finished main product, everything has moved to the
                // join rows, so the main row keeps nothing.
                mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
                mainRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
            }
        }

        return joinRows;
    }

    /**
     * 定额分摊
     *
     * @param resultVoMaps
     * @param mainRow
     * @param groupCostobjFixedMap
     * @param joinRows
     * @param subMatUnitPrecision
     * @param rowFixAmtMap
     * @return 是否存在没有定额的主联产品
     */
    private boolean fixedAmtCal(Map<Long, RealTimeResultFinalResultVO> resultVoMaps, RowX mainRow, Map<Long, BigDecimal[]> groupCostobjFixedMap,
                                List<RowX> joinRows, Integer subMatUnitPrecision, Map<RowX, Map<Long, BigDecimal>> rowFixAmtMap) {
        // Uses the main row's current finished amounts as the base. Whatever each fixed amount
        // does not take stays on the main row.
        BigDecimal mainJoinFinQty = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(srcMeta.getFieldIndex("finQty")));
        BigDecimal mainJoinFinAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
        BigDecimal fixedAmtFinQty = mainJoinFinQty;
        BigDecimal fixedAmtFinAmt = mainJoinFinAmt;
        //按照投料成本对象匹配联产品成本对象
        boolean isContainElseFact = false;
        for (Map.Entry<Long, RealTimeResultFinalResultVO> entry : resultVoMaps.entrySet()) {
            BigDecimal qty = entry.getValue().getProFinQty();
            if (qty.compareTo(BigDecimal.ZERO) == 0 || "B".equals(entry.getValue().getProductType())) {
                continue;
            }

            // A product with a quantity but no fixed amount marks the row for the weighted split
            // that follows.
            if (!groupCostobjFixedMap.containsKey(entry.getKey())) {
                isContainElseFact = true;
                continue;
            }

            BigDecimal fixedAmt = groupCostobjFixedMap.get(entry.getKey())[1];
            // When calcJoinFixValue has split the fixed amount across several rows, this row's own
            // share replaces the group amount.
            Map<Long, BigDecimal> cbFixAmtMap = rowFixAmtMap.get(mainRow);
            if (cbFixAmtMap != null && cbFixAmtMap.containsKey(entry.getKey())) {
                fixedAmt = cbFixAmtMap.get(entry.getKey());
            }
            BigDecimal fixedFinQty = BigDecimal.ZERO;

            // The quantity is in proportion to the amount: fixed amount ÷ finAmt × finQty. For
            // example, finAmt 200, finQty 10 and a fixed amount of 50 give 0.25 × 10 = 2.5,
            // rounded to the precision. If any of the three is zero, the quantity is zero.
            if (fixedAmt.compareTo(BigDecimal.ZERO) != 0 &&
                    mainJoinFinAmt.compareTo(BigDecimal.ZERO) != 0 &&
                    mainJoinFinQty.compareTo(BigDecimal.ZERO) != 0) {
                fixedFinQty = fixedAmt.divide(mainJoinFinAmt, 10, RoundingMode.HALF_UP).multiply(mainJoinFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            }

            RowX joinRow = getProductRow(mainRow, entry.getKey(), entry.getValue(), true, false);
            joinRow.set(sourceRowMeta.getFieldIndex("finAmt"), fixedAmt);
            joinRow.set(sourceRowMeta.getFieldIndex("finQty"), fixedFinQty);

            joinRows.add(joinRow);

            //计算所有的定额分摊的差额
            fixedAmtFinQty = fixedAmtFinQty.subtract(fixedFinQty);
            fixedAmtFinAmt = fixedAmtFinAmt.subtract(fixedAmt);
        }

        // When every product has a fixed amount, what is left is added back to inQty and inAmt and
        // the finished values are cleared, so nothing remains to split.
        if (!isContainElseFact) {
            //所有的定额均有对应的
            mainRow.set(sourceRowMeta.getFieldIndex("inQty"), mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("inQty")).add(fixedAmtFinQty));
            mainRow.set(sourceRowMeta.getFieldIndex("inAmt"), mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")).add(fixedAmtFinAmt));
            mainRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
            mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
        } else {
            //存在没有定额公式的
            mainRow.set(sourceRowMeta.getFieldIndex("finQty"), fixedAmtFinQty);
            mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), fixedAmtFinAmt);
        }
        return isContainElseFact;
    }

    /**
     * Returns no rows when the helper finds no type "B" result. Otherwise it deducts each side
     * product's priced cost from the matching rows and checks the total against the original cost.
     */
    private List<RowX> calcSideProductCost(List<RowX> mainRows, Map<Long, RealTimeResultFinalResultVO> resultVoMaps, boolean isCostobjectDebug, StringBuilder debugMsg) {
        List<RowX> colRows = Lists.newArrayList();
        boolean isOutSource = false;
        //检查当前成本对象是否存在副产品
        if (!RealTimeCalcFunctionHelper.isContainsProductFacted(resultVoMaps, "B")) {
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("NotContainsSideProductFacted").append("\n");
            }
            return colRows;
        }
        //判定只有副产品完工
        boolean isOnlySideFactned = RealTimeCalcFunctionHelper.isOnlySideFactned(resultVoMaps);
        if (isCostobjectDebug && debugMsg != null) {
            debugMsg.append("OnlySideFactned").append(isOnlySideFactned).append("\n");
        }

        //副产品定额成本合计
        BigDecimal sideTotalAmt = BigDecimal.ZERO;
        //当前的联产品总投入成本
        BigDecimal curInAmt = BigDecimal.ZERO;
        //当前的联产品总成本
        BigDecimal curFinAmt = BigDecimal.ZERO;
        Long mainCostObjectId = mainRows.get(0).getLong(srcMeta.getFieldIndex("costObjectId"));

        // Groups rows by subelement and then by outsource type. The lists hold the same row
        // objects as mainRows, so changes made through them show up in the output.
        Map<Long, Map<String, List<RowX>>> elementCalcRowsMap = Maps.newHashMapWithExpectedSize(16);
        //取第一行用作基础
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
            Map<String, List<RowX>> outSourceTypeRowMap = elementCalcRowsMap.computeIfAbsent(subElementId, t -> Maps.newHashMapWithExpectedSize(2));
            outSourceTypeRowMap.computeIfAbsent(outsourcetype, t -> Lists.newArrayList()).add(row);

            //获取当前成本对象的联产品产值
            curInAmt = curInAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("calcAmt"))));
            curFinAmt = curFinAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt"))));
        }

        for (Map.Entry<Long, RealTimeResultFinalResultVO> entry : resultVoMaps.entrySet()) {
            RealTimeResultFinalResultVO resultVo = entry.getValue();
            //是否委外，取已遍历结果中最后一个非空的委外标识
            if (resultVo.getOutsource() != null) {
                isOutSource = resultVo.getOutsource();
            }

            //1.仅对副产品进行处理
            if (!"B".equals(resultVo.getProductType()) || resultVo.getCostcenterFinQtyMap() == null) {
                continue;
            }

            Map<Long, BigDecimal> sideSubElementCostMap = getSideSubElementCostMap(resultVo);
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("sideElementMap:\n");
                for (Map.Entry<Long, BigDecimal> sideCostMapEntry : sideSubElementCostMap.entrySet()) {
                    debugMsg.append(sideCostMapEntry.getKey()).append("->").append(sideCostMapEntry.getValue() == null ? "0" : sideCostMapEntry.getValue().toPlainString());
                }
            }
            for (Map.Entry<Long, BigDecimal> elementEntry : sideSubElementCostMap.entrySet()) {
                // Each subelement cost is rounded to the amount scale in place and added to
                // sideTotalAmt for the final check.
                elementEntry.setValue(elementEntry.getValue().setScale(args.getAmtScale(), RoundingMode.HALF_UP));
                sideTotalAmt = sideTotalAmt.add(elementEntry.getValue());
            }

            //以子要素为分类，看是否存在与子要素一致的成本对象
            //2.按照子要素生成副产品数据
            colRows.addAll(calcSideSubElementCost(sideSubElementCostMap, elementCalcRowsMap, entry.getKey(), resultVo, baseRow, isOutSource, isOnlySideFactned, isCostobjectDebug, debugMsg));

            //3.同一子要素多行，或者同一子要素的外协料与自制料进行分摊；同一子要素只有一行则进行扣减；同一子要素的外协与自制料只有一行则进行计算
            //mainRows重新合并elementCalcRowsMap中的数据
            mainRows.clear();
            // mainRows has just been cleared and is refilled from elementCalcRowsMap, so it now
            // includes the offsetting rows added by calcSideSubElementCost. reduce holds the same
            // list, so those rows are emitted and also split by calcMainJoinProductCost. The new
            // order follows hash map iteration.
            for (Map.Entry<Long, Map<String, List<RowX>>> entryMap : elementCalcRowsMap.entrySet()) {
                for (Map.Entry<String, List<RowX>> detailMap : entryMap.getValue().entrySet()) {
                    mainRows.addAll(detailMap.getValue());
                }
            }
        }

        //仅副产品完工
        if (isOnlySideFactned) {
            // When only side products finished, the side cost is checked against the input cost.
            // An error is logged but the calculation goes on.
            if (sideTotalAmt.compareTo(curInAmt) >= 0) {
                DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject", "costcenter,name");
                String errStr = String.format(ResManager.loadKDString("主联副分配扣减副产品失败，副产品的定额成本之和>=产品投入成本，主产品成本对象“%1$s” ,差额为“%2$s”。",
                        "RealTimeCalcJoinSideAllocFunction_2", "macc-aca-algox"), costObjectDyo != null ? costObjectDyo.getString("name") : "", BigDecimalUtil.toString(sideTotalAmt.subtract(curInAmt)));
                RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0L, errStr);
            }
        } else {
            // Otherwise the side cost is checked against the finished cost as it stood before the
            // deductions.
            if (sideTotalAmt.compareTo(curFinAmt) >= 0) {
                DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingle(mainCostObjectId, "cad_costobject", "name,costcenter");
                String errStr = String.format(ResManager.loadKDString("主联副分配扣减副产品失败，副产品的定额成本之和>=完工产品成本，主产品成本对象“%1$s”，差额为“%2$s”。",
                        "RealTimeCalcJoinSideAllocFunction_3", "macc-aca-algox"), costObjectDyo != null ? costObjectDyo.getString("name") : "", BigDecimalUtil.toString(sideTotalAmt.subtract(curFinAmt)));
                RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0L, errStr);
            }
        }

        return colRows;
    }

    private List<RowX> calcSideSubElementCost(Map<Long, BigDecimal> sideSubElementCostMap, Map<Long, Map<String, List<RowX>>> elementCalcRowsMap,
                                              Long costobjectId, RealTimeResultFinalResultVO resultVo, RowX baseRow, boolean isOutSource, boolean isOnlySideFactned,
                                              boolean isCostobjectDebug, StringBuilder debugMsg) {
        // Handles each subelement of the side cost either by adding an offsetting pair of rows or
        // by deducting from existing rows.
        List<RowX> sideRows = Lists.newArrayList();
        for (Map.Entry<Long, BigDecimal> entry : sideSubElementCostMap.entrySet()) {
            Long subelementId = entry.getKey();
            Long elementId = subElementMap.get(subelementId);

            // When no input row carries the subelement, a row with the negated cost and a side row
            // with the cost are added. The pair nets to zero.
            if (!elementCalcRowsMap.containsKey(subelementId)) {
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append("Not has elementCalcRows:").append(subelementId).append("\n");
                }

                String subElementType = subElementTypeMap.get(subelementId);
                //仅新增
                String outSourceType = "";
                // When outsourcing, subelement types "001" and "002" get outsource type "D" and
                // every other type gets "A". Without outsourcing the type stays empty.
                if (isOutSource) {
                    //委外时
                    if ("001".equals(subElementType) || "002".equals(subElementType)) {
                        //料费、动力费
                        outSourceType = "D";
                    } else {
                        //其余费用进行倒挤
                        outSourceType = "A";
                    }
                }

                // Product fields are not set (isSetProduct is false), so the offsetting row stays
                // on the template row's product. Sub-material detail is reset.
                RowX mainRow = getProductRow(baseRow, costobjectId, resultVo, false, true);
                mainRow.set(sourceRowMeta.getFieldIndex("outsourcetype"), outSourceType);
                // The negated cost goes to inAmt when only side products finished and to finAmt
                // otherwise, matching where sideProductAlloc deducts.
                if (isOnlySideFactned) {
                    mainRow.set(sourceRowMeta.getFieldIndex("inAmt"), entry.getValue().negate());
                } else {
                    mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), entry.getValue().negate());
                }

                mainRow.set(sourceRowMeta.getFieldIndex("elementId"), elementId);
                mainRow.set(sourceRowMeta.getFieldIndex("subElementId"), subelementId);

                List<RowX> newMainRows = Lists.newArrayList();
                newMainRows.add(mainRow);

                // The new row is registered so that later side products with this subelement
                // deduct from it and the rebuilt mainRows emits it.
                Map<String, List<RowX>> outsourceTypeMap = Maps.newHashMapWithExpectedSize(4);
                outsourceTypeMap.put(outSourceType, newMainRows);
                elementCalcRowsMap.put(subelementId, outsourceTypeMap);

                //新增一行副产品数据
                RowX newRow = getProductRow(baseRow, costobjectId, resultVo, true, true);
                newRow.set(sourceRowMeta.getFieldIndex("finAmt"), entry.getValue());
                newRow.set(sourceRowMeta.getFieldIndex("elementId"), elementId);
                newRow.set(sourceRowMeta.getFieldIndex("subElementId"), subelementId);
                sideRows.add(newRow);
                continue;
            }

            //分摊
            Map<String, List<RowX>> outSourceTypeRowMap = elementCalcRowsMap.get(subelementId);
            List<RowX> splitRows = Lists.newArrayList();
            // When outsourcing, rows of type "A" are used if present, otherwise the first group in
            // map order. Without outsourcing, every group for the subelement shares the deduction.
            if (isOutSource) {
                //委外时，优先处理外协方式为外协的，否则取第一组
                if (outSourceTypeRowMap.containsKey("A")) {
                    splitRows = outSourceTypeRowMap.get("A");
                } else {
                    for (Map.Entry<String, List<RowX>> outsourceEntry : outSourceTypeRowMap.entrySet()) {
                        splitRows = outsourceEntry.getValue();
                        break;
                    }
                }
            } else {
                for (Map.Entry<String, List<RowX>> outsourceEntry : outSourceTypeRowMap.entrySet()) {
                    splitRows.addAll(outsourceEntry.getValue());
                }
            }

            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("Has elementCalcRows:").append(subelementId).append("\n");
            }

            // Adds side rows to sideRows and changes the split rows in place.
            sideProductAlloc(splitRows, sideRows, isOnlySideFactned, entry.getValue(), costobjectId, resultVo, isCostobjectDebug, debugMsg);
        }

        return sideRows;
    }

    /**
     * 副产品针对同子要素分摊
     *
     * @param splitRows
     * @param isOnlySideFactned
     * @param fixAmt
     */
    private void sideProductAlloc(List<RowX> splitRows, List<RowX> sideRows, boolean isOnlySideFactned, BigDecimal fixAmt,
                                  Long costobjectId, RealTimeResultFinalResultVO resultVo, boolean isCostobjectDebug, StringBuilder debugMsg) {
        // With one row, the whole fixed amount comes off that row. With several rows, it is split
        // by amount share.
        if (splitRows.size() == 1) {
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("Only one Row").append("\n");
            }

            //只有一行，扣减即可
            RowX mainRow = splitRows.get(0);
            //相应的数量也需要扣减
            Integer subMatUnitPrecision = mainRow.getInteger(srcMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }

            //主产品转副产品的产值
            BigDecimal calcFinAmt = getProductRowFinAmt(mainRow, isOnlySideFactned);
            BigDecimal calcFinQty = getProductRowFinQty(mainRow, isOnlySideFactned);

            BigDecimal sideFinQty = BigDecimal.ZERO;
            // The side quantity is fixAmt ÷ calcFinAmt × calcFinQty. For example, 400 and 20 with
            // a fixed amount of 100 gives a side quantity of 5, leaving 300 and 15 on the main
            // row.
            if (calcFinQty.compareTo(BigDecimal.ZERO) != 0 && calcFinAmt.compareTo(BigDecimal.ZERO) != 0) {
                sideFinQty = fixAmt.divide(calcFinAmt, 10, RoundingMode.HALF_UP).multiply(calcFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            }

            if (isOnlySideFactned) {
                mainRow.set(sourceRowMeta.getFieldIndex("inAmt"), calcFinAmt.subtract(fixAmt));
                mainRow.set(sourceRowMeta.getFieldIndex("inQty"), calcFinQty.subtract(sideFinQty));
            } else {
                mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), calcFinAmt.subtract(fixAmt));
                mainRow.set(sourceRowMeta.getFieldIndex("finQty"), calcFinQty.subtract(sideFinQty));
            }

            //新增一行副产品数据
            RowX newRow = getProductRow(mainRow, costobjectId, resultVo, true, false);
            newRow.set(sourceRowMeta.getFieldIndex("finAmt"), fixAmt);
            newRow.set(sourceRowMeta.getFieldIndex("finQty"), sideFinQty);
            sideRows.add(newRow);
        } else {
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append(splitRows.size()).append(" Rows").append("\n");
            }
            //多条需要按照比例分摊
            BigDecimal totalFinAmt = BigDecimal.ZERO;
            BigDecimal maxAbsFinAmt = BigDecimal.ZERO;

            for (RowX srow : splitRows) {
                BigDecimal calcFinAmt = getProductRowFinAmt(srow, isOnlySideFactned);
                totalFinAmt = totalFinAmt.add(calcFinAmt);

                if (calcFinAmt.abs().compareTo(maxAbsFinAmt) > 0) {
                    maxAbsFinAmt = calcFinAmt.abs();
                }
            }

            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("totalFinAmt=").append(totalFinAmt.toPlainString())
                        .append("maxAbsFinAmt=").append(maxAbsFinAmt.toPlainString())
                        .append("fixAmt=").append(fixAmt.toPlainString()).append("\n");
            }

            // For example, row amounts 50 and −50 give ratios 1 and −1 against the divisor 50.
            if (totalFinAmt.compareTo(BigDecimal.ZERO) == 0) {
                totalFinAmt = maxAbsFinAmt;
            }

            BigDecimal remainAmt = fixAmt;
            RowX maxMainRow = null;
            RowX maxSideRow = null;
            for (RowX srow : splitRows) {
                //计算比例
                BigDecimal calcFinAmt = getProductRowFinAmt(srow, isOnlySideFactned);
                BigDecimal radio = BigDecimal.ZERO;
                if (totalFinAmt.compareTo(BigDecimal.ZERO) != 0) {
                    radio = calcFinAmt.divide(totalFinAmt, 10, RoundingMode.HALF_UP);
                } else {
                    // Reached only when every row amount is zero; the fixed amount is then split
                    // equally.
                    radio = BigDecimal.ONE.divide(new BigDecimal(splitRows.size()), 10, RoundingMode.HALF_UP);
                }

                BigDecimal allocValue = radio.multiply(fixAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                remainAmt = remainAmt.subtract(allocValue);

                Integer subMatUnitPrecision = srow.getInteger(srcMeta.getFieldIndex("subMatUnitPrecision"));
                if (subMatUnitPrecision == null) {
                    subMatUnitPrecision = 0;
                }
                BigDecimal calcFinQty = getProductRowFinQty(srow, isOnlySideFactned);
                // The side quantity is scaled by finTempQty, the finished quantity before any
                // change. The current finQty, finTempQty and the amount must all be non-zero.
                BigDecimal calcTempFinQty = getProductRowTempFinQty(srow, isOnlySideFactned);

                BigDecimal sideFinQty = BigDecimal.ZERO;
                if (calcFinQty.compareTo(BigDecimal.ZERO) != 0
                        && calcTempFinQty.compareTo(BigDecimal.ZERO) != 0
                        && calcFinAmt.compareTo(BigDecimal.ZERO) != 0) {
                    // For example, an allocation of 25 on a row with amount 100 and original
                    // quantity 8 gives a side quantity of 2.
                    sideFinQty = allocValue.divide(calcFinAmt, 10, RoundingMode.HALF_UP).multiply(calcTempFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                }

                if (isOnlySideFactned) {
                    srow.set(sourceRowMeta.getFieldIndex("inAmt"), calcFinAmt.subtract(allocValue));
                    srow.set(sourceRowMeta.getFieldIndex("inQty"), calcFinQty.subtract(sideFinQty));
                } else {
                    srow.set(sourceRowMeta.getFieldIndex("finAmt"), calcFinAmt.subtract(allocValue));
                    srow.set(sourceRowMeta.getFieldIndex("finQty"), calcFinQty.subtract(sideFinQty));
                }

                //新增副产品数据
                RowX newRow = getProductRow(srow, costobjectId, resultVo, true, false);
                newRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocValue);
                newRow.set(sourceRowMeta.getFieldIndex("finQty"), sideFinQty);

                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append("finAmt=").append(allocValue == null ? "0" : allocValue.toPlainString())
                            .append("finQty=").append(sideFinQty == null ? "0" : sideFinQty.toPlainString()).append("\n");
                }

                sideRows.add(newRow);
                // Tracks the largest side share together with its source row, so both can take the
                // rounding remainder.
                if (maxSideRow == null) {
                    maxMainRow = srow;
                    maxSideRow = newRow;
                } else if (maxSideRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocValue) < 0) {
                    maxMainRow = srow;
                    maxSideRow = newRow;
                }
            }

            // For example, a fixed amount of 10 over three equal rows gives 3.33 each and 0.01
            // left over. The 0.01 is added to the largest side row and taken from its source row,
            // so the row pair still balances.
            if (remainAmt.compareTo(BigDecimal.ZERO) != 0) {
                //差额调整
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
     * When only side products finished, the start-of-period quantity plus the period quantity;
     * otherwise finQty. A null counts as zero.
     */
    private BigDecimal getProductRowFinQty(RowX row, boolean isOnlySideFactned) {
        if (isOnlySideFactned) {
            BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartQty")));
            BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
            return pdStartAmt.add(amount);
        }
        return BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finQty")));
    }

    /**
     * Like getProductRowFinQty, but the finished case reads finTempQty, the quantity saved in
     * reduce.
     */
    private BigDecimal getProductRowTempFinQty(RowX row, boolean isOnlySideFactned) {
        if (isOnlySideFactned) {
            BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartQty")));
            BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
            return pdStartAmt.add(amount);
        }
        return BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finTempQty")));
    }

    /**
     * When only side products finished, calcAmt; otherwise finAmt. A null counts as zero.
     */
    private BigDecimal getProductRowFinAmt(RowX row, boolean isOnlySideFactned) {
        if (isOnlySideFactned) {
            return BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("calcAmt")));
        }
        return BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
    }

    /**
     * For each cost center's finished quantity, multiplies each price line by that quantity and
     * sums the results by subelement. For example, a price of 2.5 and a quantity of 4 give 10.00.
     */
    private Map<Long, BigDecimal> getSideSubElementCostMap(RealTimeResultFinalResultVO resultVo) {
        Map<Long, BigDecimal> sideSubElementCostMap = Maps.newHashMapWithExpectedSize(8);

        for (Map.Entry<Long, BigDecimal> csEntry : resultVo.getCostcenterFinQtyMap().entrySet()) {
            // All products use one price list, so the organisation is fixed at "0" and the lookup
            // key is material@version@aux.
            String matKey = String.format("%s@%s@%s", resultVo.getMatId(), resultVo.getMatVerId(), resultVo.getMatAuxId());
            //主联副产品材料使用统一定额
            String manuOrg = "0";
            Long costcenterId = csEntry.getKey();
            //取副产品材料对应的定额成本对象
            List<ProextraPriceVo> sidePriceDyo = RealTimeCalcFunctionHelper.getsidePriceDyo(proextraPriceMap, matKey, String.valueOf(costcenterId), manuOrg);
            // When a cost center has no price lines, an error is logged and the costs built so far
            // are returned, so later cost centers add nothing.
            if (sidePriceDyo == null) {
                // The material id is the part of the key before the first "@".
                Long materialId = Long.valueOf(matKey.substring(0, matKey.indexOf("@")));
                DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costcenterId, "bos_costcenter", "id,name");
                DynamicObject materialDyo = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "name");

                String errMsg = String.format(ResManager.loadKDString("主联副分配扣减副产品失败，成本中心“%1$s”物料“%2$s”未获取到对应的物料定额成本价目表数据。", "RealTimeCalcJoinSideAllocFunction_4", "macc-aca-algox"),
                        costCenterDyo == null ? " " : costCenterDyo.getString("name"), materialDyo == null ? " " : materialDyo.getString("name"));

                RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), costCenterDyo != null ? costCenterDyo.getLong("id") : 0L, errMsg);
                return sideSubElementCostMap;
            }

            for (ProextraPriceVo tmpEntry : sidePriceDyo) {
                BigDecimal sidePrice = BigDecimalUtil.getOrZero(tmpEntry.getPrice());

                Long subElementId = tmpEntry.getSubelement();
                Long elementId = tmpEntry.getElement();
                String subElementType = tmpEntry.getSubelementType();

                // Records the subelement type and element for calcSideSubElementCost and for rows
                // built later.
                subElementTypeMap.put(subElementId, subElementType);
                subElementMap.put(subElementId, elementId);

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
     * Copies baseRow and, on request, sets the product identity from resultVo or resets the
     * sub-material detail. Then it zeroes every quantity and amount field, so callers set only the
     * values they need.
     */
    private RowX getProductRow(RowX baseRow, Long costobjectId, RealTimeResultFinalResultVO resultVo, boolean isSetProduct, boolean isSetDetail) {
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

        newRow.set(sourceRowMeta.getFieldIndex("pdStartQty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("pdStartAmt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("qty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("amount"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("inQty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("inAmt"), BigDecimal.ZERO);

        return newRow;
    }

}
