/*
 * Passes a group of detail rows through unchanged only when its main cost object has an entry in
 * the final-result map and at least one row is booked against that main cost object itself; any
 * other group produces no output. The rows are buffered first because they are scanned twice.
 */
package kd.macc.aca.algox.realtime.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.realtime.RealTimeResultFinalResultVO;

/**
 * 实时计算过滤掉 不含支持多产品的明细操作函数
 */
public class RealTimeCarryNoMainDetailCalcFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    private RowMeta srcMeta;

    /**
     * Final results keyed by main cost object ID, then by cost object ID; only the outer keys are
     * consulted here.
     */
    private Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap;

    public RowMeta getResultRowMeta() {
        return srcMeta;
    }

    public RealTimeCarryNoMainDetailCalcFunction(RowMeta rowMeta,
                                                    Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap) {
        this.srcMeta = rowMeta;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector col) {
        List<RowX> iterRows = Lists.newArrayList();
        for (RowX row : iter) {
            iterRows.add(row);
        }
        if (iterRows.isEmpty()) {
            return;
        }
        // The main cost object is read from the first row only, so all rows of a group are
        // expected to share it.
        Long mainCostObjectId = iterRows.get(0).getLong(srcMeta.getFieldIndex("mainCostObjectId"));
        if (!calcCostobjectFinalResultMap.containsKey(mainCostObjectId)) {
            return;
        }
        Map<Long, RealTimeResultFinalResultVO> resultVoMaps = calcCostobjectFinalResultMap.get(mainCostObjectId);
        // Rows are bucketed by cost object ID, but only the bucket of the main cost object
        // matters: if it exists, the whole group is emitted, including rows of other cost objects.
        Map<Long,List<RowX>> costObjectRowsMap = Maps.newHashMapWithExpectedSize(resultVoMaps.size());
        for(RowX row : iterRows) {
            Long costObjectId = row.getLong(srcMeta.getFieldIndex("costObjectId"));
            costObjectRowsMap.computeIfAbsent(costObjectId,t->Lists.newArrayList()).add(row);
        }
        //支持多产品的主产品对应的成本对象存在明细时,返回明细
        if(costObjectRowsMap.containsKey(mainCostObjectId) && !costObjectRowsMap.get(mainCostObjectId).isEmpty()) {
            for(RowX row : iterRows) {
                col.collect(row);
            }
            return;
        }
    }
}
