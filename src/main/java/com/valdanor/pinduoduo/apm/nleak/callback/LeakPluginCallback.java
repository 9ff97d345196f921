/*
 * Plugin settings that NLeakDetector reads, where only isEnabled must be implemented. By default
 * papmLeak and then c++_shared are loaded and any Throwable becomes false. The defaults also give
 * a trace count of 1, a size threshold of 0 and a null whitelist that admits every backtrace
 * listener.
 */
package com.valdanor.pinduoduo.apm.nleak.callback;

import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

public interface LeakPluginCallback {

    boolean isEnabled();

    default boolean loadSoLibs() {
        try {
            SoLoaderUtil.loadSo("papmLeak");
            SoLoaderUtil.loadSo("c++_shared");
            return true;
        } catch (Throwable throwable) {
            ApmLogger.error("Papm.NLeak.DynSoManager", "load so failed!", throwable);
        }
        return false;
    }

    default int getTraceCount() {
        return 1;
    }

    default int getSizeThreshold() {
        return 0;
    }

    default String[] getWhitelist() {
        return null;
    }

}
