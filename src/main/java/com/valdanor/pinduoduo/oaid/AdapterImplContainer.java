/*
 * Caches one implementation object per interface class and creates each one on first request by
 * reflectively calling a static loader method. getInstance first reads the cache without locking,
 * then re-checks under a lock before loading, so concurrent callers share one instance. A failed
 * load is not cached, so the next call tries again.
 */
package com.valdanor.pinduoduo.oaid;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.oaid.interfaces.ILogger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdapterImplContainer {

    private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    /**
     * The loader method is looked up once and then reused for every class.
     */
    private static Method implMethod;

    public static <T> T getInstance(Class<T> clazz) {
        Object inst = null;
        try {
            // A ClassCastException here is swallowed and treated like a cache miss.
            inst = SafeCollections.get(instances, clazz);
        } catch (ClassCastException e) {
        }
        if (inst != null) {
            return (T) inst;
        }
        // Locks on the requested class so loads for different interfaces do not block each other,
        // and the second read skips loading when another thread finished first.
        synchronized (clazz) {
            inst = SafeCollections.get(instances, clazz);
            if (inst == null) {
                inst = loadImpl(clazz);
                if (inst != null) {
                    SafeCollections.put(instances, clazz, inst);
                }
            }
            return (T) inst;
        }
    }

    private static <T> T loadImpl(Class<T> clazz) {
        try {
            if (implMethod == null) {
                Class<?> loaderClass = Class.forName("com.valdanor.pinduoduo.oaid.ImplLoader");
                implMethod = loaderClass.getDeclaredMethod("getRealImplInstance", Class.class);
                implMethod.setAccessible(true);
            }
            return (T) implMethod.invoke(null, clazz);
        } catch (Exception e) {
            // Failures are reported only through an ILogger already in the cache; when none is
            // cached, the failure is silent.
            final ILogger logger = (ILogger) SafeCollections.get(instances, ILogger.class);
            final String msg = "loadInterfaceImplOnDemand fail: " + clazz.getSimpleName();
            if (logger != null) {
                logger.e("Oaid.AdapterImplContainer", msg, e);
            }
            return null;
        }
    }
}
