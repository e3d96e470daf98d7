// Stand-in for the host platform's raw SQL access; the SQL runs as given on the embedded database.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.orm.impl.Store;
import kd.bos.orm.impl.Query;

public class DB {
    private DB() {
    }

    public static boolean execute(DBRoute route, String sql) {
        Store.update(sql, null);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        if (paramRows == null || paramRows.isEmpty())
            return new int[0];
        return Store.batch(sql, paramRows);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        Store.Result r = Store.query(sql, null);
        return Algo.create(algoKey).createDataSet(r.rows, Query.rowMeta(r.labels, r.types));
    }
}
