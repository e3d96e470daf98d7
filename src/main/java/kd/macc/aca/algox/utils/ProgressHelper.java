package kd.macc.aca.algox.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 后台任务进度：按进度标识记录当前值与总量
 */
public class ProgressHelper {

    private static final Log logger = LogFactory.getLog(ProgressHelper.class);

    /** Progress id -> {current, max}. */
    private static final Map<String, int[]> PROGRESS = new ConcurrentHashMap<>(16);

    /** Starts or resets the progress of the id at current out of max. */
    public static void setProgress(String progressId, String message, int current, int max, String unit) {
        int[] state = new int[] { Math.min(current, max), max };
        PROGRESS.put(progressId, state);
        log(progressId, message, state, unit);
    }

    /** Advances the progress of the id by step, never beyond its max (100 when not started). */
    public static void setProgress(String progressId, String message, int step, String unit) {
        int[] state = PROGRESS.compute(progressId, (k, old) -> {
            int max = old == null ? 100 : old[1];
            int current = old == null ? 0 : old[0];
            return new int[] { Math.min(current + step, max), max };
        });
        log(progressId, message, state, unit);
    }

    private static void log(String progressId, String message, int[] state, String unit) {
        logger.info("progress {}: {} {}/{}{}", progressId, message, state[0], state[1], unit);
    }
}
