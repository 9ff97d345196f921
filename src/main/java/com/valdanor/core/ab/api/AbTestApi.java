package com.valdanor.core.ab.api;

/**
 * A/B reads and change registrations, served by the provider set on AbTestInitializer.
 */
public interface AbTestApi {
    boolean isFlowControl(String key, boolean defaultValue);

    String getExpValue(String key, String defaultValue);

    String getTag(String key);

    void staticRegisterExpKeyChangedListener(String key, boolean notifyOnRegist, ExpKeyChangeListener listener);

    void addAbChangeListener(AbChangeListener listener);

    boolean staticRegisterABChangeListener(String key, boolean notifyOnRegist, AbKeyChangeListener listener);

    void staticRegisterGlobalListener(GlobalListener globalListener);
}
