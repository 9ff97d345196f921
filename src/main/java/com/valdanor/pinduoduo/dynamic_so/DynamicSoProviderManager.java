/*
 * Lazily creates one IDynamicSoProvider from providerClass through its no-argument constructor,
 * using double-checked locking on the volatile field.
 */
package com.valdanor.pinduoduo.dynamic_so;

import com.valdanor.core.log.Logger2;

public class DynamicSoProviderManager {

    private static volatile IDynamicSoProvider provider;
    private static Class<? extends IDynamicSoProvider> providerClass;

    public static IDynamicSoProvider getProvider() {
        if (provider == null) {
            synchronized (DynamicSoProviderManager.class) {
                if (provider == null && providerClass != null) {
                    try {
                        // A reflection failure is logged and leaves provider null, so the next
                        // call tries again.
                        provider = providerClass.getDeclaredConstructor().newInstance();
                    } catch (Throwable e) {
                        Logger2.error("Pdd.DynamicSoProviderManager", "getProvider newInstance fail", e);
                    }
                }
            }
        }
        if (provider == null) {
            Logger2.error("Pdd.DynamicSoProviderManager", "IDynamicSoProvider not init");
            // A new DummyDynamicSoProvider is returned on each such call and is never stored.
            return new DummyDynamicSoProvider();
        } else {
            return provider;
        }
    }
}
