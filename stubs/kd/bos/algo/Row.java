// Stand-in for the host platform's DataSet row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);
    Long getLong(String field);
    Long getLong(int index);
    BigDecimal getBigDecimal(String field);
    String getString(String field);
    Integer getInteger(String field);
    Boolean getBoolean(String field);
    Date getDate(String field);
    /** A copy of the row's values in RowMeta column order. */
    Object[] values();
}
