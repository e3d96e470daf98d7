// Stand-in for the host platform's row predicate for DataSet.filter.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public FilterFunction() {
    }

    public abstract boolean test(Row row);
}
