package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;

import kd.bos.algox.RowX;

/**
 * 材料耗用分配与计算结果对账：数量差异、金额差异（分配 - 计算）
 */
public class MatClacDiffDealFunction extends AbstractClacDiffDealFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowX map(RowX row) {
        BigDecimal qtyDiff = fillDiff(row, "qtydiff", "qty", "pdcurrqty");
        // The quantity difference is kept to the material unit's precision when the row has one.
        int precision = ReportFunctionHelper.scale(row, sourceRowMeta, "precision", -1);
        if (precision >= 0) {
            row.set(sourceRowMeta.getFieldIndex("qtydiff"), ReportFunctionHelper.round(qtyDiff, precision));
        }
        fillDiff(row, "amountdiff", "amount", "pdcurramount");
        return row;
    }
}
