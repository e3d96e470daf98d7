// Stand-in for the host platform's AlgoX row: values by position, typed getters convert like Row's.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.impl.Vals;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    RowX(Object[] values) {
        this.values = values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public Object get(int i) {
        return values[i];
    }

    public void set(int i, Object value) {
        values[i] = value;
    }

    public String getString(int i) {
        return Vals.toStr(values[i]);
    }

    public BigDecimal getBigDecimal(int i) {
        return Vals.toBigDecimal(values[i]);
    }

    public Long getLong(int i) {
        return Vals.toLong(values[i]);
    }

    public Integer getInteger(int i) {
        return Vals.toInteger(values[i]);
    }

    public Boolean getBoolean(int i) {
        return Vals.toBoolean(values[i]);
    }

    public Date getDate(int i) {
        return Vals.toDate(values[i]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
