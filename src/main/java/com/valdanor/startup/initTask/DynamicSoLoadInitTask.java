/*
 * Runs DynamicSoInitializer's setup at startup; the application argument is not used.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.pinduoduo.dynamic_so.DynamicSoInitializer;

public class DynamicSoLoadInitTask implements InitTask {
    @Override
    public void init(Application application) {
        DynamicSoInitializer.init();
    }
}
