/*
 * Routes experiment lookups through a lazily built AbTestProvider. AbTestInitializer passes the
 * provider class in; the first lookup instantiates it reflectively and keeps it on the singleton.
 * When no class is set or creation fails, each call gets a fresh NoopAbTestProvider, which returns
 * callers' defaults. The static getters are aliases over getAbTest and getOptional.
 */
package com.valdanor.core.abtest;

import com.valdanor.core.ab.api.AbTestApi;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.ab.api.OptionalAbTestApi;
import com.valdanor.core.abtest.provider.AbTestProvider;
import com.valdanor.core.abtest.provider.NoopAbTestProvider;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AbTestManager {

    private static volatile AbTestManager instance;

    /**
     * Set only through AbTestInitializer; it must be set before the first lookup, since a created
     * provider is kept and never rebuilt.
     */
    private Class<? extends AbTestProvider> providerClass;

    /**
     * Cached provider; the check and assignment in getProvider are not locked, so concurrent first
     * calls may each create one.
     */
    private AbTestProvider abTestProvider;

    private static final Map<String, JSONObject> expCache = new ConcurrentHashMap<>();

    private AbTestManager() {
    }

    /**
     * Creation is locked, like ConfigServiceProxy.
     */
    public static AbTestManager getInstance() {
        if (instance == null) {
            synchronized (AbTestManager.class) {
                if (instance == null) {
                    instance = new AbTestManager();
                }
            }
        }
        return instance;
    }

    void setProviderClass(Class<? extends AbTestProvider> clazz) {
        this.providerClass = clazz;
    }

    private static AbTestProvider getProvider() {
        AbTestProvider provider = getInstance().abTestProvider;
        // A null result is not cached, so later calls retry creation and receive a new
        // NoopAbTestProvider meanwhile.
        if (provider == null) {
            provider = createProvider();
            getInstance().abTestProvider = provider;
        }
        return provider == null ? new NoopAbTestProvider() : provider;
    }

    private static AbTestProvider createProvider() {
        AbTestProvider provider = null;
        Class<? extends AbTestProvider> clazz = getInstance().providerClass;
        if (clazz != null) {
            try {
                // Needs an accessible no-argument constructor; any failure is logged and yields
                // null.
                provider = clazz.newInstance();
            } catch (Exception e) {
                Logger.w("Pdd.AbTest", e);
            }
        }
        return provider;
    }

    /**
     * Boolean type: returns true only when the experiment value is "true".
     * 实验类型为布尔值
     *
     * @param key          key
     * @param defaultValue default value
     * @return result
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        // The default is passed as its string form, so a key missing from the provider returns
        // defaultValue. Any other value, including "TRUE", gives false because the comparison is
        // case-sensitive.
        return SafeCollections.equals("true", getAbTest().getExpValue(key, String.valueOf(defaultValue)));
    }

    /**
     * Value type.
     * <p>
     * 实验类型为value
     *
     * @param key          key
     * @param defaultValue default value
     * @return result
     */
    public static String getValue(String key, String defaultValue) {
        return getAbTest().getExpValue(key, defaultValue);
    }

    /**
     * Registers a static listener for changes of an experiment key.
     *
     * @param key            key
     * @param notifyOnRegist notify on registration
     * @param listener       callback listener
     */
    public static void registerExpListener(String key, boolean notifyOnRegist, ExpKeyChangeListener listener) {
        getAbTest().staticRegisterExpKeyChangedListener(key, notifyOnRegist, listener);
    }

    public static void addExpListener(String key, boolean notifyOnRegist, ExpKeyChangeListener listener) {
        registerExpListener(key, notifyOnRegist, listener);
    }

    public static String getExpValue(String key, String defaultValue) {
        return getValue(key, defaultValue);
    }

    public static String getStringValue(String key, String defaultValue) {
        return getValue(key, defaultValue);
    }

    /**
     * isEnabled, getFlag and the instance method isFlowControl all resolve through the provider's
     * isFlowControl, not through getBoolean's string comparison.
     */
    public static boolean isEnabled(String key, boolean defaultValue) {
        return getAbTest().isFlowControl(key, defaultValue);
    }

    public static boolean getFlag(String key, boolean defaultValue) {
        return getAbTest().isFlowControl(key, defaultValue);
    }

    public boolean isFlowControl(String key, boolean defaultValue) {
        return getAbTest().isFlowControl(key, defaultValue);
    }

    /**
     * 实验使用方式
     *
     * @return AbTestApi
     */
    public static AbTestApi getAbTest() {
        return getProvider().ab();
    }

    /**
     * @return OptionalAbTestApi
     */
    public static OptionalAbTestApi getOptional() {
        return getProvider().optional();
    }

}
