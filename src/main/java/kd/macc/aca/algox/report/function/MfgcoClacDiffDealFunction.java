/*
 * For each row, amountdiff = allocamt - pdcurramount; for example, allocated 100 and calculated 95
 * give 5.
 */
package kd.macc.aca.algox.report.function;

import kd.bos.algox.RowX;

/**
 * 成本中心内分配与计算结果对账：金额差异（分配 - 计算）
 */
public class MfgcoClacDiffDealFunction extends AbstractClacDiffDealFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowX map(RowX row) {
        fillDiff(row, "amountdiff", "allocamt", "pdcurramount");
        return row;
    }
}
