/*
 * Contract of one step in a cost calculation run: the engine injects the shared context and result
 * manager, then calls execute. The static create method builds the ordered action list for each
 * task type, and the engine runs that list in order, stopping early when the result manager asks
 * to skip the remaining actions. The order matters, since later actions read what earlier ones
 * leave in the shared context.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.macc.aca.algox.costcalc.ActCalcTaskType;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcResultManager;
import kd.macc.aca.algox.realtime.action.CreateRealTimeCalcLogAction;
import kd.macc.aca.algox.realtime.action.RealTimeActCalcAction;
import kd.macc.aca.algox.realtime.action.RealTimeCollectAction;
import kd.macc.aca.algox.realtime.action.RealTimeInitializeAction;
import kd.macc.aca.algox.realtime.action.RealTimeMaterialAction;

/**
 * 核算动作
 */
public interface IActCalcAction {

    /**
     * Called by the engine before execute; the same context is shared by every action of a run.
     */
    void setContext(ActCostCalcContext context);

    void setResultManager(ActCostCalcResultManager resultManager);

    /**
     * Exceptions thrown here end the run in the engine's error handling.
     */
    void execute();

    /**
     * The actions of a task type in the order they run. withMaterialLevel adds the material level
     * action to the check task, whose nested-material check reads the allocation data it caches.
     */
    static List<IActCalcAction> create(ActCalcTaskType taskType, boolean withMaterialLevel) {
        // A new list is built on each call, so callers may change it freely.
        List<IActCalcAction> actions = new ArrayList<>(8);
        switch (taskType) {
            // The log action comes first, so the later real-time actions have a log to write to.
            case RealTimeCalc:
                actions.add(new CreateRealTimeCalcLogAction());
                actions.add(new RealTimeInitializeAction());
                actions.add(new RealTimeCollectAction());
                actions.add(new RealTimeMaterialAction());
                actions.add(new RealTimeActCalcAction());
                break;
            case PeriodEndCalcCheck:
                actions.add(new ActInitializeAction());
                actions.add(new ActCreateCalcReportHeaderAction());
                // Example: a check task whose items include the nested-material check gets three
                // actions, and it gets two otherwise.
                if (withMaterialLevel) {
                    actions.add(new ActMaterialLvlCalcAction());
                }
                break;
            // Covers PeriodEndCalc and any other type not named above; withMaterialLevel is
            // ignored here because the material level action is always included.
            default:
                actions.add(new ActInitializeAction());
                actions.add(new ActCreateCalcReportHeaderAction());
                actions.add(new ActNestMatAutoReworkAction());
                actions.add(new ActMaterialLvlCalcAction());
                actions.add(new ActCalcAction());
                actions.add(new ActImportFactTransferAction());
                actions.add(new ActAnalAction());
                break;
        }
        return actions;
    }
}
