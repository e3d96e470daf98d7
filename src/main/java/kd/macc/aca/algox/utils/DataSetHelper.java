package kd.macc.aca.algox.utils;

import kd.bos.algo.DataSet;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * DataSet 合并
 */
public class DataSetHelper {

    /** Rows of both sides, duplicates kept; columns match by name when the second has all the first's, else by position. */
    public static DataSet union(DataSet first, DataSet second) {
        if (first != null && second != null) {
            String[] names = first.getRowMeta().getFieldNames();
            for (String name : names) {
                if (!second.getRowMeta().hasField(name)) {
                    return DataSetUtils.union(first, second);
                }
            }
            second = second.select(names);
        }
        return DataSetUtils.union(first, second);
    }
}
