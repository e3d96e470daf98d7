/*
 * Debug tracing that writes data set rows as text to an IInfoMsgHandler. logDataSet reads a copy
 * of a local DataSet right away and sends one message holding the title, the column names and one
 * line per matching row. logDataSetX instead wraps a DataSetX in a pass-through map, so each
 * matching row is sent as its own message when the job runs. Both match rows by comparing the
 * column's String.valueOf with the wanted text.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 调试跟踪：把中间数据写入信息处理器
 */
public class AcaDataSetXLogUtil {

    /**
     * Holds every row in memory, in iteration order, so they can be walked again.
     */
    public static List<RowX> getListFromIterable(Iterable<RowX> rows) {
        List<RowX> list = new ArrayList<>();
        for (RowX row : rows) {
            list.add(row);
        }
        return list;
    }

    /** Writes every row of a copy of ds under the title. */
    public static void logDataSet(DataSet ds, String title, IInfoMsgHandler handler) {
        logDataSet(ds, null, null, title, handler);
    }

    /** Writes the rows of a copy of ds whose debugColName column equals debugColVal (all without a column). */
    public static void logDataSet(DataSet ds, String debugColName, String debugColVal, String title,
            IInfoMsgHandler handler) {
        // Without a data set or a handler nothing is written.
        if (ds == null || handler == null) {
            return;
        }
        RowMeta meta = ds.getRowMeta();
        int colIndex = debugColName == null ? -1 : meta.getFieldIndex(debugColName, false);
        // A named column the rows lack logs nothing; only a null name logs every row.
        if (debugColName != null && colIndex < 0) {
            return;
        }
        String[] names = meta.getFieldNames();
        StringBuilder sb = new StringBuilder(title).append('\n').append(Arrays.toString(names)).append('\n');
        // A copy is iterated, leaving ds for the caller.
        DataSet copy = ds.copy();
        try {
            for (Row row : copy) {
                // String comparison lets a Long 5 match "5"; a null cell never matches.
                if (colIndex >= 0 && !matches(row.get(names[colIndex]), debugColVal)) {
                    continue;
                }
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = row.get(names[i]);
                }
                sb.append(Arrays.toString(values)).append('\n');
            }
        } finally {
            copy.close();
        }
        // All rows go out as one message, built wholly in memory first.
        handler.dealInfoMsg(sb.toString());
    }

    /** Passes the rows through; those whose debugColName column equals debugColVal are written when the job runs. */
    public static DataSetX logDataSetX(DataSetX dsx, String debugColName, String debugColVal, String title,
            IInfoMsgHandler handler) {
        // Unlike logDataSet, a null column name here logs nothing and hands back dsx unchanged.
        if (dsx == null || handler == null || debugColName == null
                || dsx.getRowMeta().getFieldIndex(debugColName, false) < 0) {
            return dsx;
        }
        // The map only runs when the job executes, so rows are written then, not by this call.
        return dsx.map(new LogMapFunction(debugColName, debugColVal, title, handler));
    }

    private static boolean matches(Object value, String expected) {
        return value != null && String.valueOf(value).equals(expected);
    }

    private static class LogMapFunction extends MapFunction {
        private static final long serialVersionUID = 1L;
        private final String colName;
        private final String colVal;
        private final String title;
        private final IInfoMsgHandler handler;

        LogMapFunction(String colName, String colVal, String title, IInfoMsgHandler handler) {
            this.colName = colName;
            this.colVal = colVal;
            this.title = title;
            this.handler = handler;
        }

        @Override
        public RowX map(RowX row) {
            // The column index is looked up by name for every row.
            if (matches(row.get(sourceRowMeta.getFieldIndex(colName)), colVal)) {
                Object[] values = new Object[sourceRowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                // One message per matching row; the title is followed directly by the names with
                // no separator.
                handler.dealInfoMsg(title + Arrays.toString(sourceRowMeta.getFieldNames()) + Arrays.toString(values)
                        + "\n");
            }
            return row;
        }

        @Override
        public RowMeta getResultRowMeta() {
            // The incoming layout is returned unchanged, so rows pass through as they came.
            return sourceRowMeta;
        }
    }
}
