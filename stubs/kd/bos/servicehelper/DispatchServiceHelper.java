// Stand-in for the platform: calls a micro-service of another app; whoever plays that app registers an object for it.
package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Calls objects registered under cloud/app/service, using the first public method getMethods lists
 * whose name matches and whose parameters accept the arguments.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String cloud, String app, String serviceName, Object impl) {
        SERVICES.put(cloud + "/" + app + "/" + serviceName, impl);
    }

    /** Invokes the registered object's public method of that name whose parameters take the args. */
    public static Object invokeBizService(String cloud, String app, String serviceName, String methodName, Object... args) {
        Object impl = SERVICES.get(cloud + "/" + app + "/" + serviceName);
        if (impl == null) {
            throw new KDException(new ErrorCode("dispatch.noService", "service %s is not available"), serviceName);
        }
        Object[] params = args == null ? new Object[0] : args;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), params)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(impl, params);
                } catch (ReflectiveOperationException e) {
                    Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new KDException(t, new ErrorCode("dispatch.failed", "%s.%s failed: %s"), serviceName, methodName, t);
                }
            }
        }
        throw new KDException(new ErrorCode("dispatch.noMethod", "service %s has no method %s for %s arguments"),
                serviceName, methodName, params.length);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        boolean ok = types.length == args.length;
        for (int i = 0; ok && i < types.length; i++) {
            // Null fits reference types only; an Integer fits int through wrapping.
            ok = args[i] == null ? !types[i].isPrimitive() : MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]);
        }
        return ok;
    }
}
