// Stand-in for the host platform's AlgoX row filter function.
package kd.bos.algox;

public abstract class FilterFunction extends RowFunction {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}
