/*
 * Static entry point for looking up app strings by resource id, delegating to a lazily created
 * StringResolver shared by all callers.
 */
package com.valdanor.pinduoduo.util;

public class StringFacade {
    private static boolean enabled = true;
    private static volatile StringProvider instance = null;

    public static String getString(int resId, Object... args) {
        return getInstance().getString(resId, args);
    }

    public static synchronized String getString(int resId) {
        return lookupString(resId);
    }

    public static synchronized String lookupString(int resId) {
        return getInstance().getString(resId);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static StringProvider getInstance() {
        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second read inside the lock stops two threads from creating separate resolvers.
        StringProvider ret = instance;
        if (ret == null) {
            synchronized (StringFacade.class) {
                ret = instance;
                if (ret == null) {
                    StringProvider stringResolver = new StringResolver();
                    instance = stringResolver;
                    ret = stringResolver;
                }
            }
        }
        return ret;
    }
}
