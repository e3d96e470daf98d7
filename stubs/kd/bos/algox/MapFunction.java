// Stand-in for the host platform's AlgoX map function.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class MapFunction extends RowFunction {
    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
