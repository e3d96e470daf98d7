package kd.macc.aca.algox.costcalc;

import kd.macc.aca.algox.costcalc.common.ActCalcReportHeader;
import kd.macc.aca.algox.realtime.RealTimeCostCalcResult;

/**
 * 核算结果处理类: what the actions of one run share besides the context.
 */
public class ActCostCalcResultManager {

    private final ActTaskRecorder taskRecorder = new ActTaskRecorder();

    private RealTimeCostCalcResult realTimeResult;

    private boolean skipNextAction;

    public ActTaskRecorder getTaskRecorder() {
        return taskRecorder;
    }

    /**
     * Loads or creates the run's task record once; later calls keep it.
     */
    public void loadOrCreateTaskRecord(ActCostCalcContext context) {
        if (taskRecorder.getTaskRecord() == null) {
            taskRecorder.loadOrCreateTaskRecord(context);
        }
    }

    public void setCalcReport(ActCalcReportHeader calcReport) {
        taskRecorder.setCalcReport(calcReport);
    }

    /**
     * Creates the real-time result on first call; later calls return the same object.
     */
    public RealTimeCostCalcResult buildRealTimeResult() {
        if (realTimeResult == null) {
            realTimeResult = new RealTimeCostCalcResult();
        }
        return realTimeResult;
    }

    /**
     * Never null, so the engine can record a failure that came before the log action.
     */
    public RealTimeCostCalcResult getRealTimeResult() {
        return buildRealTimeResult();
    }

    public boolean isSkipNextAction() {
        return skipNextAction;
    }
}
