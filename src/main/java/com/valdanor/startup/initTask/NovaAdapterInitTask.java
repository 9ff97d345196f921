/*
 * Initializes NovaAdaptor with NovaAdaptorDelegateImpl and the libtitan.so library name, and turns
 * on FastJsInitializer's hook flag only when the return code is zero.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.basiccomponent.nova_adaptor.NovaAdaptor;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.web.fastjs.FastJsInitializer;
import com.valdanor.startup.core.NovaAdaptorDelegateImpl;

public class NovaAdapterInitTask implements InitTask {
    @Override
    public void init(Application application) {
        int ret = NovaAdaptor.init(
                application,
                new NovaAdaptorDelegateImpl(),
                "libtitan.so");

        if (ret == 0) {
            Logger2.info("NovaAdapterInitTask", "NovaAdaptor init success");
            FastJsInitializer.hookEnabled = true;
        } else {
            // Any nonzero code is logged with its value and leaves hookEnabled as it was.
            Logger2.error("NovaAdapterInitTask", "NovaAdaptor init fail, ret:%d", ret);
        }
    }
}
