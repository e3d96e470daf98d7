// Stand-in for the host platform's DataSet factory (in-memory engine).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

public abstract class Algo {
    public static Algo create(String algoKey) {
        return new Algo() {
        };
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext())
            list.add(rows.next());
        return MemDataSet.of(meta, list);
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta meta) {
        return createDataSet(rows.iterator(), meta);
    }
}
