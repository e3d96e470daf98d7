package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * Puts a rounding (tail) difference of an amount onto rows.
 */
public class TailDiffHelper {

    /**
     * Adds diff to the amount field of the rows, in place. toMaxRow: the whole difference goes to
     * the row with the largest weight (the first of equals); otherwise it is spread by weight at the
     * given scale and the rest goes to that row.
     */
    public static void tailDiff(List<RowX> rows, String weightField, String amountField, BigDecimal diff, int scale,
            RowMeta meta, boolean toMaxRow) {
        if (rows == null || rows.isEmpty() || diff == null || diff.signum() == 0) {
            return;
        }
        int weightIdx = meta.getFieldIndex(weightField);
        int amountIdx = meta.getFieldIndex(amountField);
        RowX maxRow = null;
        BigDecimal maxWeight = null;
        BigDecimal totalWeight = BigDecimal.ZERO;
        for (RowX row : rows) {
            BigDecimal weight = orZero(row.getBigDecimal(weightIdx));
            totalWeight = totalWeight.add(weight);
            if (maxRow == null || weight.compareTo(maxWeight) > 0) {
                maxRow = row;
                maxWeight = weight;
            }
        }
        BigDecimal rest = diff;
        if (!toMaxRow && totalWeight.signum() != 0) {
            for (RowX row : rows) {
                if (row == maxRow) {
                    continue;
                }
                BigDecimal share = diff.multiply(orZero(row.getBigDecimal(weightIdx)))
                        .divide(totalWeight, scale, RoundingMode.HALF_UP);
                row.set(amountIdx, orZero(row.getBigDecimal(amountIdx)).add(share));
                rest = rest.subtract(share);
            }
        }
        maxRow.set(amountIdx, orZero(maxRow.getBigDecimal(amountIdx)).add(rest));
    }

    private static BigDecimal orZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
