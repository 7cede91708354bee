/*
 * Stand-in written from this project's callers: the services the platform hands in, by type.
 */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static Object getService(Class<?> type) {
        return SERVICES.get(type);
    }
}
