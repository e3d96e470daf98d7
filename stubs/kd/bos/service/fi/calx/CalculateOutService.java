// Stand-in for inventory costing's out-costing (calculateOutForResult); plain stand-in: answers success with no failed material and costs nothing.
package kd.bos.service.fi.calx;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalculateOutService {
    public static Map<Object, Object> calculateOutForResult(Map<String, Object> commonParam, List<Map<String, Object>> bizParamList) {
        Map<Object, Object> result = new HashMap<>(4);
        result.put("startTime", new Date());
        result.put("failMatInfos", new HashMap<Long, Map<String, String>>(0));
        result.put("endTime", new Date());
        return result;
    }
}
