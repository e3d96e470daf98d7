/*
 * Overloads are chosen by the argument's static type; the Object overload dispatches on the
 * runtime type to the String, BigDecimal, array, Collection and Map tests, so a value held as
 * Object gets the same answer as the typed call.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Emptiness tests of the cost module: null, blank, empty containers and numeric zero (also "0" as
 * text) are empty.
 */
public class CadEmptyUtils {

    public static boolean isEmpty(String value) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        // Text that parses as a number is empty when its value is zero, so "0", "0.00" and "-0"
        // are empty while "abc" is not.
        try {
            return new BigDecimal(value.trim()).signum() == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isEmpty(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Only null counts; the object's fields are not inspected.
     */
    public static boolean isEmpty(DynamicObject value) {
        return value == null;
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return isEmpty((String) value);
        }
        if (value instanceof BigDecimal) {
            return isEmpty((BigDecimal) value);
        }
        if (value instanceof Number) {
            // Long, Integer, Double and other Number types compare through doubleValue, so 0L and
            // 0.0 are empty while NaN is not.
            return ((Number) value).doubleValue() == 0D;
        }
        if (value instanceof Object[]) {
            return isEmpty((Object[]) value);
        }
        if (value instanceof Collection) {
            return isEmpty((Collection<?>) value);
        }
        if (value instanceof Map) {
            return isEmpty((Map<?, ?>) value);
        }
        // Any other non-null type, such as a DynamicObject or Date, is not empty.
        return false;
    }

    /** Null-safe string equality; two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
