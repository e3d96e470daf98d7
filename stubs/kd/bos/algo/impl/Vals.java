// Stand-in for the host platform's value conversions and comparisons used by the DataSet engine.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.algo.DataType;

public final class Vals {
    private Vals() {
    }

    public static Object convert(Object v, Class<?> t) {
        if (v == null || t == Object.class || t.isInstance(v))
            return v;
        if (t == Long.class)
            return toLong(v);
        if (t == BigDecimal.class)
            return toBigDecimal(v);
        if (t == Integer.class)
            return toInteger(v);
        if (t == String.class)
            return toStr(v);
        if (t == Boolean.class)
            return toBoolean(v);
        if (t == Double.class) {
            BigDecimal d = toBigDecimal(v);
            return d == null ? null : d.doubleValue();
        }
        if (t == Timestamp.class) {
            Date d = toDate(v);
            return d == null ? null : new Timestamp(d.getTime());
        }
        if (t == Date.class)
            return toDate(v);
        return v;
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long)
            return (Long) v;
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).longValue();
        if (v instanceof Number)
            return ((Number) v).longValue();
        if (v instanceof Boolean)
            return (Boolean) v ? 1L : 0L;
        if (v instanceof Date)
            return ((Date) v).getTime();
        String s = v.toString().trim();
        if (s.isEmpty())
            return null;
        return new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal)
            return (BigDecimal) v;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
            return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof BigInteger)
            return new BigDecimal((BigInteger) v);
        if (v instanceof Number)
            return new BigDecimal(v.toString());
        if (v instanceof Boolean)
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        String s = v.toString().trim();
        if (s.isEmpty())
            return null;
        return new BigDecimal(s);
    }

    public static String toStr(Object v) {
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        return v.toString();
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return toBigDecimal(v).signum() != 0;
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date)
            return (Date) v;
        if (v instanceof Number)
            return new Date(((Number) v).longValue());
        if (v instanceof LocalDateTime)
            return Timestamp.valueOf((LocalDateTime) v);
        if (v instanceof LocalDate)
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        String s = v.toString().trim();
        if (s.isEmpty())
            return null;
        if (s.length() == 10)
            s = s + " 00:00:00";
        return Timestamp.valueOf(s.replace('T', ' '));
    }

    /** A key form of a value (grouping, joins, distinct) under which equal numbers of different types/scales match. */
    public static Object norm(Object v) {
        if (v instanceof Number && !(v instanceof BigDecimal && ((BigDecimal) v).signum() == 0)) {
            BigDecimal d = toBigDecimal(v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof BigDecimal)
            return BigDecimal.ZERO;
        if (v instanceof java.util.Date)
            return ((java.util.Date) v).getTime();
        return v;
    }

    /** The type of a Java value, AnyType for null or unknown classes. */
    public static DataType typeOf(Object v) {
        if (v instanceof String)
            return DataType.StringType;
        if (v instanceof Long)
            return DataType.LongType;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte)
            return DataType.IntegerType;
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float || v instanceof BigInteger)
            return DataType.BigDecimalType;
        if (v instanceof Boolean)
            return DataType.BooleanType;
        if (v instanceof Timestamp)
            return DataType.TimestampType;
        if (v instanceof Date)
            return DataType.DateType;
        return DataType.AnyType;
    }

    private static int numRank(DataType t) {
        if (t == DataType.IntegerType)
            return 1;
        if (t == DataType.LongType)
            return 2;
        if (t == DataType.BigDecimalType || t == DataType.DoubleType)
            return 3;
        return 0;
    }

    /** The common type of two column types (for union, case branches); AnyType counts as unknown. */
    public static DataType wider(DataType a, DataType b) {
        if (a == null || a == DataType.AnyType)
            return b == null ? DataType.AnyType : b;
        if (b == null || b == DataType.AnyType || a == b)
            return a;
        int ra = numRank(a), rb = numRank(b);
        if (ra > 0 && rb > 0)
            return ra >= rb ? (ra == 3 ? DataType.BigDecimalType : a) : (rb == 3 ? DataType.BigDecimalType : b);
        if ((a == DataType.DateType || a == DataType.TimestampType) && (b == DataType.DateType || b == DataType.TimestampType))
            return DataType.TimestampType;
        return a == DataType.StringType || b == DataType.StringType ? DataType.StringType : a;
    }

    public static boolean isNumericType(DataType t) {
        return numRank(t) > 0;
    }

    /** Equality as the expression '=' sees it: numbers numerically, a number and a numeric string numerically. */
    public static boolean eq(Object a, Object b) {
        if (a == null || b == null)
            return a == b;
        Integer c = cmp(a, b);
        return c != null ? c == 0 : a.equals(b);
    }

    /** Ordering of two non-null values; null when they cannot be compared. */
    public static Integer cmp(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a), y = toBoolean(b);
            return Boolean.compare(x, y);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a), y = num(b);
            if (x != null && y != null)
                return x.compareTo(y);
            return toStr(a).compareTo(toStr(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (a instanceof String && b instanceof String)
            return ((String) a).compareTo((String) b);
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            int r = ((Comparable) a).compareTo(b);
            return r;
        }
        return toStr(a).compareTo(toStr(b));
    }

    private static BigDecimal num(Object v) {
        try {
            return toBigDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Ordering for orderBy: nulls first, then cmp. */
    public static int order(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        Integer c = cmp(a, b);
        return c == null ? 0 : c;
    }

    /** Arithmetic on two values; null with a null operand, and on division by zero. */
    public static Object arith(char op, Object a, Object b) {
        if (a == null || b == null)
            return null;
        if (op == '+' && (a instanceof String || b instanceof String) && (num(a) == null || num(b) == null))
            return toStr(a) + toStr(b);
        boolean intA = a instanceof Integer || a instanceof Short || a instanceof Byte, intB = b instanceof Integer || b instanceof Short || b instanceof Byte;
        boolean longA = intA || a instanceof Long, longB = intB || b instanceof Long;
        if (op != '/' && longA && longB) {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            long r;
            switch (op) {
                case '+': r = x + y; break;
                case '-': r = x - y; break;
                case '*': r = x * y; break;
                default:
                    if (y == 0)
                        return null;
                    r = x % y;
            }
            return intA && intB && r == (int) r ? (Object) (int) r : (Object) r;
        }
        BigDecimal x = toBigDecimal(a), y = toBigDecimal(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '%': return y.signum() == 0 ? null : x.remainder(y);
            default:
                if (y.signum() == 0)
                    return null;
                BigDecimal q = x.divide(y, Math.max(10, x.scale()), RoundingMode.HALF_UP).stripTrailingZeros();
                return q.scale() < 0 ? q.setScale(0) : q;
        }
    }

    public static Object negate(Object v) {
        if (v == null)
            return null;
        if (v instanceof Integer)
            return -(Integer) v;
        if (v instanceof Long)
            return -(Long) v;
        return toBigDecimal(v).negate();
    }
}
