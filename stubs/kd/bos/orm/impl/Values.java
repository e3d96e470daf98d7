// Stand-in for the host platform's value conversions between entity fields and the database.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.impl.Vals;
import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    public static Object defaultOf(String type) {
        switch (type) {
        case "long": case "ref": return 0L;
        case "dec": return BigDecimal.ZERO;
        case "int": return 0;
        case "bool": return Boolean.FALSE;
        case "date": return null;
        default: return "";
        }
    }

    private static boolean blank(Object v) {
        return v instanceof String && ((String) v).trim().isEmpty();
    }

    /** As Vals.toLong, but a DynamicObject gives its id and blank text 0. */
    public static Long toLong(Object v) {
        if (v instanceof DynamicObject)
            return toLong(((DynamicObject) v).getPkValue());
        return blank(v) ? Long.valueOf(0L) : Vals.toLong(v);
    }

    public static BigDecimal toDecimal(Object v) {
        return blank(v) ? BigDecimal.ZERO : Vals.toBigDecimal(v);
    }

    /** As Vals.toDate, but a parsed value is a plain Date, as entity fields hold. */
    public static Date toDate(Object v) {
        Date d = Vals.toDate(v);
        return d == null || v instanceof Date ? d : new Date(d.getTime());
    }

    /** Converts a value to the Java type of a metadata field type. */
    public static Object convert(Object v, String type) {
        if (v == null)
            return null;
        switch (type) {
        case "long": case "ref": return toLong(v);
        case "dec": return toDecimal(v);
        case "int": return v instanceof Integer ? v : Integer.valueOf(toLong(v).intValue());
        case "bool": return Vals.toBoolean(v);
        case "date": return toDate(v);
        case "str": case "text": return v instanceof DynamicObject ? String.valueOf(toLong(v))
                : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        default: return v;
        }
    }

    /** The value written to the column of a field of the given type. */
    public static Object dbValue(Object v, String type) {
        Object c = convert(v, type);
        if (c instanceof Date)
            return new java.sql.Timestamp(((Date) c).getTime());
        return c;
    }
}
