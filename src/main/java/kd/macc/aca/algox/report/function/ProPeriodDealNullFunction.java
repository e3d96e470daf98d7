/*
 * Replaces every null value in a BigDecimal-typed column with zero, matching field positions to
 * row positions. Other types and non-null values stay as they are, so later arithmetic sees 0
 * instead of null.
 */
package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 产品期间成本对比：左关联后为空的数值列（如 curcalcomqty、cmpcalcomqty）置 0
 */
public class ProPeriodDealNullFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowX map(RowX row) {
        Field[] fields = sourceRowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (row.get(i) == null && fields[i].getDataType() == DataType.BigDecimalType) {
                row.set(i, BigDecimal.ZERO);
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
