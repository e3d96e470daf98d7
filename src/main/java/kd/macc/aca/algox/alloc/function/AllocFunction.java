/*
 * Base of grouped allocation steps: reduce passes each row of a group to the subclass's doAlloc,
 * one at a time and in iteration order, and doAlloc writes output through the collector. The
 * processor supplies para and may supply a result layout before running; without a layout, output
 * rows keep the input layout.
 */
package kd.macc.aca.algox.alloc.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.alloc.input.AllocDataParameter;

/**
 * 分配函数基类：按单据分组，组内每行交给 doAlloc 处理
 */
public abstract class AllocFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    protected AllocDataParameter para;

    private RowMeta resultRowMeta;

    /**
     * Subclasses decide what, if anything, to collect for the given row, reading their lookups
     * from para.
     */
    public abstract void doAlloc(RowX rowX, Collector collector);

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        for (RowX rowX : rows) {
            doAlloc(rowX, collector);
        }
    }

    /** The layout set by the processor, else that of the input rows. */
    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta != null ? resultRowMeta : sourceRowMeta;
    }

    public void setResultRowMeta(RowMeta resultRowMeta) {
        this.resultRowMeta = resultRowMeta;
    }

    /**
     * Set before the function runs, since doAlloc implementations read para.
     */
    public void setPara(AllocDataParameter para) {
        this.para = para;
    }
}
