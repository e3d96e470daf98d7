// Stand-in for the host platform's request context: a fixed user and one trace id per process.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private final long currUserId = 1L;
    private final String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
