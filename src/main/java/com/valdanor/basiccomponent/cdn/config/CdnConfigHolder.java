/*
 * Static facade that answers each CDN setting by forwarding to a lazily created CdnConfigProvider.
 * A provider class registered in CdnImplRegistry.implClass is instantiated on first use and kept
 * in the singleton. If no class is registered or construction fails, a fresh DefaultCdnConfig
 * answers that call and creation is tried again on the next call. Once a provider is cached, later
 * changes to the registry are ignored.
 */
package com.valdanor.basiccomponent.cdn.config;

import com.valdanor.core.log.Logger;

/**
 * To hold a CdnConfig Object
 */
public class CdnConfigHolder {

    private volatile static CdnConfigHolder instance = null;

    private CdnConfigProvider provider;

    private CdnConfigHolder() {
        //private
    }

    /**
     * Builds the single holder lazily under the class lock, so concurrent first callers get the
     * same instance.
     */
    public static synchronized CdnConfigHolder getInstance() {
        if (instance == null) {
            instance = new CdnConfigHolder();
        }
        return instance;
    }

    public static String getMonitorAbKey() {
        return resolveProvider().getCdnConfig().getMonitorAbKey();
    }

    public static String getMarmotAbKey() {
        return resolveProvider().getCdnConfig().getMarmotAbKey();
    }

    public static long getConfigVersion() {
        return resolveProvider().getCdnConfig().getConfigVersion();
    }

    public static int getConfigId() {
        return resolveProvider().getCdnConfig().getConfigId();
    }

    public static String getRecoveryStrategyKey() {
        return resolveProvider().getCdnConfig().getRecoveryStrategyKey();
    }

    public static String getErrorCodesKey() {
        return resolveProvider().getCdnConfig().getErrorCodesKey();
    }

    public static String getSessionId() {
        return resolveProvider().getCdnConfig().getSessionId();
    }

    public static String getRequestId() {
        return resolveProvider().getCdnConfig().getRequestId();
    }

    /**
     * Returns the cached provider or tries to create one; a failed attempt leaves the field null,
     * so the next call retries.
     */
    private static CdnConfigProvider resolveProvider() {
        CdnConfigProvider provider = getInstance().provider;

        if (provider == null) {
            provider = createProvider();
            getInstance().provider = provider;
        }

        // Falls back to the defaults when no implementation could be created
        return provider == null ? new DefaultCdnConfig() : provider;
    }

    private static CdnConfigProvider createProvider() {
        Class<? extends CdnConfigProvider> cls =
                CdnImplRegistry.implClass;

        if (cls != null) {
            try {
                // Needs a public no-argument constructor; the instance is stored in the holder
                // here, and the caller stores it again.
                getInstance().provider = cls.newInstance();
            } catch (Exception ex) {
                Logger.e("Cdn.CdnDecoupling", "implCls:%s, newInstance occur e:%s",
                        cls.toString(), ex.toString());
            }
            return getInstance().provider;
        }
        return null;
    }

}
