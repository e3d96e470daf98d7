// Stand-in for the host platform's service dispatch: calls the replacement of the other application's service (kd.bos.service.*).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.bd.bd.IMasterDataStandardService;
import kd.bos.service.fi.cal.CostPrice4CostRecordService;
import kd.bos.service.fi.cal.CostRecordCostUpdateService;
import kd.bos.service.fi.calx.CalculateOutService;
import kd.bos.service.macc.cad.CollectionImportServices;
import kd.bos.service.macc.cad.SubElementAndMatService;

public class DispatchServiceHelper {
    /**
     * Only the service names put into this map can be called, and each runs in-process as a public
     * static method of a local class; the platform instead dispatches to the service registered
     * under that cloud, app and name in the other application.
     */
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("macc/cad/SubElementAndMatService", SubElementAndMatService.class);
        SERVICES.put("macc/cad/costObjectService", CollectionImportServices.class);
        SERVICES.put("macc/cad/plannedOutputService", CollectionImportServices.class);
        SERVICES.put("macc/cad/factnedOutPutService", CollectionImportServices.class);
        SERVICES.put("macc/cad/resourceUseService", CollectionImportServices.class);
        SERVICES.put("macc/cad/matUseService", CollectionImportServices.class);
        SERVICES.put("bd/bd/IMasterDataStandardService", IMasterDataStandardService.class);
        SERVICES.put("fi/calx/CalculateOutService", CalculateOutService.class);
        SERVICES.put("fi/cal/CostPrice4CostRecordService", CostPrice4CostRecordService.class);
        SERVICES.put("fi/cal/CostRecordCostUpdateService", CostRecordCostUpdateService.class);
    }

    /** Calls the public static method of that name and arity of the service's replacement. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = cloud + "/" + app + "/" + service;
        Class<?> impl = SERVICES.get(name);
        int arity = args == null ? 0 : args.length;
        if (impl != null) {
            for (Method m : impl.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == arity && Modifier.isStatic(m.getModifiers())) {
                    try {
                        return m.invoke(null, args);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new KDException(cause, new ErrorCode("500", String.valueOf(cause)));
                    } catch (IllegalAccessException e) {
                        throw new KDException(e, new ErrorCode("500", String.valueOf(e)));
                    }
                }
            }
        }
        throw new KDException(new ErrorCode("500", "No service " + name + "." + method + " with " + arity + " arguments"));
    }
}
