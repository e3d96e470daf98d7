// Stand-in for the host platform's column types.
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algo.impl.Vals;

public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType StringType = new Basic("String", String.class);
    public static final DataType IntegerType = new Basic("Integer", Integer.class);
    public static final DataType LongType = new Basic("Long", Long.class);
    public static final DataType BigDecimalType = new Basic("BigDecimal", java.math.BigDecimal.class);
    public static final DataType DoubleType = new Basic("Double", Double.class);
    public static final DataType BooleanType = new Basic("Boolean", Boolean.class);
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType TimestampType = new Basic("Timestamp", java.sql.Timestamp.class);
    public static final DataType AnyType = new Basic("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    /** Converts a value to this type's Java type (null stays null). */
    public Object convert(Object v) {
        return Vals.convert(v, javaType);
    }

    public String toString() {
        return name + "Type";
    }

    private static final class Basic extends DataType {
        private static final long serialVersionUID = 1L;

        Basic(String name, Class<?> javaType) {
            super(name, javaType);
        }
    }
}
