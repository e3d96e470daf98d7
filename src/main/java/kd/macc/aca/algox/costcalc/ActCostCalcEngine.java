/*
 * Runs one cost calculation: a period-end costing, a period-end calculation check, or a real-time
 * run, chosen through IActCalcAction.create. It takes a mutex per cost account and production org,
 * builds a context and result manager, and runs the task type's actions in order with both of
 * them. For the check task it then runs the configured check plug-ins and records each one as a
 * task record row. Status strings go through ActTaskRecorder: "2" marks a running step, "4" done,
 * "7" a run with check findings, and "3" failure. Any exception ends in endWithError, and the
 * finally block releases the lock only when this run took it.
 */
package kd.macc.aca.algox.costcalc;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.action.ActCalcCallCalOutException;
import kd.macc.aca.algox.costcalc.action.ActInitializeAction;
import kd.macc.aca.algox.costcalc.action.IActCalcAction;
import kd.macc.aca.algox.costcalc.check.NestMatCheckAction;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcResult;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordEntryRow;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckRunner;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.utils.AcaMutexHelper;

/**
 * 期末成本计算及计算检查: the period-end start, mirroring RealTimeCostCalcEngine.
 */
public class ActCostCalcEngine {
    private static final Log logger = LogFactory.getLog(ActCostCalcEngine.class);

    /** Lock purpose of a period-end run, held per cost account and production org. */
    public static final String MUTEX_PERIODEND_CALCULATE = "periodendcalculate";

    /**
     * Prefix given to a check class name that has no dot, so the configuration can name plug-ins
     * of this package briefly.
     */
    private static final String CHECK_PACKAGE = "kd.macc.aca.algox.costcalc.check.";

