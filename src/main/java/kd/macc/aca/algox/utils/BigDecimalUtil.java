package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

import kd.macc.aca.algox.costcalc.ActCostCalcContext;

/**
 * BigDecimal 空值与范围处理
 */
public class BigDecimalUtil {

    /** Integer digits an amount column holds: precision minus scale. */
    private static final int MAX_INT_DIGITS =
            ActCostCalcContext.DEFAULT_AMT_PRECISION - ActCostCalcContext.DEFAULT_AMT_SCALE;

    public static BigDecimal getOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Null -> 0; other numbers and numeric text are converted. */
    public static BigDecimal getOrZero(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /** Compares with null taken as zero. */
    public static int compareTo(BigDecimal a, BigDecimal b) {
        return getOrZero(a).compareTo(getOrZero(b));
    }

    /** True when the value has more integer digits than an amount column stores. */
    public static boolean isOutOfRange(BigDecimal value) {
        if (value == null || value.signum() == 0) {
            return false;
        }
        return value.precision() - value.scale() > MAX_INT_DIGITS;
    }

    /** Plain text for messages; null gives "0". */
    public static String toString(BigDecimal value) {
        return getOrZero(value).toPlainString();
    }
}
