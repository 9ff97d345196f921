package com.valdanor.pinduoduo.dynamic_so;

/**
 * Used while no provider class is registered: there is no cache to reinitialise, so init does
 * nothing and says so with an empty answer.
 */
public class DummyDynamicSoProvider implements IDynamicSoProvider {
    @Override
    public String init() {
        return "";
    }
}
