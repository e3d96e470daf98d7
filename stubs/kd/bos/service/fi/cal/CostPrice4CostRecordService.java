// Stand-in for inventory costing's repricing of rework materials from the cost price; plain stand-in: answers success and changes nothing.
package kd.bos.service.fi.cal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CostPrice4CostRecordService {
    public static Map<Object, Object> updateCostFromCostPrice(Map<Long, Set<Long>> bizParam, Map<String, Object> commonParam) {
        Map<Object, Object> result = new HashMap<>(2);
        result.put("success", "1");
        result.put("msg", "");
        return result;
    }
}
