// Stand-in for the host platform's service dispatch: calls the replacement of the other application's service in kd.bos.service.<cloud>.<app>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    /** Finds the public static method of that name and arity in class {@code <Service>} and calls it. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = "kd.bos.service." + cloud + "." + app + "."
                + Character.toUpperCase(service.charAt(0)) + service.substring(1);
        int arity = args == null ? 0 : args.length;
        try {
            for (Method m : Class.forName(className).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == arity && Modifier.isStatic(m.getModifiers())) {
                    return m.invoke(null, args);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("500", String.valueOf(cause)));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("500", "No service " + className));
        }
        throw new KDException(new ErrorCode("500", "No method " + className + "." + method + "/" + arity));
    }
}
