/*
 * Collapses each group of rows into one subtotal or total row with the same layout as the details.
 * The first row is copied; the five cost and price fields get the group sums, and the element and
 * subelement identity fields are blanked. ordernum and datatype then mark the level. At product
 * level the cost behaviour is also cleared, so the row stands for the whole product or material
 * group rather than for one cost behaviour.
 */
package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 产品成本性态分析：汇总一组行为一行（成本性态小计，或产品/物料组合计），行格式同明细行
 */
public class ProBehaviorSumFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * All five are added up as plain sums, the price fields included, over every row of the group.
     */
    private static final String[] SUM_FIELDS = {"storagecost", "standardcost", "diffcost", "diffprice", "standardprice"};
    private static final String[] BLANK_ID_FIELDS = {"element", "subelementid"};
    private static final String[] BLANK_TEXT_FIELDS = {"elementnumber", "subelement", "subelementname"};

    private final RowMeta rowMeta;
    private final boolean isProductLevel;

    public ProBehaviorSumFunction(RowMeta rowMeta, boolean isProductLevel) {
        this.rowMeta = rowMeta;
        this.isProductLevel = isProductLevel;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // sum stays null for an empty group, which then emits nothing.
        RowX sum = null;
        BigDecimal[] totals = new BigDecimal[SUM_FIELDS.length];
        for (RowX row : rows) {
            if (sum == null) {
                // The copy supplies every column that is not summed or blanked, such as the
                // product and cost behaviour, from the first row.
                sum = row.copy();
            }
            for (int i = 0; i < SUM_FIELDS.length; i++) {
                BigDecimal value = ReportFunctionHelper.num(row, sourceRowMeta, SUM_FIELDS[i]);
                // Each total starts as null and takes the first row's value directly.
                totals[i] = totals[i] == null ? value : totals[i].add(value);
            }
        }
        if (sum == null) {
            return;
        }
        for (int i = 0; i < SUM_FIELDS.length; i++) {
            ReportFunctionHelper.set(sum, sourceRowMeta, SUM_FIELDS[i], totals[i]);
        }
        for (String field : BLANK_ID_FIELDS) {
            ReportFunctionHelper.set(sum, sourceRowMeta, field, 0L);
        }
        for (String field : BLANK_TEXT_FIELDS) {
            ReportFunctionHelper.set(sum, sourceRowMeta, field, "");
        }
        // Detail rows have ordernum 0; cost behaviour subtotals follow them, the total comes last.
        if (isProductLevel) {
            ReportFunctionHelper.set(sum, sourceRowMeta, "costbehavior", "");
        }
        // For example, details sort at 0, a cost behaviour subtotal at 1 and the product total at
        // 2.
        ReportFunctionHelper.set(sum, sourceRowMeta, "ordernum", isProductLevel ? 2 : 1);
        ReportFunctionHelper.set(sum, sourceRowMeta, "datatype", isProductLevel ? "sum" : "costbehavior");
        collector.collect(sum);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
