/*
 * Computes costs per product or material group for cost behaviour analysis. The group's rows are
 * buffered; storagecost is summed over the subelement detail rows into a block total, and the
 * first row's storageqty is kept as the block quantity. Each row then gets unit price, standard
 * cost, cost and price differences, and its cost's share of the block total.
 */
package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 产品成本性态分析：按产品（或物料组）计算单位成本、标准成本、差异及成本占比
 */
public class ProPriceAndRateCalFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /** datatype of the detail rows, whose costs make up the block total. */
    private static final String DETAIL = "subelement";

    private final RowMeta rowMeta;

    public ProPriceAndRateCalFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> list = new ArrayList<>();
        BigDecimal totalCost = BigDecimal.ZERO;
        // This is the first row's raw value and can itself be null.
        BigDecimal blockQty = null;
        int qtyIndex = sourceRowMeta.getFieldIndex("storageqty");
        for (RowX row : rows) {
            list.add(row);
            if (DETAIL.equals(row.getString(sourceRowMeta.getFieldIndex("datatype")))) {
                totalCost = totalCost.add(ReportFunctionHelper.num(row, sourceRowMeta, "storagecost"));
            }
            if (blockQty == null) {
                blockQty = row.getBigDecimal(qtyIndex);
            }
        }
        for (RowX row : list) {
            // storageqty is null where the left join found no receipt quantity.
            BigDecimal qty = row.getBigDecimal(qtyIndex) != null ? row.getBigDecimal(qtyIndex) : blockQty;
            BigDecimal cost = ReportFunctionHelper.num(row, sourceRowMeta, "storagecost");
            BigDecimal stdPrice = ReportFunctionHelper.num(row, sourceRowMeta, "standardprice");
            BigDecimal price = ReportFunctionHelper.div(cost, qty, ReportFunctionHelper.DIV_SCALE);
            // With no quantity at all, the standard cost is zero, so diffcost equals the whole
            // cost.
            BigDecimal stdCost = qty == null ? BigDecimal.ZERO
                    : ReportFunctionHelper.round(stdPrice.multiply(qty), ReportFunctionHelper.DIV_SCALE);
            row.set(sourceRowMeta.getFieldIndex("price"), price);
            row.set(sourceRowMeta.getFieldIndex("standardcost"), stdCost);
            row.set(sourceRowMeta.getFieldIndex("diffcost"), cost.subtract(stdCost));
            row.set(sourceRowMeta.getFieldIndex("diffprice"), price.subtract(stdPrice));
            // For example, a row cost of 30 in a block total of 120 gives the rate of 30 to 120;
            // subtotal rows are measured against the same total.
            row.set(sourceRowMeta.getFieldIndex("rate"), ReportFunctionHelper.rate(cost, totalCost));
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
