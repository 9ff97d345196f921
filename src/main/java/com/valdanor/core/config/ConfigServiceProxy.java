/*
 * Singleton ConfigService that forwards each call to a delegate built reflectively from a class
 * set at runtime. The delegate is created on first use and recreated after setDelegateClass. Until
 * a class is set, or while creation keeps failing, registrations return false, getConfiguration
 * returns the caller's default, and registerConfigStatListener does nothing.
 */
package com.valdanor.core.config;

public class ConfigServiceProxy implements ConfigService {

    private static volatile ConfigServiceProxy instance;

    private ConfigService delegate;
    private Class<? extends ConfigService> delegateClass;

    public void setDelegateClass(Class<? extends ConfigService> clazz) {
        // Clearing the delegate makes the next call instantiate the new class; listeners
        // registered with the previous delegate are not carried over.
        delegateClass = clazz;
        delegate = null;
    }

    private ConfigService getDelegate() {
        // Creation is retried on every call while the delegate is null, so a failing constructor
        // is attempted again each time.
        if (delegate == null && delegateClass != null) {
            try {
                // Requires an accessible no-argument constructor; a failure only prints the stack
                // trace and leaves delegate null.
                delegate = delegateClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return delegate;
    }

    private ConfigServiceProxy() {
    }

    public static ConfigServiceProxy getInstance() {
        if (instance == null) {
            synchronized (ConfigServiceProxy.class) {
                if (instance == null) {
                    instance = new ConfigServiceProxy();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean registerListener(String key, ConfigChangeListener listener) {
        ConfigService delegate = getDelegate();
        if (delegate != null) {
            return delegate.registerListener(key, listener);
        }
        return false;
    }

    @Override
    public boolean staticRegisterListener(String key, boolean notifyOnRegister, ConfigChangeListener listener) {
        ConfigService delegate = getDelegate();
        if (delegate != null) {
            return delegate.staticRegisterListener(key, notifyOnRegister, listener);
        }
        return false;
    }

    @Override
    public String getConfiguration(String key, String defValue) {
        ConfigService delegate = getDelegate();
        if (delegate != null) {
            return delegate.getConfiguration(key, defValue);
        }
        // Without a delegate, the caller's default is returned unchanged, matching the
        // ConfigService contract for an unavailable value.
        return defValue;
    }

    @Override
    public void registerConfigStatListener(ConfigStatListener2 listener) {
        ConfigService delegate = getDelegate();
        if (delegate != null) {
            delegate.registerConfigStatListener(listener);
        }
    }

    @Override
    public boolean isUpdatedCurrentProcess() {
        ConfigService delegate = getDelegate();
        if (delegate != null) {
            return delegate.isUpdatedCurrentProcess();
        }
        // Without a delegate, the process is reported as not updated.
        return false;
    }
}
