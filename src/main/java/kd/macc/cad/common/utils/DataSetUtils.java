package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

/**
 * DataSet helpers of the cost module.
 */
public class DataSetUtils {

    /** Rows of both sides, duplicates kept; a null side yields the other. */
    public static DataSet union(DataSet first, DataSet second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.union(second);
    }
}
