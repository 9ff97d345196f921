/*
 * Eagerly creates one instance, which obtains the shared ComponentLoader, hands it a
 * FlatCompConfig, and then serves Meco factories from that loader.
 */
package meco.web;

import com.android.meco.base.provider.MecoFactory;

public class MecoComponentManager {
    private static final MecoComponentManager instance = new MecoComponentManager();

    public static MecoComponentManager getInstance() {
        return instance;
    }

    private ComponentLoader kernel;
    private CompConfigBase compConfig;

    private MecoComponentManager() {
        // compConfig must exist before initKernel passes it to setConfig; otherwise the loader
        // receives null.
        initCompConfig();
        initKernel();
    }

    private void initKernel() {
        kernel = ComponentLoader.getInstance();
        kernel.setConfig(compConfig);
    }

    private void initCompConfig() {
        compConfig = new FlatCompConfig();
    }

    /**
     * Delegates to the loader on each call, so the result is whatever the loader provides under
     * the configuration set at construction.
     */
    public MecoFactory getFactory() {
        return kernel.getFactory();
    }
}
