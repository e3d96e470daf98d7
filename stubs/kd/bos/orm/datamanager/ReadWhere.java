// Stand-in for the host platform's raw read condition on an entity's own table.
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.SqlParameter;

public class ReadWhere {
    private final String whereSql;
    private final List<SqlParameter> params;

    public ReadWhere(String whereSql, List<SqlParameter> params) {
        this.whereSql = whereSql;
        this.params = params;
    }

    public String getWhereSql() {
        return whereSql;
    }

    public List<SqlParameter> getParams() {
        return params;
    }
}
