// Stand-in for the host platform's thread pools: runs the task at once; a failure is logged, as a pool does.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    public static void executeOnce(String taskName, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            logger.error("task " + taskName + " failed", t);
        }
    }
}
