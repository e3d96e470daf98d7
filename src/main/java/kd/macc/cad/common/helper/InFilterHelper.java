package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Queries with a large "in" list, split into batches whose results are united.
 */
public class InFilterHelper {

    private static final int BATCH_SIZE = 5000;

    /** Rows of the entity matching the base filter and "inField in ids"; the base filter is not changed. */
    public static DataSet queryDataSetIn(String entityName, String selectFields, QFilter baseFilter, String inField,
            ArrayList<Long> ids) {
        String algoKey = InFilterHelper.class.getName() + ".queryDataSetIn";
        if (ids.isEmpty()) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields,
                    new QFilter[] { baseFilter, new QFilter(inField, "in", ids) }, null);
        }
        DataSet result = null;
        for (List<Long> batch : Lists.partition(ids, BATCH_SIZE)) {
            DataSet part = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields,
                    new QFilter[] { baseFilter, new QFilter(inField, "in", new ArrayList<>(batch)) }, null);
            result = DataSetUtils.union(result, part);
        }
        return result;
    }
}
