// Stand-in for the host platform's AlgoX job session: fromInput/output build a plan, commit runs it.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public interface JobSession {
    /** Several inputs are read as one data set (their rows appended in order). */
    DataSetX fromInput(Input... inputs);

    void commit(long timeout, TimeUnit unit);

    DataSet readDataSet(String outputId);
}
