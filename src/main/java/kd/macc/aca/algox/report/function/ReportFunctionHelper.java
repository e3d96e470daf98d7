package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * Row access and arithmetic shared by the report functions.
 */
final class ReportFunctionHelper {

    /** Scale of quotients that have no precision column of their own. */
    static final int DIV_SCALE = 10;

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private ReportFunctionHelper() {
    }

    /** The column as a number, null (or a column the row lacks) as zero. */
    static BigDecimal num(RowX row, RowMeta meta, String field) {
        int i = meta.getFieldIndex(field, false);
        BigDecimal value = i < 0 ? null : row.getBigDecimal(i);
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Sets the column when the row has it. */
    static void set(RowX row, RowMeta meta, String field, Object value) {
        int i = meta.getFieldIndex(field, false);
        if (i >= 0) {
            row.set(i, value);
        }
    }

    /** The integer column (a precision), or def when it is absent, null or negative. */
    static int scale(RowX row, RowMeta meta, String field, int def) {
        int i = meta.getFieldIndex(field, false);
        Integer value = i < 0 ? null : row.getInteger(i);
        return value == null || value < 0 ? def : value;
    }

    /** a / b rounded half up; zero when either is null or zero. */
    static BigDecimal div(BigDecimal a, BigDecimal b, int scale) {
        if (a == null || a.signum() == 0 || b == null || b.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return a.divide(b, scale, RoundingMode.HALF_UP);
    }

    static BigDecimal round(BigDecimal value, int scale) {
        return value.signum() == 0 ? BigDecimal.ZERO : value.setScale(scale, RoundingMode.HALF_UP);
    }

    /** part / base as a percentage text with two decimals, e.g. "12.50%"; "" when base is zero. */
    static String rate(BigDecimal part, BigDecimal base) {
        if (base == null || base.signum() == 0) {
            return "";
        }
        return part.multiply(HUNDRED).divide(base, 2, RoundingMode.HALF_UP).toPlainString() + "%";
    }
}
