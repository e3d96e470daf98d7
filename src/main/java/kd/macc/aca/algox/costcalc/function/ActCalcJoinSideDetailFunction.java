package kd.macc.aca.algox.costcalc.function;

import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.function.RealTimeCalcJoinSideDetailFunction;

/**
 * Period-end use of the real-time split of sub-material quantity and amount across the outputs;
 * the split reads only the amount scale from its args.
 */
public class ActCalcJoinSideDetailFunction extends RealTimeCalcJoinSideDetailFunction {

    private static final long serialVersionUID = 1L;

    public ActCalcJoinSideDetailFunction(ActCostCalcArgs args) {
        super(scaleArgs(args.getAmtScale()));
    }

    private static RealTimeCostCalcArgs scaleArgs(int amtScale) {
        RealTimeCostCalcArgs realTimeArgs = new RealTimeCostCalcArgs();
        realTimeArgs.setAmtScale(amtScale);
        return realTimeArgs;
    }
}
