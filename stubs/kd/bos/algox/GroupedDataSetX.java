// Stand-in for the host platform's grouped AlgoX data set (result of DataSetX.groupBy).
package kd.bos.algox;

public interface GroupedDataSetX {
    DataSetX reduceGroup(GroupReduceFunction f);

    AggDataSetX sum(String field);

    AggDataSetX max(String field);
}
