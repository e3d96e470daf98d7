// Stand-in for the cost module's planned-output import (collection from manufacturing documents); plain stand-in: answers as a run with nothing to collect.
package kd.bos.service.macc.cad;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlannedOutputService {
    public static Map<String, String> importPlannedOut(Map<String, Object> collectParam, Long orgId, List<Long> costcenterIds, List<Long> mftorderentryids, List<Long> manuOrgs, String appnum, Object option) {
        Map<String, String> result = new HashMap<>(2);
        result.put("type", "success");
        result.put("msg", "");
        return result;
    }
}
