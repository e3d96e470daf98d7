// Stand-in for the host platform's common base of AlgoX row functions (holds the input RowMeta).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class RowFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The input's layout, set when the function is added to a plan. */
    protected RowMeta sourceRowMeta;
}
