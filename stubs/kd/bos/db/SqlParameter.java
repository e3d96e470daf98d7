// Stand-in for the host platform's typed SQL parameter.
package kd.bos.db;

import java.io.Serializable;

public class SqlParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.name = name;
        this.dbType = sqlType;
        this.value = value;
    }

    public SqlParameter(int sqlType, Object value) {
        this(null, sqlType, value);
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
