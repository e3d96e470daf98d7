/*
 * Fills both sides of the unit cost comparison on each row. The base side uses the conv columns
 * and totalConvProQty; the comparison side uses the cmpconv columns and totalCmpConvProQty. The
 * merging reducer calls fill for its merged rows as well.
 */
package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 产品单位成本对比：逐行计算本期/对比期的单位成本、单位耗用、单价（按产品产量及全部产品总产量）
 */
public class ProUnitCostComCalcFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Product quantity over all products, the same for every row; it is the divisor for unitcost
     * and unitcount.
     */
    private final BigDecimal totalConvProQty;
    private final BigDecimal totalCmpConvProQty;

    public ProUnitCostComCalcFunction(BigDecimal totalConvProQty, BigDecimal totalCmpConvProQty) {
        this.totalConvProQty = totalConvProQty;
        this.totalCmpConvProQty = totalCmpConvProQty;
    }

    @Override
    public RowX map(RowX row) {
        fill(row, sourceRowMeta, "", "conv", "pro", totalConvProQty);
        fill(row, sourceRowMeta, "cmp", "cmpconv", "procmp", totalCmpConvProQty);
        return row;
    }

    /**
     * One side of the comparison, e.g. for the base side (p "", source "conv", pro "pro"):
     * totalcost/totalcount = convamt/convqty, unitcost/unitcount per unit of all products,
     * prounitcost/prounitcount per unit of this row's product, unitprice = convamt / convqty.
     */
    static void fill(RowX row, RowMeta m, String p, String source, String pro, BigDecimal totalProQty) {
        BigDecimal amt = ReportFunctionHelper.num(row, m, source + "amt");
        BigDecimal qty = ReportFunctionHelper.num(row, m, source + "qty");
        BigDecimal proQty = ReportFunctionHelper.num(row, m, source + "proqty");
        int scale = ReportFunctionHelper.DIV_SCALE;
        // For example, convamt 120, convqty 40, convproqty 10 and a total of 50 give totalcost
        // 120, totalcount 40, unitcost 2.4, unitcount 0.8, prounitcost 12, prounitcount 4 and
        // unitprice 3; the comparison side writes to cmp- and procmp- columns.
        row.set(m.getFieldIndex(p + "totalcost"), amt);
        row.set(m.getFieldIndex(p + "totalcount"), qty);
        row.set(m.getFieldIndex(p + "unitcost"), ReportFunctionHelper.div(amt, totalProQty, scale));
        row.set(m.getFieldIndex(p + "unitcount"), ReportFunctionHelper.div(qty, totalProQty, scale));
        row.set(m.getFieldIndex(pro + "unitcost"), ReportFunctionHelper.div(amt, proQty, scale));
        row.set(m.getFieldIndex(pro + "unitcount"), ReportFunctionHelper.div(qty, proQty, scale));
        row.set(m.getFieldIndex(p + "unitprice"), ReportFunctionHelper.div(amt, qty, scale));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
