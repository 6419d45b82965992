// Stand-in for the platform: calls a micro-service of another app; whoever plays that app registers an object for it.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Registers (or replaces) the object that answers cloud/app/serviceName. */
    public static void register(String cloud, String app, String serviceName, Object impl) {
        SERVICES.put(key(cloud, app, serviceName), impl);
    }

    /** Invokes the registered object's public method of that name whose parameters take the args. */
    public static Object invokeBizService(String cloud, String app, String serviceName, String methodName, Object... args) {
        Object impl = SERVICES.get(key(cloud, app, serviceName));
        if (impl == null) {
            throw new KDException(new ErrorCode("dispatch.noService", "service %s is not available"),
                    key(cloud, app, serviceName));
        }
        Object[] params = args == null ? new Object[0] : args;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), params)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(impl, params);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new KDException(t, new ErrorCode("dispatch.failed", "%s.%s failed: %s"), serviceName, methodName, t.getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDException(e, new ErrorCode("dispatch.failed", "%s.%s failed: %s"), serviceName, methodName, e.getMessage());
                }
            }
        }
        throw new KDException(new ErrorCode("dispatch.noMethod", "service %s has no method %s for %s arguments"),
                serviceName, methodName, params.length);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null) {
                if (t.isPrimitive()) {
                    return false;
                }
            } else if (!wrap(t).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static String key(String cloud, String app, String serviceName) {
        return cloud + "/" + app + "/" + serviceName;
    }
}
