// Stand-in for the host platform's code-rule service: numbers from an in-process counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Ignores obj and orgId; the platform numbers by the entity's configured code rule.
 */
public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String[] getBatchNumber(String entityName, DynamicObject obj, String orgId, int count) {
        AtomicLong counter = COUNTERS.computeIfAbsent(entityName, k -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = entityName.toUpperCase() + "-" + String.format("%06d", counter.incrementAndGet());
        }
        return numbers;
    }
}
