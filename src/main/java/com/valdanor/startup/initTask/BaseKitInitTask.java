/*
 * Installs a new UserInfoManager as the shared AppContext account manager, which
 * RemoteConfigInitTask reads for the user's auth token.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.config.UserInfoManager;

public class BaseKitInitTask implements InitTask {
    @Override
    public void init(Application application) {
        AppContext.getInstance().setAccountManager(new UserInfoManager());
    }
}
