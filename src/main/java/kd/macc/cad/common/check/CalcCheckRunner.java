/*
 * Runs one check item by class name: loads the class, requires it to extend
 * AbstractSingleCalcCheckAction, creates it through its no-argument constructor, runs it on the
 * context and logs the outcome with its duration.
 */
package kd.macc.cad.common.check;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs one check item: creates its plug-in class, hands it the context, runs doCheck and returns
 * the pass flag, result text and details. Exceptions of the check reach the caller.
 */
public final class CalcCheckRunner {

    private static final Log logger = LogFactory.getLog(CalcCheckRunner.class);

    private CalcCheckRunner() {
    }

    /**
     * The result comes from the action's check; exceptions thrown by the check are not caught and
     * reach the caller.
     */
    public static SingleCalcCheckContext run(String pluginClass, CalcCheckContext context) {
        AbstractSingleCalcCheckAction action = create(pluginClass);
        long start = System.currentTimeMillis();
        SingleCalcCheckContext result = action.check(context);
        logger.info("check {} pass={} details={} in {}ms", pluginClass, result.isPass(),
                result.getCheckDetailResult().size(), System.currentTimeMillis() - start);
        return result;
    }

    private static AbstractSingleCalcCheckAction create(String pluginClass) {
        Class<?> clazz;
        try {
            clazz = Class.forName(pluginClass);
        } catch (ClassNotFoundException e) {
            // An unknown class name becomes an IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("check plug-in not found: " + pluginClass, e);
        }
        // Refuses classes that do not extend the check base class before any instance is created.
        if (!AbstractSingleCalcCheckAction.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("not a check plug-in: " + pluginClass);
        }
        try {
            // Needs a no-argument constructor; a missing, inaccessible or failing one becomes an
            // IllegalStateException.
            return (AbstractSingleCalcCheckAction) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create check plug-in " + pluginClass, e);
        }
    }
}
