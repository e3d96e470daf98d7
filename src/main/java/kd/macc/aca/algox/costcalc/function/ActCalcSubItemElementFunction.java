/*
 * Reduces each group of product detail rows into rows of carry type "B", one per
 * element@subelement. For each row, its finAmt and calcAmt are split across the items in its
 * subjson in proportion to their completed amounts. Any rounding remainder is added to the item
 * with the largest absolute share, so the split still sums to the row. Results for the same
 * element and sub-element are summed across the whole group. Key columns come from the group's
 * first row.
 */
package kd.macc.aca.algox.costcalc.function;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;
import kd.macc.aca.algox.utils.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 子要素成本汇总成本要素成本: splits each product's completed amounts by the cost elements of its
 * sub-items ("subjson") into carry type "B" rows, one per element and sub-element.
 */
public class ActCalcSubItemElementFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Copied from the first row of the group; the values in later rows are never compared with it.
     */
    private static final String[] KEY_FIELDS = { "costCenterId", "mainCostObjectId", "costObjectId", "productType",
            "groupId", "mftOrderNo", "matId", "matVerId", "matAuxId", "outsourcetype" };

    /**
     * Output column order after the key columns. The reduce method writes by position, so this
     * order and the indexes there must change together.
     */
    private static final String[] VALUE_FIELDS = { "elementId", "subElementId", "carrytype", "finAmt", "calcAmt" };

    private int amtScale;

    private RowMeta resultRowMeta;

    public ActCalcSubItemElementFunction(int amtScale) {
        this.amtScale = amtScale;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Built once and then reused. carrytype is always a new string column; every other name
        // must exist in the source meta, whose field is copied as it stands.
        if (resultRowMeta == null) {
            Field[] sourceFields = sourceRowMeta.getFields();
            Field[] fields = new Field[KEY_FIELDS.length + VALUE_FIELDS.length];
            for (int i = 0; i < fields.length; i++) {
                String name = i < KEY_FIELDS.length ? KEY_FIELDS[i] : VALUE_FIELDS[i - KEY_FIELDS.length];
                fields[i] = "carrytype".equals(name) ? new Field(name, DataType.StringType)
                        : sourceFields[sourceRowMeta.getFieldIndex(name)];
            }
            resultRowMeta = new RowMeta(fields);
        }
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The false argument together with the < 0 check below lets a source without subjson
        // through, and then each row keeps its own element and sub-element.
        int subjsonIndex = sourceRowMeta.getFieldIndex("subjson", false);
        RowX keyRow = null;
        // element@subelement -> {elementId, subElementId, finAmt, calcAmt}
        Map<String, Object[]> elementAmtMap = new LinkedHashMap<>(16);
        for (RowX row : iterable) {
            keyRow = keyRow == null ? row : keyRow;
            BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
            BigDecimal calcAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("calcAmt")));
            String json = subjsonIndex < 0 ? null : row.getString(subjsonIndex);
            // An empty string, a missing value or an absent column all give null items, which
            // leads to the keep-own-sub-element branch.
            List<ActSubItemRow> items = StringUtils.isEmpty(json) ? null : JSON.parseArray(json, ActSubItemRow.class);
            BigDecimal itemTotal = BigDecimal.ZERO;
            if (items != null) {
                for (ActSubItemRow item : items) {
                    itemTotal = itemTotal.add(item.getSpdcomamt());
                }
            }
            // A row without items, or whose items complete nothing, keeps its own sub-element.
            if (itemTotal.compareTo(BigDecimal.ZERO) == 0) {
                addAmt(elementAmtMap, row.getLong(sourceRowMeta.getFieldIndex("elementId")),
                        row.getLong(sourceRowMeta.getFieldIndex("subElementId")), finAmt, calcAmt);
                continue;
            }
            // Both amounts follow the items' completed shares; the rounding rest goes to the
            // largest item, so the element rows add up to the row.
            BigDecimal finDiff = finAmt;
            BigDecimal calcDiff = calcAmt;
            ActSubItemRow maxItem = null;
            // ActSubItemRow does not override equals or hashCode, so each parsed item is its own
            // key, even when two items hold the same values.
            Map<ActSubItemRow, BigDecimal[]> itemAmts = new LinkedHashMap<>(items.size());
            for (ActSubItemRow item : items) {
                // Shares are kept to 10 decimals before the amounts are rounded to amtScale.
                BigDecimal radio = item.getSpdcomamt().divide(itemTotal, 10, RoundingMode.HALF_UP);
                BigDecimal itemFinAmt = finAmt.multiply(radio).setScale(amtScale, RoundingMode.HALF_UP);
                BigDecimal itemCalcAmt = calcAmt.multiply(radio).setScale(amtScale, RoundingMode.HALF_UP);
                // Example at scale 2: finAmt 100.00 over three equal items gives shares of
                // 0.3333333333 and 33.33 each, which leaves 0.01 to put back.
                finDiff = finDiff.subtract(itemFinAmt);
                calcDiff = calcDiff.subtract(itemCalcAmt);
                itemAmts.put(item, new BigDecimal[] { itemFinAmt, itemCalcAmt });
                // The comparison is strict, so on a tie the earlier item stays the largest. In the
                // example the first item ends up with 33.34.
                if (maxItem == null || maxItem.getSpdcomamt().abs().compareTo(item.getSpdcomamt().abs()) < 0) {
                    maxItem = item;
                }
            }
            BigDecimal[] maxAmts = itemAmts.get(maxItem);
            maxAmts[0] = maxAmts[0].add(finDiff);
            maxAmts[1] = maxAmts[1].add(calcDiff);
            for (Map.Entry<ActSubItemRow, BigDecimal[]> entry : itemAmts.entrySet()) {
                addAmt(elementAmtMap, entry.getKey().getSelement(), entry.getKey().getSsubelement(),
                        entry.getValue()[0], entry.getValue()[1]);
            }
        }
        // A group with no rows produces no output.
        if (keyRow == null) {
            return;
        }
        RowMeta meta = getResultRowMeta();
        // One output row per element@subelement key, in the order each key was first seen within
        // the group.
        for (Object[] amts : elementAmtMap.values()) {
            RowX result = new RowX(meta.getFieldCount());
            for (int i = 0; i < KEY_FIELDS.length; i++) {
                result.set(i, keyRow.get(sourceRowMeta.getFieldIndex(KEY_FIELDS[i])));
            }
            result.set(KEY_FIELDS.length, amts[0]);
            result.set(KEY_FIELDS.length + 1, amts[1]);
            // Every row this function emits gets carry type "B", whatever carry type its source
            // rows had.
            result.set(KEY_FIELDS.length + 2, "B");
            result.set(KEY_FIELDS.length + 3, amts[2]);
            result.set(KEY_FIELDS.length + 4, amts[3]);
            collector.collect(result);
        }
    }

    private void addAmt(Map<String, Object[]> elementAmtMap, Long elementId, Long subElementId, BigDecimal finAmt,
            BigDecimal calcAmt) {
        // A null id goes into the key as "null", so two rows that both lack an element still merge
        // with each other.
        Object[] amts = elementAmtMap.computeIfAbsent(elementId + "@" + subElementId,
                k -> new Object[] { elementId, subElementId, BigDecimal.ZERO, BigDecimal.ZERO });
        amts[2] = ((BigDecimal) amts[2]).add(finAmt);
        amts[3] = ((BigDecimal) amts[3]).add(calcAmt);
    }
}
