// Stand-in for the cost module's material-use import (collection from manufacturing documents); plain stand-in: answers as a run with nothing to collect.
package kd.bos.service.macc.cad;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatUseService {
    public static Map<String, String> importMatUse(Map<String, Object> collectParam, List<Long> mftorderentryids, Long orgId, List<Long> costcenterIds, List<Long> manuOrgs, String appnum, String entity, Object option) {
        Map<String, String> result = new HashMap<>(2);
        result.put("type", "success");
        result.put("msg", "");
        return result;
    }
}
