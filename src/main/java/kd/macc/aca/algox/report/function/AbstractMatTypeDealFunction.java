package kd.macc.aca.algox.report.function;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Moves a row to the material group of the chosen depth that contains its group: matTypeMap maps
 * that group's longnumber to "number / x"; the subclass writes x where it belongs.
 */
public abstract class AbstractMatTypeDealFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = " / ";

    private final Map<String, String> matTypeMap;
    private final String longNumberDLM;

    protected AbstractMatTypeDealFunction(Map<String, String> matTypeMap, String longNumberDLM) {
        this.matTypeMap = matTypeMap;
        this.longNumberDLM = longNumberDLM;
    }

    @Override
    public RowX map(RowX row) {
        int longNumberIndex = sourceRowMeta.getFieldIndex("longnumber");
        String longNumber = row.getString(longNumberIndex);
        String ancestor = findAncestor(longNumber);
        if (ancestor != null) {
            String value = matTypeMap.get(ancestor);
            int sep = value.indexOf(SEPARATOR);
            row.set(longNumberIndex, ancestor);
            row.set(sourceRowMeta.getFieldIndex("materialgroupnumber"), sep < 0 ? value : value.substring(0, sep));
            setGroup(row, sep < 0 ? "" : value.substring(sep + SEPARATOR.length()));
        }
        return row;
    }

    /** The deepest key that is the long number itself or one of its ancestors; null if none. */
    private String findAncestor(String longNumber) {
        if (longNumber == null || matTypeMap == null) {
            return null;
        }
        String found = null;
        for (String key : matTypeMap.keySet()) {
            if ((longNumber.equals(key) || longNumber.startsWith(key + longNumberDLM))
                    && (found == null || key.length() > found.length())) {
                found = key;
            }
        }
        return found;
    }

    /** Writes the second part of the group label ("number / x") into the row. */
    protected abstract void setGroup(RowX row, String labelTail);

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
