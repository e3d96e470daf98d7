/*
 * For each row, computes actual unit use and price, the standard quantity and amount scaled by the
 * product quantity convproqty, and the total difference per product and per unit with its rate.
 * Detail rows also get the material difference split into a quantity part and a price part.
 * Amounts use the row's amtprecision and prices its priceprecision, each falling back to DIV_SCALE
 * when the row has none.
 */
package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 产品实际/标准成本对比：单位耗用、单价、标准用量、数量差异、价格差异、总差异及差异率
 */
public class ProCostCmpAnalCalFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowX map(RowX row) {
        RowMeta m = sourceRowMeta;
        int amtScale = ReportFunctionHelper.scale(row, m, "amtprecision", ReportFunctionHelper.DIV_SCALE);
        int priceScale = ReportFunctionHelper.scale(row, m, "priceprecision", ReportFunctionHelper.DIV_SCALE);
        BigDecimal proQty = ReportFunctionHelper.num(row, m, "convproqty");
        BigDecimal convAmt = ReportFunctionHelper.num(row, m, "convamt");
        BigDecimal convQty = ReportFunctionHelper.num(row, m, "convqty");
        // cmpconvamt, cmpcomuse and cmpprice are standards per unit of product.
        BigDecimal cmpUnitAmt = ReportFunctionHelper.num(row, m, "cmpconvamt");
        BigDecimal cmpComUse = ReportFunctionHelper.num(row, m, "cmpcomuse");
        BigDecimal cmpPrice = ReportFunctionHelper.num(row, m, "cmpprice");

        // Price per unit of material: actual amount over actual material quantity.
        BigDecimal price = ReportFunctionHelper.div(convAmt, convQty, priceScale);
        // Standard quantity for the actual output; for example, 2 per unit times 10 units gives
        // 20.
        BigDecimal cmpConvQty = ReportFunctionHelper.round(cmpComUse.multiply(proQty), ReportFunctionHelper.DIV_SCALE);
        BigDecimal cmpAmt = ReportFunctionHelper.round(cmpUnitAmt.multiply(proQty), amtScale);
        BigDecimal convUnitAmt = ReportFunctionHelper.div(convAmt, proQty, priceScale);
        row.set(m.getFieldIndex("comuse"), ReportFunctionHelper.div(convQty, proQty, ReportFunctionHelper.DIV_SCALE));
        row.set(m.getFieldIndex("price"), price);
        row.set(m.getFieldIndex("cmpconvqty"), cmpConvQty);
        // Detail rows with an actual or a standard quantity split the material difference into
        // quantity and price parts; sum rows already hold the summed parts of their details.
        if ("detail".equals(row.getString(m.getFieldIndex("datatype"))) && (convQty.signum() != 0 || cmpComUse.signum() != 0)) {
            // For example, convQty 22, standard quantity 20 and cmpPrice 3 give matqtydiff 6; with
            // convAmt 70, matamtdiff = 70 - 22 * 3 = 4. The two parts add up to 70 - 20 * 3 = 10.
            row.set(m.getFieldIndex("matqtydiff"), ReportFunctionHelper.round(convQty.subtract(cmpConvQty).multiply(cmpPrice), amtScale));
            row.set(m.getFieldIndex("matamtdiff"), ReportFunctionHelper.round(convAmt.subtract(convQty.multiply(cmpPrice)), amtScale));
        }
        // For example, convAmt 70 against a standard of 6 per unit times 10 units (60) gives
        // alldiff 10, and the rate is taken of 10 against 60.
        BigDecimal allDiff = ReportFunctionHelper.round(convAmt, amtScale).subtract(cmpAmt);
        row.set(m.getFieldIndex("convamtshow"), convUnitAmt);
        row.set(m.getFieldIndex("cmpconvamtshow"), ReportFunctionHelper.round(cmpUnitAmt, priceScale));
        row.set(m.getFieldIndex("alldiff"), allDiff);
        // The same difference per unit of product, both sides at price precision.
        row.set(m.getFieldIndex("alldiffshow"), convUnitAmt.subtract(ReportFunctionHelper.round(cmpUnitAmt, priceScale)));
        row.set(m.getFieldIndex("alldiffrate"), ReportFunctionHelper.rate(allDiff, cmpAmt));
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
