// Stand-in for the host platform's grouped aggregate AlgoX data set (keys plus aggregated columns).
package kd.bos.algox;

public interface AggDataSetX extends DataSetX {
    AggDataSetX sum(String field);
}
