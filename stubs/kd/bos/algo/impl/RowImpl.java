// Stand-in for the host platform's DataSet row over an Object[].
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class RowImpl implements Row {
    private final RowMeta meta;
    private final Object[] v;

    public RowImpl(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.v = values;
    }

    public Object get(String field) {
        return v[meta.getFieldIndex(field)];
    }

    public Long getLong(String field) {
        return Vals.toLong(get(field));
    }

    public Long getLong(int index) {
        return Vals.toLong(v[index]);
    }

    public BigDecimal getBigDecimal(String field) {
        return Vals.toBigDecimal(get(field));
    }

    public String getString(String field) {
        return Vals.toStr(get(field));
    }

    public Integer getInteger(String field) {
        return Vals.toInteger(get(field));
    }

    public Boolean getBoolean(String field) {
        return Vals.toBoolean(get(field));
    }

    public Date getDate(String field) {
        return Vals.toDate(get(field));
    }

    public Object[] values() {
        return v.clone();
    }

    public String toString() {
        return Arrays.toString(v);
    }
}
