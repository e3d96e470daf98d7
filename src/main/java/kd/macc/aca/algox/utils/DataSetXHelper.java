/*
 * Unions DataSetX sides whose columns may differ. union selects the second side's columns in the
 * first's order when it has all of them, else unions by position. unionAligned first gives each
 * side, with type defaults, the columns only the other has, then selects the second in the first's
 * order: sides (a, b) and (b, c) become (a, b, c) and (b, c, a), reordered to (a, b, c).
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

/**
 * DataSetX 合并
 */
public class DataSetXHelper {

    /** Union of two sides; columns match by name when the second has all the first's, else by position. A null side yields the other. */
    public static DataSetX union(DataSetX first, DataSetX second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        String[] names = first.getRowMeta().getFieldNames();
        for (String name : names) {
            // One missing name drops back to a positional union.
            if (!second.getRowMeta().hasField(name)) {
                return first.union(second);
            }
        }
        // Columns only the second side has are dropped by the select.
        return first.union(second.select(names));
    }

    /** Union of sides with different columns: missing ones are added (numbers 0, else null), first side's order. */
    public static DataSetX unionIfRowDiff(DataSetX first, DataSetX second) {
        return unionAligned(first, second, false);
    }

    /** As unionIfRowDiff, but added text columns hold "" instead of null. */
    public static DataSetX unionIfRowDiffStrDefaultEmpty(DataSetX first, DataSetX second) {
        return unionAligned(first, second, true);
    }

    private static DataSetX unionAligned(DataSetX first, DataSetX second, boolean strDefaultEmpty) {
        if (first == null || second == null) {
            // With a null side, the other is returned as it is, no columns added.
            return union(first, second);
        }
        // Both metas are taken before either side changes, so the second side gets only the first
        // side's own columns.
        RowMeta firstMeta = first.getRowMeta();
        RowMeta secondMeta = second.getRowMeta();
        first = addMissingFields(first, firstMeta, secondMeta, strDefaultEmpty);
        second = addMissingFields(second, secondMeta, firstMeta, strDefaultEmpty);
        // After both additions the sides hold the same names, so this select always finds each
        // one.
        return first.union(second.select(first.getRowMeta().getFieldNames()));
    }

    private static DataSetX addMissingFields(DataSetX dsx, RowMeta own, RowMeta other, boolean strDefaultEmpty) {
        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field field : other.getFields()) {
            if (own.getFieldIndex(field.getName(), false) < 0) {
                fields.add(new Field(field.getName(), field.getDataType()));
                values.add(defaultValue(field.getDataType(), strDefaultEmpty));
            }
        }
        if (fields.isEmpty()) {
            return dsx;
        }
        return dsx.addFields(fields.toArray(new Field[0]), values.toArray());
    }

    /**
     * Decimal, long and integer columns get zero, text gets "" only when asked, and any other type
     * (dates, booleans, null-flag text) gets null.
     */
    private static Object defaultValue(DataType type, boolean strDefaultEmpty) {
        if (type == DataType.BigDecimalType) {
            return BigDecimal.ZERO;
        }
        if (type == DataType.LongType) {
            return 0L;
        }
        if (type == DataType.IntegerType) {
            return 0;
        }
        if (type == DataType.StringType && strDefaultEmpty) {
            return "";
        }
        return null;
    }
}
