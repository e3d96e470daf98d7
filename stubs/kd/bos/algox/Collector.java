// Stand-in for the host platform's AlgoX row collector handed to reduce functions.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
