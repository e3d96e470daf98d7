/*
 * Splits the quantity and amount of each material row in a group across the distinct outputs that
 * share the group, in proportion to each output's cost. reduce first rounds finAmt and sends
 * groups with other sub-element types, or a null first finAmt, straight through with quantity
 * zeroed and amount set to cost. It then gathers outputs by a six-part key. One key means rows
 * pass through with quantity rounded. Otherwise conversionDetail takes the unique materials of the
 * first cost object, computes ratios in getCostobjectAllocRadio, and emits one copy per output,
 * with rounding leftovers added to the largest copy.
 */
package kd.macc.aca.algox.realtime.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.login.utils.StringUtils;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;

public class RealTimeCalcJoinSideDetailFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    // 即时核算参数
    private RealTimeCostCalcArgs args;

    public RealTimeCalcJoinSideDetailFunction(RealTimeCostCalcArgs args) {
        super();
        this.args = args;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector cols) {
        List<RowX> rowXList = AcaDataSetXLogUtil.getListFromIterable(iter);
        // Column positions are looked up once and reused for every row in the group.
        int finQtyIndex = sourceRowMeta.getFieldIndex("finQty");
        int finAmtIndex = sourceRowMeta.getFieldIndex("finAmt");
        // 公共数据
        String subElementType = rowXList.get(0)
                .getString(sourceRowMeta.getFieldIndex("subElementType"));
        // 暂时保存相同材料成本对象费用到同一个map中，值为成本
        // key结构为：srcBillId@srcEntryId@costObjectId@ProductType@groupfield@groupcategoryid,value相同key的成本
        Map<String, BigDecimal> costObjectStCostMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, BigDecimal> stProQtyMap = Maps.newHashMapWithExpectedSize(16);// 所有产出数量
        // Amounts are rounded to the configured amount scale before any checks, so later ratios
        // apply to already-rounded figures.
        for (RowX rowX : rowXList) {
            if (rowX.getBigDecimal(finAmtIndex) != null) {
                rowX.set(finAmtIndex,rowX.getBigDecimal(finAmtIndex)
                    .setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
            }
        }
        
        // Sub-element types other than "001" and "002", or a null amount on the first row, are not
        // split: each row takes its cost as amount with zero quantity and is emitted as is.
        if ((!"001".equals(subElementType) && !"002".equals(subElementType))
            || rowXList.get(0).getBigDecimal(finAmtIndex) == null) {
             for (RowX rowX : rowXList) {// 都给成本，数量字段置零,然后直接返回
                rowX.set(finQtyIndex, BigDecimal.ZERO);
                rowX.set(finAmtIndex, rowX.getBigDecimal(sourceRowMeta.getFieldIndex("cost")));// 材料成本也特为即时核算金额
                cols.collect(rowX);
             }
            return;
        }
        // 按产出分组汇总成本
        for (RowX rowX : rowXList) {
            Long costobjectId = rowX.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
            Long srcEntryId = rowX.getLong(sourceRowMeta.getFieldIndex("srcEntryId"));
            String productType = rowX.getString(sourceRowMeta.getFieldIndex("productType"));
            Long srcBillId = rowX.getLong(sourceRowMeta.getFieldIndex("srcBillId"));
            String groupField = rowX.getString(sourceRowMeta.getFieldIndex("groupfield"));
            Long groupCategoryId = rowX.getLong(sourceRowMeta.getFieldIndex("groupcategoryid"));
			// An empty grouping field becomes a space and a null category becomes 0, so the key
			// always has six parts that conversionDetail can split back apart.
			String key = String.format("%s@%s@%s@%s@%s@%s", srcBillId, srcEntryId, costobjectId,
					productType, StringUtils.isEmpty(groupField) ? " " : groupField,
					groupCategoryId == null ? 0 : groupCategoryId);
            // The first row seen for a key supplies that output's cost; the output quantity is
            // stored by source entry id alone, so a later key with the same entry replaces it.
            if (!costObjectStCostMap.containsKey(key)) {
                costObjectStCostMap.put(key, rowX.getBigDecimal(sourceRowMeta.getFieldIndex("cost")));
                stProQtyMap.put(srcEntryId, rowX.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")));// 所有产出数量，用于最后计算成本
            }
        }
        // 不需要进行分摊，成本对象和检验费用都一样,直接返回
        if (costObjectStCostMap.size() == 1) {
            for (RowX rowX : rowXList) {                
                Integer subMatUnitPrecision =  rowX.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
                if(subMatUnitPrecision ==null) {
                    subMatUnitPrecision = 0;
                }
                rowX.set(finQtyIndex, BigDecimalUtil
                        .getOrZero(rowX.getBigDecimal(finQtyIndex)).setScale(subMatUnitPrecision, RoundingMode.HALF_UP));//保留小数位数
                cols.collect(rowX);
            }
            return;
        }
        //拆行，成本对象与成本都不同，需要分摊数量
        conversionDetail(rowXList, costObjectStCostMap, stProQtyMap,cols);
    }
    //分摊数量与成本
    private void conversionDetail(List<RowX> rowXList, Map<String, BigDecimal> costObjectCostMap,
            Map<Long, BigDecimal> stProQtyMap,Collector cols) {
        // For every unique material row, one copy per output key is built with its share of
        // quantity and amount and its identity fields taken from the key; only these copies are
        // emitted, not the original rows.
        int finQtyIndex = sourceRowMeta.getFieldIndex("finQty");
        int finAmtIndex = sourceRowMeta.getFieldIndex("finAmt");
        // 获取材料唯一行，考虑物料辅助属性相同
        List<RowX> allocRowXs = getAllocRowxs(rowXList);
        
        //获取每个产出的分配比例
        Map<String, BigDecimal> costobjectAllocRadioMap = getCostobjectAllocRadio(costObjectCostMap);
        List<RowX> colloctorRowx = Lists.newArrayList();
        for (RowX rowx : allocRowXs) {
            RowX maxRow = null;
            // Both differences start at the material row's full values and shrink by each rounded
            // share, leaving what rounding lost.
            BigDecimal qtyDiff = BigDecimalUtil.getOrZero(rowx.getBigDecimal(finQtyIndex));// 数量差异
            BigDecimal amtDiff = BigDecimalUtil.getOrZero(rowx.getBigDecimal(finAmtIndex));// 金额差异
            Integer subMatUnitPrecision =  rowx.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
            if(subMatUnitPrecision ==null) {
                subMatUnitPrecision = 0;
            }
            // Example with ratios 0.3 and 0.7, finQty 5 at precision 0 and finAmt 20: quantities
            // round to 2 and 4 with a difference of -1, and amounts are 6.00 and 14.00.
            for (Map.Entry<String, BigDecimal> entry : costobjectAllocRadioMap.entrySet()) {
                RowX targetRow = rowx.copy();
                BigDecimal qty = BigDecimalUtil.getOrZero(targetRow.getBigDecimal(finQtyIndex));
                BigDecimal amt = BigDecimalUtil.getOrZero(targetRow.getBigDecimal(finAmtIndex));
                // 成本与数量乘以对应比例
                amt = amt.multiply(entry.getValue()).setScale(this.args.getAmtScale(),
                        RoundingMode.HALF_UP);
                qty = qty.multiply(entry.getValue()).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);// 子件单位精度
                qtyDiff = qtyDiff.subtract(qty);
                amtDiff = amtDiff.subtract(amt);
                //查找最大值
                if (maxRow == null || maxRow.getBigDecimal(finAmtIndex).compareTo(amt) < 0) {
                    maxRow = targetRow;
                }
                targetRow.set(finQtyIndex, qty);
                targetRow.set(finAmtIndex, amt);
                // The key parts come back in the order they were built in reduce: bill, entry,
                // cost object, product type, grouping field and category.
                String[] keys = entry.getKey().split("@");// srcBillId@srcEntryId@costObjectId@ProductType@groupfield@groupcategoryid
                targetRow.set(sourceRowMeta.getFieldIndex("srcBillId"), Long.valueOf(keys[0]));
                targetRow.set(sourceRowMeta.getFieldIndex("srcEntryId"), Long.valueOf(keys[1]));
                targetRow.set(sourceRowMeta.getFieldIndex("costObjectId"), Long.valueOf(keys[2]));
                targetRow.set(sourceRowMeta.getFieldIndex("productType"), keys[3]);
                targetRow.set(sourceRowMeta.getFieldIndex("groupfield"), keys[4]);
                targetRow.set(sourceRowMeta.getFieldIndex("groupcategoryid"), Long.parseLong(keys[5]));
                // Each copy gets the output quantity recorded for its source entry.
                targetRow.set(sourceRowMeta.getFieldIndex("proFinQty"), stProQtyMap.get(Long.valueOf(keys[1])));
                colloctorRowx.add(targetRow);
            }
            // 差异分配给最大行处理
            if (qtyDiff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
                maxRow.set(finQtyIndex, maxRow.getBigDecimal(finQtyIndex).add(qtyDiff));
            }
            if (amtDiff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
                maxRow.set(finAmtIndex, maxRow.getBigDecimal(finAmtIndex).add(amtDiff));
            }
        }
        
        for(RowX rowx: colloctorRowx) {
            cols.collect(rowx);
        }
    }

    private List<RowX> getAllocRowxs(List<RowX> rowXList) {
        // The first row's cost object picks the material rows to split; rows of other cost objects
        // in the group are used only as keys for outputs, not as sources.
        Long calcCostobjectId = null;
        Set<String> matIds = Sets.newHashSetWithExpectedSize(16);
        List<RowX> allocRowXs = Lists.newArrayList();
        for (RowX rowx : rowXList) {
            Long costobjectId = rowx.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
            if (calcCostobjectId == null) {
                calcCostobjectId = costobjectId;
            }
            String key = String.format("%s@%s@%s",
                    rowx.getLong(sourceRowMeta.getFieldIndex("subMatId")),
                    rowx.getLong(sourceRowMeta.getFieldIndex("subMatVerId")),
                    rowx.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")));
            // A material counts once per id, version and auxiliary property combination, so rows
            // repeated for the chosen cost object are split only once.
            if (costobjectId.equals(calcCostobjectId) && matIds.add(key)) {
                allocRowXs.add(rowx);
            }
        }
        return allocRowXs;
    }

    private Map<String, BigDecimal> getCostobjectAllocRadio(
            Map<String, BigDecimal> costObjectCostMap) {
        // Each output's ratio is its cost divided by the total of all output costs, kept to 10
        // places.
        Map<String,BigDecimal> costobjectAllocRadioMap = Maps.newHashMapWithExpectedSize(16);
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal maxValue = null;
        for(Map.Entry<String, BigDecimal> entry:costObjectCostMap.entrySet()) {
            totalAmt = totalAmt.add(entry.getValue());
            if(maxValue==null||maxValue.compareTo(entry.getValue().abs())<0) {
                maxValue = entry.getValue().abs();
            }
        }
        // When costs cancel, such as 50 and -50, the largest absolute cost (50) is the divisor,
        // giving ratios 1 and -1; if every cost is zero, all ratios are zero and every copy gets
        // zero quantity and amount before differences.
        if(totalAmt.compareTo(BigDecimal.ZERO)==0) {
            totalAmt = maxValue;
            if(totalAmt==null||totalAmt.compareTo(BigDecimal.ZERO)==0) {
                //所有比例为0
                for(Map.Entry<String, BigDecimal> entry:costObjectCostMap.entrySet()) {
                    costobjectAllocRadioMap.put(entry.getKey(), BigDecimal.ZERO);
                }
                return costobjectAllocRadioMap;
            }
        }
        for(Map.Entry<String, BigDecimal> entry:costObjectCostMap.entrySet()) {
            // Costs 30 and 70 give ratios 0.3000000000 and 0.7000000000.
            costobjectAllocRadioMap.put(entry.getKey(), entry.getValue().divide(totalAmt, 10, RoundingMode.HALF_UP));
        }
        return costobjectAllocRadioMap;
    }
}