    /**
     * Returns a result for every outcome, with allSuccess set to false and status "3" on failure,
     * so callers need no try block of their own.
     */
    public ActCostCalcResult actCostCalc(ActCostCalcArgs args, ActCalcTaskType taskType, Long taskConfigId) {
        ActCostCalcContext context = new ActCostCalcContext();
        context.setInputArgs(args);
        context.setTaskType(taskType);
        context.setTaskConfigId(taskConfigId);
        ActCostCalcResultManager resultManager = new ActCostCalcResultManager();
        ActTaskRecorder taskRecorder = resultManager.getTaskRecorder();

        long start = System.currentTimeMillis();
        boolean locked = false;
        // The status stays "4" unless doCheck finds items that did not pass and returns "7".
        String status = "4";
        try {
            logger.info("期末成本计算开始：" + taskType);
            // requireMutex returns an error text when the lock for this cost account and
            // production org cannot be taken, and null when it succeeds.
            String lockErr = AcaMutexHelper.requireMutex(MUTEX_PERIODEND_CALCULATE, args.getCostAccountId(),
                    args.getManuOrgId(), false);
            if (lockErr != null) {
                throw new KDBizException(lockErr);
            }
            // Set only after the lock is held, so a run that failed to lock never releases a lock
            // owned by another run.
            locked = true;
            // Only a run tied to a task config gets a task record, and endWithError checks for a
            // null record before it touches any rows.
            if (taskConfigId != null) {
                resultManager.loadOrCreateTaskRecord(context);
            }
            // Only the check task loads check items; every other type gets an empty list, so
            // withMaterialLevel is false for them.
            List<CheckItem> checkItems = taskType == ActCalcTaskType.PeriodEndCalcCheck ? loadCheckItems()
                    : new ArrayList<>(0);
            // True when one item's plug-in class is exactly NestMatCheckAction, and in that case
            // create appends ActMaterialLvlCalcAction to the check task.
            boolean withMaterialLevel = checkItems.stream()
                    .anyMatch(item -> NestMatCheckAction.class.getName().equals(item.pluginClass));
            // The checks' scope is the range asked for; the level action adds centres to it.
            List<Long> costCenterIds = new ArrayList<>(args.getResultCostCenterIds());
            doCalculate(context, resultManager, IActCalcAction.create(taskType, withMaterialLevel));
            // A PeriodEndCalc run records the cost calculation step with status "4" here, while a
            // RealTimeCalc run records no step in this method.
            if (taskType == ActCalcTaskType.PeriodEndCalcCheck) {
                status = doCheck(context, taskRecorder, checkItems, costCenterIds);
            } else if (taskType == ActCalcTaskType.PeriodEndCalc) {
                taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, status);
            }
            // Progress is set to 100 only after every action, and any checks, have finished.
            taskRecorder.upateTaskRecord(100, status);
            taskRecorder.updateAndSaveCalcReport();
            // Last, since updateAndSaveCalcReport would overwrite the report type the check result sets.
            if (taskType == ActCalcTaskType.PeriodEndCalcCheck && taskRecorder.getTaskRecord() != null) {
                taskRecorder.upateTaskRecordHander(args.getCalcReportId(), context);
            }
            logger.info("期末成本计算总耗时：{}", System.currentTimeMillis() - start);
            return buildResult(args, true, status);
        } catch (ActCalcCallCalOutException e) {
            String msg = String.format(ResManager.loadKDString("成本计算-出库核算接口报错：%s",
                    "ActCostCalcEngine_0", "macc-aca-algox", new Object[0]), e.getMessage());
            logger.error(msg, e);
            return endWithError(args, taskRecorder, context, msg);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("成本计算报错：%s",
                    "ActCostCalcEngine_1", "macc-aca-algox", new Object[0]), e.getMessage());
            logger.error(msg, e);
            return endWithError(args, taskRecorder, context, msg);
        } finally {
            // Runs on success and on failure alike, so a run that locks never leaves its lock
            // behind.
            if (locked) {
                AcaMutexHelper.releaseMutex(MUTEX_PERIODEND_CALCULATE, args.getCostAccountId(), args.getManuOrgId());
                logger.info("actCostCalc-释放网控");
            }
        }
    }

    /**
     * Marks the run failed while swallowing its own errors, so the caller always gets a result,
     * even when the task record cannot be written.
     */
    private ActCostCalcResult endWithError(ActCostCalcArgs args, ActTaskRecorder taskRecorder,
            ActCostCalcContext context, String message) {
        try {
            // The failure's text goes on the first configured step not finished.
            DynamicObject config = taskRecorder.getTaskRecord() == null ? null : context.getTaskConfig();
            // Walks the configured steps in their entry order; without a record or a config, the
            // list is empty and only the record header is updated.
            for (DynamicObject step : config == null ? new ArrayList<DynamicObject>(0)
                    : config.getDynamicObjectCollection("entryentity")) {
                ActTaskRecordEntryRow row = taskRecorder.getTaskRecord().getEntryRows().get((Long) step.getPkValue());
                // Example: with steps A at status "4" and B at "2", the message and status "3" go
                // on B, and the loop then stops.
                if (row != null && ("1".equals(row.getSubStatus()) || "2".equals(row.getSubStatus()))) {
                    taskRecorder.upateTaskRecordDetailPara((Long) step.getPkValue(), message, "");
                    taskRecorder.upateTaskRecordDetail((Long) step.getPkValue(), "3");
                    break;
                }
            }
            // Progress 0 with status "3" marks the whole run as failed.
            taskRecorder.upateTaskRecord(0, "3");
            taskRecorder.updateAndSaveCalcReport();
        } catch (Exception e) {
            logger.error("update task record failed", e);
        }
        return buildResult(args, false, "3");
    }

    /**
     * The ids are read from args when the method returns, so they carry whatever values the run
     * put there.
     */
    private ActCostCalcResult buildResult(ActCostCalcArgs args, boolean allSuccess, String status) {
        ActCostCalcResult result = new ActCostCalcResult();
        result.setAllSuccess(allSuccess);
        result.setTaskRecordId(args.getTaskRecordId());
        result.setCalcReportId(args.getCalcReportId());
        // The check result id reuses the calc report id.
        result.setCheckResultId(args.getCalcReportId());
        result.setCalcStatus(status);
        return result;
    }

    /**
     * Every action receives the same context and result manager before it executes, and an
     * exception from one action stops the rest and reaches actCostCalc.
     */
    private void doCalculate(ActCostCalcContext context, ActCostCalcResultManager resultManager,
            List<IActCalcAction> actions) {
        for (IActCalcAction action : actions) {
            action.setContext(context);
            action.setResultManager(resultManager);
            long start = System.currentTimeMillis();
            action.execute();
            logger.info("期末成本计算doAction结束：{}，耗时：{}", action.getClass(), System.currentTimeMillis() - start);
            // A skip request ends the chain right after the current action, so the deletion check
            // below is not reached for it.
            if (resultManager.isSkipNextAction()) {
                break;
            }
            // Old results are deleted right after initialization, before the later actions save
            // new ones, and only in a PeriodEndCalc run whose args ask for calculation.
            if (action instanceof ActInitializeAction && context.getTaskType() == ActCalcTaskType.PeriodEndCalc
                    && context.getInputArgs().getCalc()) {
                deleteCalcResult(context.getInputArgs());
            }
        }
    }

    /** The period's earlier results go before a new costing, since the result save only inserts. */
    private void deleteCalcResult(ActCostCalcArgs args) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        // A null or non-positive production org leaves the filter at org, cost account and period,
        // so that period's results for every production org are deleted.
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("costobject.manuorg", "=", args.getManuOrgId());
        }
        // The log records the count that delete returns.
        logger.info("期末成本计算：删除本期计算结果{}条", DeleteServiceHelper.delete("aca_calcresult", filter.toArray()));
    }

    /** The enabled items of the period-end check task, each naming its plug-in class. */
    private List<CheckItem> loadCheckItems() {
        // Only check tasks of the period-end calculation wizard in the aca app, holding an enabled
        // entry, are read.
        QFilter filter = new QFilter("caltype", "=", "aca_terminalcalwizards_in");
        filter.and("entryentity.isenable", "=", Boolean.TRUE);
        filter.and("appnum", "=", "aca");
        List<CheckItem> items = new ArrayList<>(10);
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("checktask", "cad_checktask",
                "entryentity.checkitem.id as checkitemid,entryentity.checkitem.number as checkitemnum,"
                        + "entryentity.checkitem.name as checkitemname,entryentity.checkitem.checkclass as checkclass,"
                        + "entryentity.level as level",
                new QFilter[] { filter }, null)) {
        for (Row row : ds) {
            String cls = row.getString("checkclass");
            // A blank check class leaves the item with nothing to run, so it is logged and skipped
            // instead of failing later in the runner.
            if (cls == null || cls.trim().isEmpty()) {
                logger.info("check item {} names no plug-in, skipped", row.getString("checkitemnum"));
                continue;
            }
            cls = cls.trim();
            String name = row.getString("checkitemname");
            // Example: "NestMatCheckAction" becomes CHECK_PACKAGE + "NestMatCheckAction", while a
            // name containing a dot is used as it stands; a null or empty name falls back to the
            // item number.
            items.add(new CheckItem(row.getLong("checkitemid"),
                    name == null || name.isEmpty() ? row.getString("checkitemnum") : name,
                    cls.contains(".") ? cls : CHECK_PACKAGE + cls, row.getString("level")));
        }
        }
        return items;
    }

    /**
     * Runs the check items; a failed item counts as a reminder when its warning level is "1"
     * (ignore), otherwise as not passed. Each item becomes a task record row with its details.
     */
    private String doCheck(ActCostCalcContext context, ActTaskRecorder taskRecorder, List<CheckItem> items,
            List<Long> costCenterIds) {
        ActCostCalcArgs args = context.getInputArgs();
        CalcCheckContext checkContext = new CalcCheckContext();
        checkContext.setOrgId(args.getOrgId());
        checkContext.setManuOrgId(args.getManuOrgId());
        checkContext.setCostAccountId(args.getCostAccountId());
        checkContext.setPeriodId(args.getPeriodId());
        checkContext.setPeriodStartDate(args.getStartDate());
        checkContext.setPeriodEndDate(args.getEndDate());
        checkContext.setAppNum("aca");
        // These are the cost centres asked for, copied before the actions ran.
        checkContext.setCostCenterIds(costCenterIds);
        // Passes the allocation data that the material level action caches to the checks under
        // this key, and the value is null when that action did not run.
        checkContext.getParams().put("CacheMatallocDataSet", context.getCacheMatallocDataSet());
        checkContext.getParams().put("Nestmatcheck", args.getNestmatcheck());
        int noPass = 0;
        int remaind = 0;
        for (CheckItem item : items) {
            // Each item is saved as a row and set to "2" before it runs, so a failure inside the
            // runner leaves it for endWithError to mark as failed.
            taskRecorder.saveTaskRecordEntryRtEntryId(item.name, item.id, "2", null);
            taskRecorder.upateTaskRecordDetail(item.id, "2");
            SingleCalcCheckContext result = CalcCheckRunner.run(item.pluginClass, checkContext);
            if (!result.isPass()) {
                // Level "1" counts as a reminder, and any other level, null included, counts as
                // not passed.
                if ("1".equals(item.level)) {
                    remaind++;
                } else {
                    noPass++;
                }
            }
            // Detail results are stored as JSON, or as an empty string when there are none.
            taskRecorder.upateTaskRecordDetailPara(item.id, result.getCheckResult(),
                    result.getCheckDetailResult().isEmpty() ? "" : JSON.toJSONString(result.getCheckDetailResult()));
            // An item's own status depends only on whether it passed; its level affects only the
            // counts.
            taskRecorder.upateTaskRecordDetail(item.id, result.isPass() ? "4" : "7");
        }
        context.setCheckNoPassCount(noPass);
        context.setCheckRemaindCount(remaind);
        // Example: no failures but two reminders gives noPass 0 and remaind 2, and the run ends as
        // "7".
        return noPass + remaind > 0 ? "7" : "4";
    }

    /**
     * Holds one check entry after its class name has been resolved to a full name; it is immutable
     * once built.
     */
    private static class CheckItem {
        final Long id;
        final String name;
        final String pluginClass;
        final String level;

        CheckItem(Long id, String name, String pluginClass, String level) {
            this.id = id;
            this.name = name;
            this.pluginClass = pluginClass;
            this.level = level;
        }
    }
}
