/*
 * Splits each adjustment row's sub-item JSON into one output row per sub cost element pair,
 * carrying the amount as a beginning or an ending adjustment. reduce reads each input row through
 * the inherited sourceRowMeta, builds a row of key columns with getResultBaseRow, parses the JSON
 * with analysisJson and copies the key row once per parsed item. Rows with empty JSON or no usable
 * items produce nothing, and all rows of the group are emitted only after the whole group has been
 * read.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 将调整数据中的子项JSON拆分为按子成本要素/子成本项目的期初或期末调整金额行
 *
 */
public class ActCalcAdjuctSubDataDealFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Output schema. reduce and getResultBaseRow look up every column here by name, so renaming a
     * field here must be matched there. Only the key columns, selement, ssubelement and one of the
     * two adjustment amounts are set; the other amount columns are declared but never filled by
     * this class.
     */
    private RowMeta rowMeta = new RowMeta(new Field[] {
            new Field("costObjectId", DataType.LongType)
            ,new Field("relaCostObjectId", DataType.LongType)
            ,new Field("subelement", DataType.LongType)
            ,new Field("subMatId", DataType.LongType)// 子件物料id
            ,new Field("subMatVerId", DataType.LongType)// 子件物料版本id
            ,new Field("subMatAuxId", DataType.LongType)// 子件辅助属性id
            ,new Field("calckeycol", DataType.LongType)
            ,new Field("selement",DataType.LongType)
            ,new Field("ssubelement",DataType.LongType)
            ,new Field("spdstartamt",DataType.BigDecimalType)// 期初金额
            ,new Field("spdstartadjamt",DataType.BigDecimalType)// 期初调整金额
            ,new Field("spdcurramt",DataType.BigDecimalType)// 本期金额
            ,new Field("spdcomamt",DataType.BigDecimalType)
            ,new Field("spdendamt",DataType.BigDecimalType)// 期末金额
            ,new Field("spdendadjamt",DataType.BigDecimalType)// 期末调整金额
            ,new Field("spdyearsumamt",DataType.BigDecimalType)// 年累计金额
            ,new Field("spdsumamt",DataType.BigDecimalType)// 累计金额
            ,new Field("spdyearcomamt",DataType.BigDecimalType)
            ,new Field("spdsumcomamt",DataType.BigDecimalType)
    });

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> collectRows = Lists.newArrayList();
        for(RowX row : rows) {
            // adjusttype picks the target column: exactly "START" writes the beginning adjustment,
            // and any other value, including null, writes the ending adjustment.
            String adjusttype = row.getString(this.sourceRowMeta.getFieldIndex("adjusttype"));
            String subitemjson = row.getString(this.sourceRowMeta.getFieldIndex("subitemjson_tag"));
            if(StringUtils.isEmpty(subitemjson)) {
                continue;
            }
            List<Object[]> params = analysisJson(subitemjson);
            if(params.isEmpty()) {
                continue;
            }
            // set base value
            RowX baseRow = getResultBaseRow(row);

            for(Object[] param : params) {
                RowX newRow = baseRow.copy();
                newRow.set(this.rowMeta.getFieldIndex("selement"), param[0]);
                newRow.set(this.rowMeta.getFieldIndex("ssubelement"), param[1]);
                if("START".equals(adjusttype)) {
                    newRow.set(this.rowMeta.getFieldIndex("spdstartadjamt"), param[2]);
                } else {
                    newRow.set(this.rowMeta.getFieldIndex("spdendadjamt"), param[2]);
                }
                collectRows.add(newRow);
            }
        }
        // Output is buffered and emitted only after every input row is processed, so a parse
        // failure in any row stops the group before anything reaches the collector.
        for(RowX row : collectRows) {
            collector.collect(row);
        }
    }

    /**
     * Copies the key columns by name from the input row into a new row sized to the output schema;
     * the input meta must contain all seven of these columns.
     */
    private RowX getResultBaseRow(RowX row) {
        RowX baseRow = new RowX(rowMeta.getFieldCount());
        baseRow.set(this.rowMeta.getFieldIndex("costObjectId"), row.getLong(this.sourceRowMeta.getFieldIndex("costObjectId")));
        baseRow.set(this.rowMeta.getFieldIndex("relaCostObjectId"), row.getLong(this.sourceRowMeta.getFieldIndex("relaCostObjectId")));
        baseRow.set(this.rowMeta.getFieldIndex("subelement"), row.getLong(this.sourceRowMeta.getFieldIndex("subelement")));
        baseRow.set(this.rowMeta.getFieldIndex("subMatId"), row.getLong(this.sourceRowMeta.getFieldIndex("subMatId")));
        baseRow.set(this.rowMeta.getFieldIndex("subMatVerId"), row.getLong(this.sourceRowMeta.getFieldIndex("subMatVerId")));
        baseRow.set(this.rowMeta.getFieldIndex("subMatAuxId"), row.getLong(this.sourceRowMeta.getFieldIndex("subMatAuxId")));
        baseRow.set(this.rowMeta.getFieldIndex("calckeycol"), row.getLong(this.sourceRowMeta.getFieldIndex("calckeycol")));

        return baseRow;
    }

    /**
     * Parses a JSON array into triples of selement, ssubelement and the amount as a BigDecimal, in
     * array order. Items whose selement or ssubelement CadEmptyUtils judges empty are dropped. An
     * amount string that is not a valid decimal makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private List<Object[]> analysisJson(String json) {
        JSONArray arr = JSONArray.fromObject(json);
        List<Object[]> params = new ArrayList<Object[]>(arr.size());
        for(int i=0;i<arr.size();i++) {
            JSONObject obj = arr.getJSONObject(i);
            Long selement = obj.getLong("selement");
            Long ssubelement = obj.getLong("ssubelement");
            if(CadEmptyUtils.isEmpty(selement) || CadEmptyUtils.isEmpty(ssubelement)) {
                continue;
            }
            Object[] param = new Object[] {
                    selement,
                    ssubelement,
                    new BigDecimal(obj.getString("sadjustamt"))
            };
            params.add(param);
        }
        return params;

    }
}
