// Stand-in for the host platform's AlgoX group reduce function.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction extends RowFunction {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
