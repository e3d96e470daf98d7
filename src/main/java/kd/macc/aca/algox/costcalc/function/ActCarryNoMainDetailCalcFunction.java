package kd.macc.aca.algox.costcalc.function;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.realtime.function.RealTimeCarryNoMainDetailCalcFunction;

/**
 * 期末计算过滤掉 不含支持多产品的明细操作函数; the real-time filter, which uses the final results
 * only as map entries, never their values.
 */
public class ActCarryNoMainDetailCalcFunction extends RealTimeCarryNoMainDetailCalcFunction {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ActCarryNoMainDetailCalcFunction(RowMeta rowMeta,
            Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
        super(rowMeta, (Map) calcCostobjectFinalResultMap);
    }
}
