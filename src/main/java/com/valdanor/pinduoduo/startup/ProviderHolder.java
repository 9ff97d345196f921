/*
 * Returns one shared Provider. It is created lazily from providerClass when that class is set and
 * can be instantiated; otherwise a NoopProvider whose isEnabled reports false is used.
 */
package com.valdanor.pinduoduo.startup;

/**
 * Holds the provider, falling back to a no-op one when none can be created.
 */
public class ProviderHolder {
    private static volatile Provider provider;
    private static Class<Provider> providerClass;

    public static boolean enabled;


    /**
     * Once a provider is stored, every later call returns it, including a stored NoopProvider.
     * Instantiation failures are ignored and fall through to the no-op provider.
     */
    public static synchronized Provider getProvider() {
        try {
            if (provider != null) {
                return provider;
            }

            if (providerClass != null) {
                provider = providerClass.newInstance();
            }
        } catch (Exception ignore) {
            // failed to instantiate
        }

        if (provider == null) {
            provider = new NoopProvider();
        }

        return provider;
    }

    private static class NoopProvider implements Provider {

        public NoopProvider() {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

    }

}
