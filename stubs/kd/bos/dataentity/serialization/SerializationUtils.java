// Stand-in for the host platform's JSON serialization (used for logs).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        if (o instanceof DynamicObject)
            return String.valueOf(o);
        try {
            return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
        } catch (RuntimeException | StackOverflowError e) {
            return String.valueOf(o);
        }
    }
}
