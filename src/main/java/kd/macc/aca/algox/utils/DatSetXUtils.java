package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * algox 行与本地 DataSet 的转换
 */
public class DatSetXUtils {

    /** A local DataSet of the rows of one reduce group, laid out as meta; algoKey may be null. */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String algoKey, RowMeta meta) {
        int count = meta.getFieldCount();
        List<Object[]> data = new ArrayList<>();
        for (RowX row : rows) {
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            data.add(values);
        }
        return Algo.create(algoKey == null ? DatSetXUtils.class.getName() : algoKey)
                .createDataSet(data.iterator(), meta);
    }
}
