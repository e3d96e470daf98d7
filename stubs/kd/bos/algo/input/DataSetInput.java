// Stand-in for the host platform's job input fed from a DataSet.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet ds) {
        this.dataSet = ds;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
