// Stand-in for the host platform's AlgoX join builder (join/leftJoin -> on -> select).
package kd.bos.algox;

public interface JoinDataSetX {
    JoinDataSetX on(String leftField, String rightField);

    DataSetX select(String[] leftFields, String[] rightFields);
}
