/*
 * Reads env from the startup config, default 0, sets Foundation's environment and stores the raw
 * value in ServiceEnv. Example: env 2 gives TEST; 0, 1 or 3 give PROD, while ServiceEnv keeps the
 * exact number for later getEnv checks.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

public class EnvironmentInitTask implements InitTask {

    @Override
    public void init(Application application) {
        int env = ServiceEnv.startupConfig.getInt("env", 0);
        if (env == 2) {
            Foundation.instance().environment().setEnv(Environment.Type.TEST);
        } else {
            Foundation.instance().environment().setEnv(Environment.Type.PROD);
        }
        ServiceEnv.setEnv(env);
    }
}
