// Stand-in for the kd.bos platform class, which can't be had here: one shared instance per class name.
package kd.bos.dataentity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Creates classes by name and keeps one instance of each.
 */
public class TypesContainer {
    private static final ConcurrentMap<String, Object> INSTANCES = new ConcurrentHashMap<>();

    /**
     * The shared instance of the named class, made with its no-argument constructor on first use.
     * Failures throw RuntimeException.
     */
    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance != null) {
            return instance;
        }
        try {
            instance = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + className + ": " + e, e);
        }
        Object earlier = INSTANCES.putIfAbsent(className, instance);
        return earlier != null ? earlier : instance;
    }
}
