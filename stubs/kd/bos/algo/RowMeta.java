// Stand-in for the host platform's DataSet column list; names match case-insensitively.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++)
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
    }

    public RowMeta(String[] names, DataType[] types) {
        this(toFields(names, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        Field[] fs = new Field[names.length];
        for (int i = 0; i < names.length; i++)
            fs[i] = new Field(names[i], types[i]);
        return fs;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Index of the column (first one of that name); -1, or an error when mustExist, if absent. */
    public int getFieldIndex(String name, boolean mustExist) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (mustExist)
                throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
            return -1;
        }
        return i;
    }

    public boolean hasField(String name) {
        return getFieldIndex(name, false) >= 0;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++)
            names[i] = fields[i].getName();
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String toString() {
        return Arrays.toString(fields);
    }
}
