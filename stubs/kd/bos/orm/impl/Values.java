// Stand-in for the host platform's value conversions between entity fields and the database.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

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

    public static Long toLong(Object v) {
        if (v == null)
            return null;
        if (v instanceof DynamicObject)
            return toLong(((DynamicObject) v).getPkValue());
        if (v instanceof Number)
            return ((Number) v).longValue();
        if (v instanceof Boolean)
            return (Boolean) v ? 1L : 0L;
        String s = v.toString().trim();
        if (s.isEmpty())
            return 0L;
        try {
            return new BigDecimal(s).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        if (v instanceof Double || v instanceof Float)
            return BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof Number)
            return BigDecimal.valueOf(((Number) v).longValue());
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date)
            return (Date) v;
        if (v instanceof Number)
            return new Date(((Number) v).longValue());
        String s = v.toString().trim();
        if (s.isEmpty())
            return null;
        String[] fmts = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String f : fmts) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f);
                df.setLenient(false);
                if (s.length() == f.replace("'", "").length())
                    return df.parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    /** Converts a value to the Java type of a metadata field type. */
    public static Object convert(Object v, String type) {
        if (v == null)
            return null;
        switch (type) {
        case "long": case "ref": return toLong(v);
        case "dec": return toDecimal(v);
        case "int": return v instanceof Integer ? v : Integer.valueOf(toLong(v).intValue());
        case "bool": return toBool(v);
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
