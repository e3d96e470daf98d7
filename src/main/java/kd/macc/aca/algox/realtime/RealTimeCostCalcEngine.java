/*
 * Runs one real-time cost calculation. actRealTimeCalc wraps the caller's arguments in a context
 * tagged RealTimeCalc, and doCalculate then executes the ordered action list for that task type
 * against one shared result manager, stopping early when an action asks to skip the rest. On
 * success or on an exception it returns that manager's real-time result; an exception marks the
 * result failed and adds a localized error tip. On every exit the finally block schedules deletion
 * of result bills on the thread pool, releases the cost account's mutex, and writes status, error
 * text and elapsed seconds to the calculation log.
 */
package kd.macc.aca.algox.realtime;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.macc.aca.algox.costcalc.ActCalcTaskType;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcResultManager;
import kd.macc.aca.algox.costcalc.action.ActCalcCallCalOutException;
import kd.macc.aca.algox.costcalc.action.IActCalcAction;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 实时成本计算
 */
public class RealTimeCostCalcEngine {
    private static final Log logger = LogFactory.getLog(RealTimeCostCalcEngine.class);

    /**
     * Assigned only on the exception paths, where it holds the same object the result manager
     * returns; the success path returns its result without touching this field.
     */
    private RealTimeCostCalcResult realTimeCostCalcResult;

    /**
     * 实时成本计算
     */
    public RealTimeCostCalcResult actRealTimeCalc(RealTimeCostCalcArgs costCalcArgs) {
        // 核算上下文
        ActCostCalcContext context = new ActCostCalcContext();
        context.setRealTimeInputArgs(costCalcArgs);
        context.setTaskType(ActCalcTaskType.RealTimeCalc);

        // 核算结果处理类
        ActCostCalcResultManager resultManager = new ActCostCalcResultManager();

        long start = System.currentTimeMillis();
        String errorMsg = "";
        String stackTraceErrInfo = "";
        // The finally block runs on every path after the return value is chosen. So errorMsg and
        // stackTraceErrInfo set in a catch already reach updateCalcLog, while on success both stay
        // empty.
        try {
            logger.info("实时成本计算开始：");

            RealTimeCostCalcResult result = doCalculate(context, resultManager);

            logger.info("实时成本计算总耗时：{}", System.currentTimeMillis() - start);
            return result;
        } catch (ActCalcCallCalOutException e) {
            errorMsg = String.format(ResManager.loadKDString("实时成本计算-出库核算接口报错：%s",
                    "RealTimeCostCalcEngine_2", "macc-aca-algox", new Object[0]), e.getMessage());
            logger.error(errorMsg, e);
            stackTraceErrInfo = this.wrapExceptionErrorInfo(e);
            this.realTimeCostCalcResult = resultManager.getRealTimeResult();
            this.realTimeCostCalcResult.setAllSuccess(false);
            this.realTimeCostCalcResult.setErrorTip(errorMsg);
            return this.realTimeCostCalcResult;
        } catch (Exception e) {
            errorMsg = String.format(ResManager.loadKDString("实时成本计算报错：%s",
                    "RealTimeCostCalcEngine_3", "macc-aca-algox", new Object[0]), e.getMessage());
            logger.error(errorMsg, e);
            stackTraceErrInfo = this.wrapExceptionErrorInfo(e);
            this.realTimeCostCalcResult = resultManager.getRealTimeResult();
            this.realTimeCostCalcResult.setAllSuccess(false);
            this.realTimeCostCalcResult.setErrorTip(errorMsg);
            return this.realTimeCostCalcResult;
        } finally {
            // Cleanup is handed to the platform thread pool instead of running inline before the
            // log update.
            ThreadPools.executeOnce("RealTimeCostCalcEngine.deleteCalcResult", () -> deleteCalcResult());
            // 释放核算组织互斥锁
            AcaMutexHelper.releaseMutex(AcaMutexEnum.REALTIME_CALCULATE, costCalcArgs.getCostAccountId());
            // 日志记录表更新日志
            RealTimeCostCalcResult realTimeCostCalcResult = resultManager.getRealTimeResult();
            logger.info("actRealTimeCalc-释放网控");

            updateCalcLog(realTimeCostCalcResult, errorMsg,
                    stackTraceErrInfo,
                    costCalcArgs.getType(),System.currentTimeMillis() - start,
                    costCalcArgs.getCalcCostObjectSet());
        }
    }

