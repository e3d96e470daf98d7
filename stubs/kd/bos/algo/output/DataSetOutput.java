// Stand-in for the host platform's job output read back as a DataSet.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput implements Output {
    private final String id = "out-" + UUID.randomUUID();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta meta) {
        this.rowMeta = meta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
