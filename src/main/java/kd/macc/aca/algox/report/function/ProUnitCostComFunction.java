/*
 * Compares unit costs across products. Within each group, rows are sub-grouped by the material key
 * columns in first-seen order, and each sub-group is merged into one row. Merging sums the four
 * amount and quantity fields and adds each row's per-product unit values into the dynamic columns
 * named by a prefix plus that row's groupField value. It then sets the product quantities to the
 * all-product totals and recomputes both sides with ProUnitCostComCalcFunction.fill. Each output
 * row thus holds one set of columns per product or material group.
 */
package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 产品单位成本对比：同一成本项目/子项/层级下合并各产品（或物料分类）的行，
 * 各产品的单位成本、单位耗用写入其动态列（cost/count/cmpcost/cmpcount + 编码）
 */
public class ProUnitCostComFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /** Columns of the material a row stands for; rows of different products merge on them. */
    private static final String[] MATERIAL_KEYS = {"material", "hidematerial", "convsubmatver", "convsubauxpty"};
    private static final String[] SUM_FIELDS = {"convamt", "convqty", "cmpconvamt", "cmpconvqty"};
    /** Dynamic column prefix and the per-product value it receives. */
    private static final String[][] DYNAMIC_FIELDS = {{"cost", "prounitcost"}, {"count", "prounitcount"},
            {"cmpcost", "procmpunitcost"}, {"cmpcount", "procmpunitcount"}};

    private final RowMeta rowMeta;
    /**
     * Product quantities over all products, written into every merged row.
     */
    private final BigDecimal totalConvProQty;
    private final BigDecimal totalCmpConvProQty;
    /** longnumber (material groups) or materialnumber (products): names the dynamic columns. */
    private final String groupField;

    public ProUnitCostComFunction(RowMeta rowMeta, BigDecimal totalConvProQty, BigDecimal totalCmpConvProQty, String groupField) {
        this.rowMeta = rowMeta;
        this.totalConvProQty = totalConvProQty;
        this.totalCmpConvProQty = totalCmpConvProQty;
        this.groupField = groupField;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Lists compare element by element, so rows with equal string values in all key columns
        // merge; a key column the layout lacks contributes null.
        Map<List<Object>, List<RowX>> byMaterial = new LinkedHashMap<>();
        for (RowX row : rows) {
            List<Object> key = new ArrayList<>(MATERIAL_KEYS.length);
            for (String field : MATERIAL_KEYS) {
                int i = sourceRowMeta.getFieldIndex(field, false);
                key.add(i < 0 ? null : row.getString(i));
            }
            byMaterial.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        for (List<RowX> list : byMaterial.values()) {
            collector.collect(merge(list));
        }
    }

    private RowX merge(List<RowX> list) {
        // The copy supplies all columns that are not summed or recomputed, taken from the first
        // row of the sub-group.
        RowX result = list.get(0).copy();
        BigDecimal[] sums = new BigDecimal[SUM_FIELDS.length];
        Arrays.fill(sums, BigDecimal.ZERO);
        Map<Integer, BigDecimal> dynamic = new LinkedHashMap<>();
        for (RowX row : list) {
            for (int i = 0; i < SUM_FIELDS.length; i++) {
                sums[i] = sums[i].add(ReportFunctionHelper.num(row, sourceRowMeta, SUM_FIELDS[i]));
            }
            // Every character other than a letter, digit or space becomes '0', so "01.002" gives
            // "010002" and the column "cost010002"; a null value becomes the text "null".
            String suffix = String.valueOf(row.getString(sourceRowMeta.getFieldIndex(groupField))).replaceAll("[^A-Za-z0-9 ]", "0");
            for (String[] pair : DYNAMIC_FIELDS) {
                // A product with no matching column is skipped; two rows of the same product add
                // into one column.
                int index = sourceRowMeta.getFieldIndex(pair[0] + suffix, false);
                if (index >= 0) {
                    dynamic.merge(index, ReportFunctionHelper.num(row, sourceRowMeta, pair[1]), BigDecimal::add);
                }
            }
        }
        // The dynamic values overwrite whatever the copied row held in those columns.
        dynamic.forEach(result::set);
        for (int i = 0; i < SUM_FIELDS.length; i++) {
            result.set(sourceRowMeta.getFieldIndex(SUM_FIELDS[i]), sums[i]);
        }
        // The merged row stands for all products together.
        result.set(sourceRowMeta.getFieldIndex("convproqty"), totalConvProQty);
        result.set(sourceRowMeta.getFieldIndex("cmpconvproqty"), totalCmpConvProQty);
        // Recomputes both sides from the summed amounts and quantities, so the copied per-row
        // values are replaced.
        ProUnitCostComCalcFunction.fill(result, sourceRowMeta, "", "conv", "pro", totalConvProQty);
        ProUnitCostComCalcFunction.fill(result, sourceRowMeta, "cmp", "cmpconv", "procmp", totalCmpConvProQty);
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
