package kd.macc.aca.algox.utils;

import kd.bos.algo.DataSet;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * DataSet 合并
 */
public class DataSetHelper {

    /** Rows of both sides, duplicates kept; a null side yields the other. */
    public static DataSet union(DataSet first, DataSet second) {
        return DataSetUtils.union(first, second);
    }
}