    /**
     * 待下一次计算之前  清除掉上次计算的结果单数据 计算结果单+制造费用计划费率计算结果单
     */
    private void deleteCalcResult() {
        // Both deletes use the same fixed org filter, so only rows whose org equals 999999 are
        // removed from aca_realtimecalcresult and aca_mfgplanfeeresult; the two counts are only
        // logged.
        QFilter filter = new QFilter("org", "=", 999999);
        int x = DeleteServiceHelper.delete("aca_realtimecalcresult", filter.toArray());
        int r = DeleteServiceHelper.delete("aca_mfgplanfeeresult", filter.toArray());

        logger.info("【实时成本计算】已删除 {} 条计算结果单标识的记录，{} 条制造费用计划费率计算结果单标识的记录", x, r);
    }

    private void updateCalcLog(RealTimeCostCalcResult realTimeCostCalcResult,
                               String errorMsg,
                               String stackTraceErrInfo,
                               String type,
                               long costTime,
                               Set<Long> costObjectIds) {
        // The log id comes from the result manager's result; when it is empty, no log record is
        // loaded or updated.
        long calLogId = realTimeCostCalcResult.getCalcLogId();
        if (CadEmptyUtils.isEmpty(Long.valueOf(calLogId))) {
            return;
        }
        DynamicObject calLog = BusinessDataServiceHelper.loadSingle(
                Long.valueOf(calLogId),
                "aca_realtimecalclog",
                "id," +
                        "billstatus," +
                        "calctype," +
                        "sourceid," +
                        "sourcebillno," +
                        "checkdesc," +
                        "cnsmtime," +
                        "errorinfo," +
                        "errorinfo_tag"
        );

        // Looks for an entry row with status "2" in this log. The bill status becomes B only when
        // no such row exists and no error message was captured, otherwise A. For example, a run
        // with no exception but one status-2 entry still ends as A.
        QFilter idQFilter = new QFilter("id", "=", calLogId);
        idQFilter.and("entryentity.status", "=", "2");
        boolean isExistsErr = QueryServiceHelper.exists("aca_realtimecalclog", idQFilter.toArray());
        if (!isExistsErr && CadEmptyUtils.isEmpty(errorMsg)) {
            calLog.set("billstatus", "B");
        } else {
            calLog.set("billstatus", "A");
        }
        if (!CadEmptyUtils.isEmpty(errorMsg)) {
            // Keeps at most the first 1999 characters, so a 2500-character message is cut to 1999
            // and shorter text is stored whole.
            calLog.set("checkdesc", StringUtils.substring(errorMsg, 0, 1999));
        }
        if (!CadEmptyUtils.isEmpty(stackTraceErrInfo)) {
            calLog.set("errorinfo_tag", StringUtils.substring(stackTraceErrInfo, 0, 2000000));
        }
        calLog.set("calctype", type);
        // Stored in whole seconds by integer division, so 4500 ms becomes 4 and 999 ms becomes 0.
        calLog.set("cnsmtime", Long.valueOf(CadEmptyUtils.isEmpty(Long.valueOf(costTime)) ? 0L : costTime / 1000L));
        SaveServiceHelper.update(calLog);
    }


    /**
     * 执行核算
     */
    private RealTimeCostCalcResult doCalculate(ActCostCalcContext context, ActCostCalcResultManager resultManager) {
        logger.info("context.getTaskType() " + context.getTaskType());
        // Actions run in list order, and each gets the same context and result manager, so later
        // actions see what earlier ones recorded.
        List<IActCalcAction> actions = IActCalcAction.create(context.getTaskType(), false);
        logger.info("context.getTaskType() " + actions.size());
        for (IActCalcAction action : actions) {
            action.setContext(context);
            action.setResultManager(resultManager);
            logger.info("实时成本计算doAction：{}，开始", action.getClass());
            long start = System.currentTimeMillis();
            action.execute();
            logger.info("实时成本计算doAction结束：{}，结束：耗时：{}", action.getClass(), System.currentTimeMillis() - start);
            // Checked after each action, so the action that sets the flag still completes and only
            // the actions after it are skipped.
            if (resultManager.isSkipNextAction()) {
                break;
            }
        }
        return resultManager.getRealTimeResult();
    }

    /**
     * The first line is the cause's message when a cause exists, otherwise the exception's own
     * localized message, or an empty string when that is null. The full stack trace follows after
     * a newline.
     */
    public String wrapExceptionErrorInfo(Exception ex) {
        StringBuilder erroStr = new StringBuilder();

        String errormsg = ((ex.getCause() == null ?
                ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage() : ex.getCause().getMessage()));

        erroStr.append(errormsg).append("\n");
        erroStr.append(ExceptionUtils.getExceptionStackTraceMessage(ex));
        return erroStr.toString();

    }
}
