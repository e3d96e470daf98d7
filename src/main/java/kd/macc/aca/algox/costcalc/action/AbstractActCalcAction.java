/*
 * Base of the calculation actions: the engine injects the context and result manager, and then
 * calls execute, which times and logs doExecute. Subclasses reach the shared ActTaskRecorder
 * through the protected helpers here, which delegate to the result manager's recorder. The two
 * setters must run before execute, because the helpers and the getters depend on the injected
 * objects.
 */
package kd.macc.aca.algox.costcalc.action;

import kd.bos.algo.util.Tuple2;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcResultManager;

/**
 * Base of the calculation actions: holds the context and the result manager and runs doExecute.
 */
public abstract class AbstractActCalcAction implements IActCalcAction {

    private static final Log logger = LogFactory.getLog(AbstractActCalcAction.class);

    /**
     * Null until setContext is called; the engine sets it before each execute.
     */
    private ActCostCalcContext context;

    /**
     * Null until setResultManager is called, and the helpers below throw a NullPointerException if
     * they run before it is set.
     */
    private ActCostCalcResultManager resultManager;

    @Override
    public void setContext(ActCostCalcContext context) {
        this.context = context;
    }

    @Override
    public void setResultManager(ActCostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    public ActCostCalcContext getContext() {
        return context;
    }

    public ActCostCalcResultManager getResultManager() {
        return resultManager;
    }

    /**
     * template method. Exceptions of doExecute reach the caller.
     */
    @Override
    public void execute() {
        // Nothing is logged when doExecute throws, since the exception leaves before the log line.
        long start = System.currentTimeMillis();
        doExecute();
        logger.info(String.format("%s done, time: %s ms", getClass().getSimpleName(), System.currentTimeMillis() - start));
    }

    protected abstract void doExecute();

    /**
     * Goes through the result manager's single recorder, so every action of a run writes to the
     * same task record.
     */
    protected Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String item, Long taskDetailId, String status,
            String bigtext) {
        return resultManager.getTaskRecorder().saveTaskRecordEntryRtEntryId(item, taskDetailId, status, bigtext);
    }

    /**
     * The seq overloads pass a sequence number through to the recorder.
     */
    protected void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq) {
        resultManager.getTaskRecorder().upateTaskRecordDetail(taskConfigDetailId, status, seq);
    }

    protected void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail) {
        resultManager.getTaskRecorder().upateTaskRecordDetail(taskConfigDetailId, status, seq, detail);
    }
}
