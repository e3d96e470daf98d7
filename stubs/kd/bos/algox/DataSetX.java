// Stand-in for the host platform's AlgoX distributed data set (here a lazy plan node).
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.Output;

public interface DataSetX {
    RowMeta getRowMeta();

    DataSetX map(MapFunction f);

    DataSetX filter(String expr);

    DataSetX filter(FilterFunction f);

    GroupedDataSetX groupBy(String... fields);

    JoinDataSetX join(DataSetX right);

    JoinDataSetX leftJoin(DataSetX right);

    DataSetX union(DataSetX other);

    DataSetX select(String... fields);

    DataSetX addFields(Field[] fields, Object[] values);

    DataSetX removeFields(String... fields);

    DataSetX orderBy(String[] fields);

    /** Distinct rows over the given columns (only those columns are kept); no columns: whole rows. */
    DataSetX distinct(String... fields);

    void output(Output out);
}
