// Stand-in for the cost module's cost-object import (collection from manufacturing documents); plain stand-in: answers as a run with nothing to collect.
package kd.bos.service.macc.cad;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostObjectService {
    public static Map<String, String> importCostObject(Map<String, Object> collectParam, Object costObjects, Long orgId, List<Long> costcenterIds, Object manuOrgs, String appnum, Object option) {
        Map<String, String> result = new HashMap<>(2);
        result.put("type", "success");
        result.put("msg", "");
        return result;
    }
}
