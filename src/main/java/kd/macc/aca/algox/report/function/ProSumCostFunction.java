/*
 * Produces one summary row per group for the product summary cost. It copies the first
 * quantity-bearing row and sums baseqty and amount into it, with price = amount / baseqty. Each
 * detail row's amount is added to the dynamic column named "range" plus the id found in
 * rangeField. elementLevel "A" selects element as that field; any other value selects subelement.
 */
package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 产品汇总成本：按成本中心、物料（分组）汇总数量、金额、单位成本，并按成本要素/成本子项分列到动态列 range+id
 */
public class ProSumCostFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String DYNAMIC_PREFIX = "range";

    private final RowMeta rowMeta;
    /** Column of the detail rows that names their dynamic column: element or subelement. */
    private final String rangeField;

    public ProSumCostFunction(RowMeta rowMeta, Map<String, Object> paramMap) {
        this.rowMeta = rowMeta;
        this.rangeField = "A".equals(paramMap.get("elementLevel")) ? "element" : "subelement";
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The dynamic columns are found again for every group; for example, range1001 maps id 1001
        // to its index, while names like "rangeA" or "range" alone are skipped.
        Map<Long, Integer> rangeIndex = new LinkedHashMap<>();
        for (String name : sourceRowMeta.getFieldNames()) {
            // Math.min keeps substring in range for names shorter than the prefix.
            String id = name.substring(Math.min(DYNAMIC_PREFIX.length(), name.length()));
            if (name.startsWith(DYNAMIC_PREFIX) && !id.isEmpty() && id.chars().allMatch(Character::isDigit)) {
                rangeIndex.put(Long.valueOf(id), sourceRowMeta.getFieldIndex(name));
            }
        }
        int typeIndex = sourceRowMeta.getFieldIndex("type");
        int rangeFieldIndex = sourceRowMeta.getFieldIndex(rangeField);
        List<RowX> finalRows = new ArrayList<>();
        List<RowX> detailRows = new ArrayList<>();
        // Rows of type finalResult carry the product's own totals; all other rows are details.
        for (RowX row : rows) {
            ("finalResult".equals(row.getString(typeIndex)) ? finalRows : detailRows).add(row);
        }
        // The product's own rows give quantity and amount; without them the detail rows do.
        List<RowX> totalRows = finalRows.isEmpty() ? detailRows : finalRows;
        if (totalRows.isEmpty()) {
            return;
        }
        // The copy supplies the key columns such as cost center and material.
        RowX result = totalRows.get(0).copy();
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (RowX row : totalRows) {
            qty = qty.add(ReportFunctionHelper.num(row, sourceRowMeta, "baseqty"));
            amount = amount.add(ReportFunctionHelper.num(row, sourceRowMeta, "amount"));
        }
        // The dynamic columns are zeroed first, so the additions do not start from the copied
        // row's values and columns with no details show 0.
        for (Integer index : rangeIndex.values()) {
            result.set(index, BigDecimal.ZERO);
        }
        for (RowX row : detailRows) {
            // A detail whose id, or a null id, matches no column is left out of the dynamic
            // columns. For example, with no finalResult rows, details of 40 (id 1001) and 60 (id
            // 1002) give amount 100, range1001 40 and range1002 60.
            Integer index = rangeIndex.get(row.getLong(rangeFieldIndex));
            if (index != null) {
                result.set(index, result.getBigDecimal(index).add(ReportFunctionHelper.num(row, sourceRowMeta, "amount")));
            }
        }
        result.set(sourceRowMeta.getFieldIndex("baseqty"), qty);
        result.set(sourceRowMeta.getFieldIndex("amount"), amount);
        // Unit cost of the summed group.
        result.set(sourceRowMeta.getFieldIndex("price"), ReportFunctionHelper.div(amount, qty, ReportFunctionHelper.DIV_SCALE));
        collector.collect(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
