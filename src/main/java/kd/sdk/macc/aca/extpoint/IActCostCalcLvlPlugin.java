package kd.sdk.macc.aca.extpoint;

import java.util.Map;

/**
 * Extension point "MACC_ACA_COSTCALC_LVL": called before and after each level of the period-end
 * calculation with the level index, the calculation arguments as JSON and the level's parameters
 * (materialIds, costobjectIds, taskRecordId, taskSeq, notHasMatUse).
 */
public interface IActCostCalcLvlPlugin {

    void levelCalcBefore(int level, String calcArgsJson, Map<String, Object> params);

    void levelCalcAfter(int level, String calcArgsJson, Map<String, Object> params);
}
