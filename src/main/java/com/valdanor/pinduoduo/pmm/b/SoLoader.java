/*
 * Loads a native library by name and reports whether it loaded. The default loader goes through
 * SoLoaderUtil and remembers a success.
 */
package com.valdanor.pinduoduo.pmm.b;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public interface SoLoader {

    /**
     * A failed load is logged and returns false, leaving loaded false so a later call tries again.
     */
    SoLoader DEFAULT_LOADER = new SoLoader() {
        boolean loaded = false;

        @Override
        public boolean loadLibrary(String name) {
            if (loaded) {
                return true;
            }
            try {
                SoLoaderUtil.loadSo(name);
                loaded = true;
            } catch (Throwable e) {
                Logger2.e("PddReport.ISoLoader", "load so throw " + SafeCollections.getStackTraceString(e));
            }
            return loaded;
        }
    };

    boolean loadLibrary(String name);
}
