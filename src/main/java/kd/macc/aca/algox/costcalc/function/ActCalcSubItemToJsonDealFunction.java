/*
 * Reduces each group of sub-element detail rows to a single row. That row holds the key columns
 * from the group's first row plus a subjson column containing every row's element and amounts as a
 * JSON array of ActSubItemRow, in input order. ActCalcSubItemElementFunction later parses that
 * column back with JSON.parseArray.
 */
package kd.macc.aca.algox.costcalc.function;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;

/**
 * Turns the element/sub-element items of one detail key into one row holding the key and the items
 * as JSON ("subjson").
 */
public class ActCalcSubItemToJsonDealFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Taken from the first row only; all of these columns must exist in the source meta.
     */
    private static final String[] KEY_FIELDS = { "costObjectId", "relaCostObjectId", "subelement", "subMatId",
            "subMatVerId", "subMatAuxId", "calckeycol" };

    private RowMeta resultRowMeta;

    @Override
    public RowMeta getResultRowMeta() {
        // Built once: the key columns are copied from the source meta, and subjson is added as the
        // last, string-typed column.
        if (resultRowMeta == null) {
            Field[] sourceFields = sourceRowMeta.getFields();
            Field[] fields = new Field[KEY_FIELDS.length + 1];
            for (int i = 0; i < KEY_FIELDS.length; i++) {
                fields[i] = sourceFields[sourceRowMeta.getFieldIndex(KEY_FIELDS[i])];
            }
            fields[KEY_FIELDS.length] = new Field("subjson", DataType.StringType);
            resultRowMeta = new RowMeta(fields);
        }
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX keyRow = null;
        List<ActSubItemRow> subItemRows = new ArrayList<>();
        for (RowX row : iterable) {
            keyRow = keyRow == null ? row : keyRow;
            // Null amounts turn into zero inside the setters, while the element ids keep whatever
            // value the row holds, null included.
            ActSubItemRow item = new ActSubItemRow();
            item.setSelement(row.getLong(sourceRowMeta.getFieldIndex("selement")));
            item.setSsubelement(row.getLong(sourceRowMeta.getFieldIndex("ssubelement")));
            item.setSpdstartamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("spdstartamt")));
            item.setSpdstartadjamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("spdstartadjamt")));
            item.setSpdcurramt(row.getBigDecimal(sourceRowMeta.getFieldIndex("spdcurramt")));
            item.setSpdcomamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("spdcomamt")));
            item.setSpdendamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("spdendamt")));
            item.setSpdendadjamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("spdendadjamt")));
            item.setSpdyearsumamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("spdyearsumamt")));
            item.setSpdsumamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("spdsumamt")));
            item.setSpdyearcomamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("spdyearcomamt")));
            item.setSpdsumcomamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("spdsumcomamt")));
            subItemRows.add(item);
        }
        // Empty groups produce no row at all, rather than a row with an empty array.
        if (keyRow == null) {
            return;
        }
        RowMeta meta = getResultRowMeta();
        RowX result = new RowX(meta.getFieldCount());
        for (int i = 0; i < KEY_FIELDS.length; i++) {
            result.set(i, keyRow.get(sourceRowMeta.getFieldIndex(KEY_FIELDS[i])));
        }
        // The array keeps the order in which the group handed over its rows.
        result.set(KEY_FIELDS.length, JSON.toJSONString(subItemRows));
        collector.collect(result);
    }
}
