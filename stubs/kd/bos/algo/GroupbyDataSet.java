// Stand-in for the host platform's group-by builder; aggregations change it in place.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);
    GroupbyDataSet sum(String field, String alias);
    GroupbyDataSet max(String field);
    GroupbyDataSet max(String field, String alias);
    GroupbyDataSet maxP(String orderField, String valueField);
    DataSet finish();
}
