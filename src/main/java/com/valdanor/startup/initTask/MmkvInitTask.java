/*
 * Sets up MMKV storage for the app: initializes the MMKV root, configures MmkvFactory with the
 * current process name, main-process and debug flags and a native library loader, then names
 * PreferenceStorageFactory as the StorageInitializer provider.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.tencent.mmkv.MMKV;
import com.valdanor.core.storage.StorageInitializer;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.utils.ProcessUtil;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.startup.core.PreferenceStorageFactory;

public class MmkvInitTask implements InitTask {
    @Override
    public void init(Application application) {
        String root = MMKV.initialize(application);
        // The root directory returned by MMKV.initialize is only printed to standard output.
        System.out.println("mmkv root: " + root);

        com.valdanor.pinduoduo.mmkv.MmkvFactory.init(
                application,
                AppUtils.getProcessName(application),
                ProcessUtil.isMainProcess(application),
                AppBuildInfo.isDebugMode,
                true,
                new com.valdanor.pinduoduo.mmkv.MmkvLibLoader() {
                    @Override
                    public void loadLibrary(String libName) {
                        // Any Throwable from loading is caught and printed, and it is not rethrown
                        // to the MmkvFactory caller.
                        try {
                            PddSoLoader.loadLibrary(application, libName);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isInitAllowed() {
                        // Initialization is allowed unconditionally.
                        return true;
                    }
                }
        );

        // Runs after MmkvFactory.init, so the storage provider is registered once the factory is
        // configured.
        registerComponents();
    }

    private void registerComponents() {
        StorageInitializer.setProviderClass(PreferenceStorageFactory.class);
    }
}
