/*
 * Initializes the shared MultiMessageDispatcher, passing the fixed string
 * com.valdanor.deliver:titan.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.pinduoduo.basekit.message.MultiMessageDispatcher;

public class TitanMessageInitTask implements InitTask {
    @Override
    public void init(Application application) {
        MultiMessageDispatcher.getInstance().init("com.valdanor.deliver:titan");
    }
}
