/*
 * Writes info and error lines to the caller's Log, prefixing each with the run's unique key and a
 * colon when that key is not empty. logDebugInfo writes only when a debug keyword is given, and
 * logInfoIdColl spreads a large id set over numbered lines.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * 带本次运行唯一标识前缀的日志
 */
public class LogUtils {

    /** Ids written per log line by logInfoIdColl. */
    private static final int ID_BATCH = 1000;

    public static void logInfo(String uniqueKey, Log log, String msg) {
        log.info(prefix(uniqueKey) + msg);
    }

    public static void logError(String uniqueKey, Log log, String msg) {
        log.error(prefix(uniqueKey) + msg);
    }

    /** Written only while a debug keyword is set for the run. */
    public static void logDebugInfo(String uniqueKey, String debugKeyword, Log log, String msg) {
        if (StringUtils.isNotEmpty(debugKeyword)) {
            log.info(prefix(uniqueKey) + msg);
        }
    }

    /** Logs the title and the ids, at most ID_BATCH ids per line. */
    public static void logInfoIdColl(String uniqueKey, Log log, String title, Set<Long> ids) {
        // A null or empty set still logs one line, "title:[]".
        if (ids == null || ids.isEmpty()) {
            log.info(prefix(uniqueKey) + title + ":[]");
            return;
        }
        List<Long> batch = new ArrayList<>(Math.min(ids.size(), ID_BATCH));
        int part = 1;
        for (Long id : ids) {
            batch.add(id);
            // Each full batch is logged and cleared: 2500 ids give title(1) and title(2) with 1000
            // each, then title(3) with 500.
            if (batch.size() == ID_BATCH) {
                log.info(prefix(uniqueKey) + title + "(" + part++ + "):" + batch);
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            // A set of 1000 ids or fewer never gets a part number, e.g. 600 ids give one
            // "title:[...]" line; exactly 1000 give only the "(1)" line.
            log.info(prefix(uniqueKey) + title + (part > 1 ? "(" + part + ")" : "") + ":" + batch);
        }
    }

    private static String prefix(String uniqueKey) {
        // An empty or null key adds no prefix at all.
        return StringUtils.isEmpty(uniqueKey) ? "" : uniqueKey + ":";
    }
}
