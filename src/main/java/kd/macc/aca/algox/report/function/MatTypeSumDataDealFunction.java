/*
 * Uses the parent's rollup with a delimiter the caller supplies, and stores the part of the label
 * after the separator, trimmed and parsed as a long, in materialgroup; an empty or non-numeric
 * tail throws NumberFormatException.
 */
package kd.macc.aca.algox.report.function;

import java.util.Map;

import kd.bos.algox.RowX;

/**
 * 产品汇总成本：按物料分类层级归并，matTypeMap 为 longnumber -> "编码 / id"
 */
public class MatTypeSumDataDealFunction extends AbstractMatTypeDealFunction {

    private static final long serialVersionUID = 1L;

    public MatTypeSumDataDealFunction(Map<String, String> matTypeMap, String longNumberDLM) {
        super(matTypeMap, longNumberDLM);
    }

    @Override
    protected void setGroup(RowX row, String id) {
        row.set(sourceRowMeta.getFieldIndex("materialgroup"), Long.valueOf(id.trim()));
    }
}
