/*
 * Creates and saves one aca_realtimecalclog record for the current real-time calculation, then
 * passes its id to both the shared input args and the result being built. If no period was passed,
 * it takes the current period from the system control entity for the org and cost account and
 * writes it back to args. RealTimeInitializeAction loads this record through the calc log id on
 * args, so this action must run before it.
 */
package kd.macc.aca.algox.realtime.action;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.action.AbstractActCalcAction;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeCostCalcResult;

/**
 * 创建实时计算日志
 *
 */
public class CreateRealTimeCalcLogAction extends AbstractActCalcAction {

    private RealTimeCostCalcArgs args;

    @Override
    protected void doExecute() {

        args = getContext().getRealTimeInputArgs();

        // The id is generated up front so the same value goes into the saved record, the args and
        // the result.
        long id = DBServiceHelper.genGlobalLongId();
        DynamicObject realTimeLog = BusinessDataServiceHelper.newDynamicObject("aca_realtimecalclog");
        realTimeLog.set("id", id);
        realTimeLog.set("org", args.getOrgId());
        realTimeLog.set("costaccount", args.getCostAccountId());
        // Null or 0 means no period was passed; if no control row matches, the period stays as it
        // was passed.
        if (args.getPeriodId() == null || 0 == args.getPeriodId()) {
            QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", args.getCostAccountId());
            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                    "id,entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount });
            if (sysCtrlEntity != null) {
                args.setPeriodId(sysCtrlEntity.getLong("currentperiod"));
            }
        }
        realTimeLog.set("period", args.getPeriodId());
        realTimeLog.set("calctype", args.getType());
        realTimeLog.set("calcdate", new Date());
        realTimeLog.set("creator", RequestContext.get().getCurrUserId());
        realTimeLog.set("createtime", new Date());
        realTimeLog.set("traceid", RequestContext.get().getTraceId());
        SaveServiceHelper.save(new DynamicObject[] { realTimeLog });

        RealTimeCostCalcResult realTimeCostCalcResult = getResultManager().buildRealTimeResult();
        // Set only after the save returns, so later steps that record errors or update the log
        // refer to a stored row.
        args.setCalcLogId(id);
        realTimeCostCalcResult.setCalcLogId(id);
    }

}
