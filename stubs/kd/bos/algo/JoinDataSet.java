// Stand-in for the host platform's join builder (join/leftJoin -> on -> select -> finish).
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);
    JoinDataSet select(String[] leftFields, String[] rightFields);
    JoinDataSet select(String[] fields);
    DataSet finish();
}
