/*
 * Uses the parent's rollup to the material group with the platform's long-number delimiter, and
 * writes the part of the label after the separator, the name, into materialgroupname.
 */
package kd.macc.aca.algox.report.function;

import java.util.Map;

import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.MaterialGroupHelper;

/**
 * 产品单位成本对比：按物料分类层级归并，matTypeMap 为 longnumber -> "编码 / 名称"
 */
public class MatTypeDataDealFunction extends AbstractMatTypeDealFunction {

    private static final long serialVersionUID = 1L;

    public MatTypeDataDealFunction(Map<String, String> matTypeMap) {
        super(matTypeMap, MaterialGroupHelper.getLongNumberDLM());
    }

    @Override
    protected void setGroup(RowX row, String name) {
        row.set(sourceRowMeta.getFieldIndex("materialgroupname"), name);
    }
}
