// Stand-in for the cost module's five collection services (import from manufacturing documents); plain stand-in: each answers as a run with nothing to collect.
package kd.bos.service.macc.cad;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each of the five methods ignores every argument and returns a new fixed reply (type "success",
 * empty msg), so no documents are read or collected.
 */
public class CollectionImportServices {
    public static Map<String, String> importCostObject(Map<String, Object> collectParam, Object costObjects, Long orgId,
            List<Long> costcenterIds, Object manuOrgs, String appnum, Object option) {
        return nothingCollected();
    }

    public static Map<String, String> importPlannedOut(Map<String, Object> collectParam, Long orgId, List<Long> costcenterIds,
            List<Long> mftorderentryids, List<Long> manuOrgs, String appnum, Object option) {
        return nothingCollected();
    }

    public static Map<String, String> importCompletion(Map<String, Object> collectParam, List<Long> mftorderentryids, Long orgId,
            List<Long> costcenterIds, List<Long> manuOrgs, String appnum, Object option) {
        return nothingCollected();
    }

    public static Map<String, String> importResourceUse(Map<String, Object> collectParam, List<Long> mftorderentryids, Long orgId,
            List<Long> costcenterIds, List<Long> manuOrgs, String appnum, Object option) {
        return nothingCollected();
    }

    public static Map<String, String> importMatUse(Map<String, Object> collectParam, List<Long> mftorderentryids, Long orgId,
            List<Long> costcenterIds, List<Long> manuOrgs, String appnum, String entity, Object option) {
        return nothingCollected();
    }

    /** A reply without type "mutex": the collection ran and found nothing. */
    private static Map<String, String> nothingCollected() {
        Map<String, String> result = new HashMap<>(2);
        result.put("type", "success");
        result.put("msg", "");
        return result;
    }
}
