// Stand-in for the host platform's ORM query entry point.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.Query;
import kd.bos.orm.query.QFilter;

public interface ORM {
    static ORM create() {
        return new ORM() {
        };
    }

    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return Query.queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }
}
