package meco.web;

import com.android.meco.base.provider.MecoFactory;

public class MecoComponentManager {
    private static final MecoComponentManager instance = new MecoComponentManager();

    public static MecoComponentManager getInstance() {
        return instance;
    }

    private ComponentLoader kernel;
    private CompConfigBase callback;

    private MecoComponentManager() {
        // callback must exist before initKernel passes it to setConfig; otherwise the loader
        // receives null.
        initCallback();
        initKernel();
    }

    private void initKernel() {
        kernel = ComponentLoader.getInstance();
        kernel.setConfig(callback);
    }

    private void initCallback() {
        callback = new FlatCompConfig();
    }

    public MecoFactory getFactory() {
        return kernel.getFactory();
    }
}
