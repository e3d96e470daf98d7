/*
 * Reduces each group of side product receipt rows, and every row is handled on its own. The
 * function resolves the price cost center and a material@version@aux key, then fetches the quota
 * price entries through ActCalcFunctionHelper. Those entries are summed per sub-element, and the
 * sum times the completed quantity gives one copied output row per sub-element. A row that finds
 * no prices yields no output and records a calc error against the level entry instead.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * 副产品定额成本计算: each side product receipt row becomes one row per sub-element of its quota
 * price list, with cost = price x completed quantity.
 */
public class ActCalcSideFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies the amount scale for rounding cost and the level entry id that errors are filed
     * under.
     */
    private ActCostCalcArgs args;

    /**
     * Read only through ActCalcFunctionHelper.getsidePriceDyo, which decides how the material key,
     * cost center and manufacturing org select a price list.
     */
    private Map<String, List<ProextraPriceVo>> proextraPriceMap;

    public ActCalcSideFunction(ActCostCalcArgs args, Map<String, List<ProextraPriceVo>> proextraPriceMap) {
        this.args = args;
        this.proextraPriceMap = proextraPriceMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows are copies of input rows, so the source meta must already contain elementId,
        // subElementId and cost.
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        for (RowX row : iterable) {
            Long costCenterId = getLong(row, "costCenterId");
            // The price is looked up with the receipt's own cost center when it has one.
            Long factedCostCenterId = getLong(row, "factedCostCenterId");
            Long priceCostCenterId = AcaAlgoxEmptyOrZeroUtils.isEmpty(factedCostCenterId) ? costCenterId
                    : factedCostCenterId;
            Long matId = getLong(row, "matId");
            // Null ids read as 0 through getLong, so material 1001 with no version or aux property
            // gives the key "1001@0@0".
            String matKey = String.format("%s@%s@%s", matId, getLong(row, "matVerId"), getLong(row, "matAuxId"));
            List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(proextraPriceMap, matKey,
                    String.valueOf(priceCostCenterId), String.valueOf(getLong(row, "manuorgId")));
            if (sidePriceDyo == null || sidePriceDyo.isEmpty()) {
                // The receipt is dropped from the output, and the loop moves on to the next row of
                // the group.
                insertNoPriceError(priceCostCenterId, matId);
                continue;
            }
            // Entries of one sub-element are summed, a null price counting as zero.
            Map<Long, BigDecimal> subElementPriceMap = new LinkedHashMap<>(8);
            Map<Long, Long> subElementMap = new LinkedHashMap<>(8);
            for (ProextraPriceVo priceVo : sidePriceDyo) {
                subElementPriceMap.merge(priceVo.getSubelement(), BigDecimalUtil.getOrZero(priceVo.getPrice()),
                        BigDecimal::add);
                // When several entries share a sub-element, the element from the last of them is
                // the one kept.
                subElementMap.put(priceVo.getSubelement(), priceVo.getElement());
            }
            // A null completed quantity becomes zero, so every cost row of that receipt is zero.
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")));
            for (Map.Entry<Long, BigDecimal> entry : subElementPriceMap.entrySet()) {
                RowX newRow = row.copy();
                newRow.set(sourceRowMeta.getFieldIndex("elementId"), subElementMap.get(entry.getKey()));
                newRow.set(sourceRowMeta.getFieldIndex("subElementId"), entry.getKey());
                // Example: two entries of one sub-element at 2.5 and 1.25 sum to 3.75. With a
                // quantity of 4 and an amount scale of 2, cost comes to 15.00.
                newRow.set(sourceRowMeta.getFieldIndex("cost"),
                        entry.getValue().multiply(proFinQty).setScale(args.getAmtScale(), RoundingMode.HALF_UP));
                collector.collect(newRow);
            }
        }
    }

    private Long getLong(RowX row, String field) {
        Long value = row.getLong(sourceRowMeta.getFieldIndex(field));
        // Returns 0 in place of null, so a missing id cannot be told apart from id 0, and
        // String.valueOf turns it into "0".
        return value == null ? Long.valueOf(0L) : value;
    }

    private void insertNoPriceError(Long costCenterId, Long matId) {
        // Both lookups go through the cache. If either object is not found, a single space stands
        // in for its name in the message.
        DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter",
                "id,name");
        DynamicObject materialDyo = BusinessDataServiceHelper.loadSingleFromCache(matId, "bd_material", "name");
        String errMsg = String.format(ResManager.loadKDString("副产品成本计算失败，成本中心“%1$s”物料“%2$s”未获取到对应的物料定额成本价目表数据。",
                "ActCalcSideFunction_0", "macc-aca-algox", new Object[0]),
                costCenterDyo == null ? " " : costCenterDyo.getString("name"),
                materialDyo == null ? " " : materialDyo.getString("name"));
        // The error is recorded under the price cost center, which is the one the lookup actually
        // used.
        ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), costCenterId, errMsg);
    }
}
