// Stand-in for the host platform's single-pass in-memory DataSet.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();
    boolean isEmpty();
    DataSet copy();
    void close();
    DataSet select(String fieldList);
    DataSet select(String[] fields);
    DataSet filter(String expr);
    DataSet filter(FilterFunction f);
    DataSet addField(String expr, String alias);
    DataSet addFields(String[] exprs, String[] aliases);
    DataSet addNullField(String... names);
    DataSet removeFields(String... names);
    DataSet orderBy(String[] fields);
    DataSet distinct();
    DataSet union(DataSet other);
    DataSet union(DataSet[] others);
    DataSet executeSql(String sql);
    GroupbyDataSet groupBy(String[] fields);
    JoinDataSet join(DataSet right);
    JoinDataSet join(DataSet right, JoinType type);
    JoinDataSet leftJoin(DataSet right);
}
