/*
 * Loads the Efix library through EfixPreloader with a new EfixAdapterImpl, using
 * PddActivityThread's application rather than the one passed to init.
 */
package com.valdanor.startup.initTask;

import android.app.Application;
import android.app.PddActivityThread;

import com.android.efix.load.EfixPreloader;
import com.valdanor.startup.efix.EfixAdapterImpl;

public class EfixInitTask implements InitTask {
    @Override
    public void init(Application application) {
        initEfix();
    }

    /**
     * 初始化Efix库
     */
    private void initEfix() {
        // If PddActivityThread has no application yet, loading is skipped with no log or retry.
        Application application = PddActivityThread.getApplication();
        if (application != null) {
            EfixPreloader.loadEfix(new EfixAdapterImpl(), application);
        }
    }
}
