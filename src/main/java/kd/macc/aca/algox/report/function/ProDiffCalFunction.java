/*
 * Compares two periods for each product or material group. The group's rows are buffered, and the
 * completed quantities are taken from the first finalResult row whose quantities are not both
 * zero. Then fillPeriod fills unit use, price and unit cost for the current (cur) and comparison
 * (cmp) period of each row. The rounded difference of the unit costs and its rate are added, and
 * every row is emitted.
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
 * 产品期间成本对比：按产品（或物料组）计算两期单位耗用、单价、单位成本及差异、差异率
 */
public class ProDiffCalFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public ProDiffCalFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The rows are buffered because the group quantities must be known before any row is
        // computed.
        List<RowX> list = new ArrayList<>();
        // The product (or group) row carries the completed quantities of the whole group.
        BigDecimal groupCurQty = BigDecimal.ZERO;
        BigDecimal groupCmpQty = BigDecimal.ZERO;
        for (RowX row : rows) {
            list.add(row);
            // Later finalResult rows are read only while both group quantities are still zero.
            if ("finalResult".equals(row.getString(sourceRowMeta.getFieldIndex("type"))) && groupCurQty.signum() == 0
                    && groupCmpQty.signum() == 0) {
                groupCurQty = ReportFunctionHelper.num(row, sourceRowMeta, "curcalcomqty");
                groupCmpQty = ReportFunctionHelper.num(row, sourceRowMeta, "cmpcalcomqty");
            }
        }
        for (RowX row : list) {
            // Each row rounds with its own priceprecision, or DIV_SCALE if the row has none.
            int priceScale = ReportFunctionHelper.scale(row, sourceRowMeta, "priceprecision", ReportFunctionHelper.DIV_SCALE);
            BigDecimal curUnitCost = fillPeriod(row, "cur", groupCurQty, priceScale);
            BigDecimal cmpUnitCost = fillPeriod(row, "cmp", groupCmpQty, priceScale);
            // The difference is taken from the unrounded unit costs and then rounded; the rate is
            // measured against the comparison-period unit cost.
            BigDecimal diff = ReportFunctionHelper.round(curUnitCost.subtract(cmpUnitCost), priceScale);
            row.set(sourceRowMeta.getFieldIndex("cmpdiff"), diff);
            row.set(sourceRowMeta.getFieldIndex("diffrate"), ReportFunctionHelper.rate(diff, cmpUnitCost));
            collector.collect(row);
        }
    }

    /** Unit use, price and unit cost of one period (prefix cur or cmp); returns the unit cost. */
    private BigDecimal fillPeriod(RowX row, String p, BigDecimal groupQty, int priceScale) {
        BigDecimal calQty = ReportFunctionHelper.num(row, sourceRowMeta, p + "calcomqty");
        // A row without its own completed quantity falls back to the group's; for example, comqty
        // 30 and comcost 60 with group quantity 10 give comuse 3, price 2 and unit cost 6.
        if (calQty.signum() == 0) {
            calQty = groupQty;
        }
        BigDecimal qty = ReportFunctionHelper.num(row, sourceRowMeta, p + "comqty");
        BigDecimal cost = ReportFunctionHelper.num(row, sourceRowMeta, p + "comcost");
        BigDecimal unitCost = ReportFunctionHelper.div(cost, calQty, ReportFunctionHelper.DIV_SCALE);
        row.set(sourceRowMeta.getFieldIndex(p + "comuse"), ReportFunctionHelper.div(qty, calQty, ReportFunctionHelper.DIV_SCALE));
        // Price is per unit of material quantity, not per unit of product.
        row.set(sourceRowMeta.getFieldIndex(p + "price"), ReportFunctionHelper.div(cost, qty, priceScale));
        row.set(sourceRowMeta.getFieldIndex(p + "comunitcost"), unitCost);
        row.set(sourceRowMeta.getFieldIndex(p + "comunitcostview"), ReportFunctionHelper.round(unitCost, priceScale));
        return unitCost;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
