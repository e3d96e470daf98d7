package kd.macc.cad.common.check;

/**
 * Base of a calculation check plug-in. The framework hands it the context, runs doCheck and reads
 * the single check result, which starts as passed with no details.
 */
public abstract class AbstractSingleCalcCheckAction {

    private CalcCheckContext context;
    private SingleCalcCheckContext singleCheckContext;

    protected abstract void doCheck();

    /** Runs this check on the context and returns its result. */
    final SingleCalcCheckContext check(CalcCheckContext context) {
        this.context = context;
        this.singleCheckContext = new SingleCalcCheckContext();
        doCheck();
        return singleCheckContext;
    }

    protected CalcCheckContext getContext() {
        return context;
    }

    protected SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    protected String getAlgoKey(String method) {
        return getClass().getName() + "." + method;
    }
}
