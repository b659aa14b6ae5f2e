// Stand-in for the kd.bos platform class, which can't be had here: finds platform services, here an in-process dispatcher.
package kd.bos.service.lookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.service.DispatchService;

import org.apache.commons.lang3.ClassUtils;

/**
 * Service lookup. Every app is served in this process, so the app id is not used.
 */
public class ServiceLookup {
    private static final DispatchService DISPATCHER = new ReflectionDispatchService();

    /** Only DispatchService is known; any other type throws ClassCastException. */
    public static <T> T lookup(Class<T> type, String appId) {
        return type.cast(DISPATCHER);
    }

    /**
     * Calls the factory's static getService(String), then the first public method with the name
     * whose parameters accept the arguments. Exceptions thrown inside come out unwrapped.
     */
    private static final class ReflectionDispatchService implements DispatchService {
        @Override
        public Object invoke(String factoryClassName, String serviceName, String methodName, Object... args) {
            Object[] params = args == null ? new Object[0] : args;
            Object service;
            try {
                Method getService = Class.forName(factoryClassName).getMethod("getService", String.class);
                service = call(getService, null, serviceName);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                throw new RuntimeException("No service factory " + factoryClassName + " with static getService(String)", e);
            }
            if (service == null) {
                throw new RuntimeException("Factory " + factoryClassName + " has no service " + serviceName);
            }
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                    return call(method, service, params);
                }
            }
            throw new RuntimeException("No method " + methodName + " on " + service.getClass().getName()
                    + " accepting " + params.length + " argument(s) " + Arrays.toString(params));
        }

        private static boolean accepts(Class<?>[] types, Object[] args) {
            if (types.length != args.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                if (!ClassUtils.isAssignable(args[i] == null ? null : args[i].getClass(), types[i], true)) {
                    return false;
                }
            }
            return true;
        }

        private static Object call(Method method, Object target, Object... args) {
            try {
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause.getMessage(), cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot call " + method, e);
            }
        }
    }
}
