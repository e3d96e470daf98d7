// Stand-in for the host platform's DataSet row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);
    Object get(int index);
    Long getLong(String field);
    Long getLong(int index);
    BigDecimal getBigDecimal(String field);
    BigDecimal getBigDecimal(int index);
    String getString(String field);
    String getString(int index);
    Integer getInteger(String field);
    Integer getInteger(int index);
    Boolean getBoolean(String field);
    Boolean getBoolean(int index);
    Date getDate(String field);
    Date getDate(int index);
    RowMeta getRowMeta();
    /** A copy of the row's values in RowMeta column order. */
    Object[] values();
}
