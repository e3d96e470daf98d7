package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Reconciliation reports: writes allocated minus calculated into a difference column of the row.
 */
public abstract class AbstractClacDiffDealFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /** Sets diffField = allocField - calcField (nulls as zero) and returns the difference. */
    protected BigDecimal fillDiff(RowX row, String diffField, String allocField, String calcField) {
        BigDecimal diff = ReportFunctionHelper.num(row, sourceRowMeta, allocField)
                .subtract(ReportFunctionHelper.num(row, sourceRowMeta, calcField));
        row.set(sourceRowMeta.getFieldIndex(diffField), diff);
        return diff;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
