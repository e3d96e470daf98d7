/*
 * Computes the cost of each completion-receipt row in a group that shares one cost object, writes
 * it into the row's cost field and emits the rows in their input layout. reduce looks up the cost
 * object's final result in the constructor's map and drops the group if there is none. Otherwise
 * it takes one of three paths: a single row takes its finAmt, a by-product ("B") is priced by
 * sub-element prices, and any other product spreads finAmt by quantity. The quantity path first
 * splits finAmt across warehouses, then calcWarehouseCost splits each warehouse's share over its
 * rows, so rounding differences are settled twice.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.FactWarehouseVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.helper.TailDiffHelper;

/**
 * 完工入库单成本计算
 *
 */
public class ActInCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 8750794000883579691L;

    private static final Log logger = LogFactory.getLog(ActInCalcFunction.class);

    private ActCostCalcArgs args;
    private RowMeta srcMeta;

    /**
     * Final results keyed first by main cost object id, then by cost object id; a group is costed
     * only when both keys are present.
     */
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;
    /**
     * By-product price lists, read through ActCalcFunctionHelper.getsidePriceDyo with a material
     * key, a cost center and a manufacturing org.
     */
    private Map<String, List<ProextraPriceVo>> proextraPriceMap;

    public ActInCalcFunction(RowMeta rowMeta
        , ActCostCalcArgs args
        , Map<String, List<ProextraPriceVo>> proextraPriceMap
        , Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
        this.srcMeta = rowMeta;
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.proextraPriceMap = proextraPriceMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows keep the input layout; only their cost value changes.
        return srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The rows are copied into a list because they are read several times, changed, and
        // emitted only at the end.
        List<RowX> listRows = Lists.newArrayList();
        for (RowX x : iterable) {
            listRows.add(x);
        }

        if (listRows.isEmpty()) {
            return;
        }

        // Both ids come from the first row only, so every row in the group is costed against that
        // row's cost object.
        RowX row = listRows.get(0);
        Long mainCostObjectId = row.getLong(srcMeta.getFieldIndex("mainCostObjectId"));
        Long costObjectId = row.getLong(srcMeta.getFieldIndex("costObjectId"));
        // A group without a matching final result is dropped, and none of its rows are collected.
        if (!this.calcCostobjectFinalResultMap.containsKey(mainCostObjectId)) {
            return;
        }

        if (!this.calcCostobjectFinalResultMap.get(mainCostObjectId).containsKey(costObjectId)) {
            return;
        }

        if (listRows.size() == 1) {
            // 单行数据，成本直接取完工金额
            listRows.get(0).set(sourceRowMeta.getFieldIndex("cost"),
                listRows.get(0).getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
        }
        else {
            AcaResultFinalResultVO resultVo =
                this.calcCostobjectFinalResultMap.get(mainCostObjectId).get(costObjectId);
            // Any product type other than "B", including null, takes the quantity-based path.
            if (!"B".equals(resultVo.getProductType())) {
                // 非副产品：按照完工入库单的实际数量分摊成本到入库单上
                boolean isDebugInfo = StringUtils.isNotEmpty(args.getDebugColVal())
                    && args.getDebugColVal().equals(String.valueOf(costObjectId));
                mainJoinFactedCalc(listRows, resultVo, isDebugInfo);

            }
            else {
                // 副产品：按照副产品价格计算入库单成本，差异计入成本最大行
                sideFactedCalc(listRows, resultVo);
            }
        }

        // Rows are emitted only after every cost in the group has been set.
        for (RowX lRow : listRows) {
            collector.collect(lRow);
        }

    }

    /**
     * 副产品逻辑处理
     *
     * @param listRows
     * @param resultVo
     */
    private void sideFactedCalc(List<RowX> listRows, AcaResultFinalResultVO resultVo) {

        // The counter only makes sure that finAmt is read from the first row, which serves as the
        // total for the whole group.
        int i = 0;
        BigDecimal diffFinAmt = BigDecimal.ZERO;

        RowX maxRow = null;

        for (RowX row : listRows) {
            if (i == 0) {
                diffFinAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
            }

            i++;

            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proFinQty")));
            Long costcenterId = row.getLong(srcMeta.getFieldIndex("factedCostCenterId"));
            Long subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
            BigDecimal sideSubElementPrice = getSubElementPrice(resultVo, costcenterId, subElementId);

            // Example: with qty 3, price 12 and an amount scale of 2, the cost is 36.00.
            BigDecimal cost = proFinQty.multiply(sideSubElementPrice)
                .setScale(this.args.getAmtScale(), RoundingMode.HALF_UP);
            row.set(srcMeta.getFieldIndex("cost"), cost);
            // The comparison is strict, so when costs tie the earlier row remains the maximum row.
            if (maxRow == null
                || maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).compareTo(cost) < 0) {
                maxRow = row;
            }

            diffFinAmt = diffFinAmt.subtract(cost);

        }

        // 差异分摊  如若无最大行，无需分摊
        if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            maxRow.set(sourceRowMeta.getFieldIndex("cost"),
                maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).add(diffFinAmt));
        }

    }

    private BigDecimal getSubElementPrice(AcaResultFinalResultVO resultVo, Long costcenterId,
        Long subElementId) {
        BigDecimal sideSubElementPrice = BigDecimal.ZERO;

        // The material key joins material id, version id and auxiliary id with "@", for example
        // "1@2@3".
        String matKey = String.format("%s@%s@%s", resultVo.getMatId(), resultVo.getMatVerId(),
            resultVo.getMatAuxId());
        // The manufacturing org passed to the price lookup is fixed at "0".
        String manuOrg = "0";
        List<ProextraPriceVo> sidePriceDyo =
            ActCalcFunctionHelper.getsidePriceDyo(this.proextraPriceMap, matKey, String.valueOf(costcenterId), manuOrg);
        // With no price list the price is zero, so every row costs zero and the whole finAmt falls
        // on the first row in sideFactedCalc.
        if (sidePriceDyo == null) {
            return sideSubElementPrice;
        }

        // Every entry for the same sub-element adds to the price; entries for other sub-elements
        // are ignored.
        for (ProextraPriceVo tmpEntry : sidePriceDyo) {
            if (!subElementId.equals(tmpEntry.getSubelement())) {
                continue;
            }

            sideSubElementPrice = sideSubElementPrice.add(BigDecimalUtil.getOrZero(tmpEntry.getPrice()));

        }

        return sideSubElementPrice;
    }

    /**
     * 主产品逻辑处理
     * @param listRows
     * @param resultVo
     * @param isDebugInfo
     */
    private void mainJoinFactedCalc(List<RowX> listRows, AcaResultFinalResultVO resultVo,
        boolean isDebugInfo) {
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal finAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;

        Long subElementId = 0L;
        // 先获取信息
        int i = 0;
        for (RowX row : listRows) {
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proFinQty")));
            // finAmt, calcAmt and subElementId are read from the first row only, and subElementId
            // is used only for the debug log.
            if (i == 0) {
                finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
                amount = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("calcAmt")));
                subElementId = listRows.get(0).getLong(srcMeta.getFieldIndex("subElementId"));
            }

            totalQty = totalQty.add(proFinQty);
            i++;

            if (isDebugInfo) {
                LogUtils.logDebugInfo(this.args.getGetLogUniqueKey(), this.args.getDebugKeyword(), this.logger,
                    String.format(ResManager.loadKDString("完工入库单成本计算 setup1:fields %1$s,values %2$s",
                        "ActInCalcFunction_7", "macc-aca-algox", new Object[0]), Arrays.toString(srcMeta.getFieldNames()), row));
            }

        }

        if (isDebugInfo) {
            LogUtils.logDebugInfo(this.args.getGetLogUniqueKey(), this.args.getDebugKeyword(), this.logger,
                String.format(
                    ResManager.loadKDString(
                        "完工入库单成本计算 setup2:totalQty %1$s,finAmt %2$s,amount %3$s,proPlanQty %4$s,subElementId %5$s",
                        "ActInCalcFunction_12", "macc-aca-algox", new Object[0]),
                    totalQty, finAmt, amount, resultVo.getPdCalcQty(), subElementId));
        }

        BigDecimal unitCost = null;

        // Example: if finAmt is 10 and the total qty is 3, unitCost is 3.3333333333. If the total
        // qty is zero, calcAmt divided by pdCalcQty is used instead, or zero when pdCalcQty is
        // also zero.
        if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
            if (resultVo.getPdCalcQty().compareTo(BigDecimal.ZERO) == 0) {
                unitCost = BigDecimal.ZERO;
            } else {
                unitCost = amount.divide(resultVo.getPdCalcQty(), 10, RoundingMode.HALF_UP);
            }
        } else {
            // Ten decimal places keep precision until each amount is rounded to the amount scale.
            unitCost = finAmt.divide(totalQty, 10, RoundingMode.HALF_UP);
        }

        if (isDebugInfo) {
            LogUtils.logDebugInfo(this.args.getGetLogUniqueKey(), this.args.getDebugKeyword(), this.logger,
                String.format(
                    ResManager.loadKDString("完工入库单成本计算 setup3:unitCost %s", "ActInCalcFunction_4",
                        "macc-aca-algox", new Object[0]),
                    unitCost));
        }
        // 按照仓库分组
        Map<Long, FactWarehouseVo> warehouseBillRows = Maps.newHashMapWithExpectedSize(10);
        for (RowX row : listRows) {
            Long factwarehouse = row.getLong(sourceRowMeta.getFieldIndex("factwarehouse"));
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proFinQty")));

            // Rows are grouped by factwarehouse; a null warehouse id becomes its own group,
            // because HashMap accepts a null key.
            FactWarehouseVo warehouseVo = warehouseBillRows.computeIfAbsent(factwarehouse, (t) -> {
                return new FactWarehouseVo();
            });

            warehouseVo.setFinQty(warehouseVo.getFinQty().add(proFinQty));
            warehouseVo.getRows().add(row);
        }

        // 根据仓库数量按照单位成本计算仓库成本
        BigDecimal diffAmt = finAmt;
        FactWarehouseVo maxVo = null;
        for (Map.Entry<Long, FactWarehouseVo> entry : warehouseBillRows.entrySet()) {
            FactWarehouseVo curVo = entry.getValue();
            // The comparison is strict, so on a tie the winner depends on HashMap iteration order.
            if (maxVo == null || curVo.getFinQty().compareTo(maxVo.getFinQty()) > 0) {
                maxVo = curVo;
            }

            // Example: three warehouses with qty 1 each and unitCost 3.3333333333 give 3.33 each,
            // leaving 0.01 for the warehouse with the largest quantity.
            BigDecimal cost = curVo.getFinQty().multiply(unitCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            curVo.setFinAmt(cost);

            diffAmt = diffAmt.subtract(cost);
        }
        // 差异金额由最大分组数量的仓库承担
        if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxVo != null) {
            maxVo.setFinAmt(maxVo.getFinAmt().add(diffAmt));
        }

        for (Map.Entry<Long, FactWarehouseVo> entry : warehouseBillRows.entrySet()) {
            // Each warehouse's rows are priced at the shared unitCost, and their rounding is then
            // settled against that warehouse's adjusted share.
            calcWarehouseCost(entry.getValue(), unitCost, isDebugInfo);
        }

    }

    /**
     * 计算仓库的每个入库单的成本
     * 
     * @param vo
     * @param unitCost
     * @param isDebugInfo
     */
    private void calcWarehouseCost(FactWarehouseVo vo, BigDecimal unitCost, boolean isDebugInfo) {
        List<RowX> listRows = vo.getRows();
        // The starting remainder is the warehouse's share, including any difference it took on in
        // mainJoinFactedCalc.
        BigDecimal diffAmt = vo.getFinAmt();

        // 记录分组内的数量集合
        Set<BigDecimal> finQtys = Sets.newHashSetWithExpectedSize(10);

        // 先获取分组内的数量集合
        for (RowX row : listRows) {
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proFinQty")));
            finQtys.add(proFinQty);
        }

        // 记录需要重新分摊的rows
        List<RowX> dealDiffRows=new ArrayList<>(listRows.size());

        for (RowX row : listRows) {
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proFinQty")));
            
            BigDecimal cost = proFinQty.multiply(unitCost).setScale(this.args.getAmtScale(), RoundingMode.HALF_UP);
            row.set(srcMeta.getFieldIndex("cost"), cost);

            diffAmt = diffAmt.subtract(cost);

            if (isDebugInfo) {
                LogUtils.logDebugInfo(this.args.getGetLogUniqueKey(), this.args.getDebugKeyword(), this.logger,
                    String.format(
                        ResManager.loadKDString("完工入库单成本计算 setup4:cost %1$s row %2$s", "ActInCalcFunction_10",
                            "macc-aca-algox", new Object[0]),
                        cost, row));
            }
            
            // 分组内存在相反数量的行不参与差异分摊
            if(!finQtys.contains(proFinQty.negate())) {
                dealDiffRows.add(row);
            }

        }

        if (isDebugInfo) {
            LogUtils.logDebugInfo(this.args.getGetLogUniqueKey(), this.args.getDebugKeyword(), this.logger,
                String.format(ResManager.loadKDString("完工入库单成本计算 setup5:diffAmt %s", "ActInCalcFunction_6",
                    "macc-aca-algox", new Object[0]),
                    diffAmt));
        }

        if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
            // 如果需要分摊的集合为空，需要按照所有的行进行分摊
            if(dealDiffRows.isEmpty()) {
                dealDiffRows=listRows;
            }
            
            // 差异分摊
            TailDiffHelper.tailDiff(dealDiffRows, "proFinQty", "cost", diffAmt,
                this.args.getAmtScale(), this.srcMeta, true);
        }

    }

}
