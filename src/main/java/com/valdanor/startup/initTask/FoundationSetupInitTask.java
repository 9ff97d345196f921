/*
 * Initializes the Foundation library with the app's version data and app id. The AppTools
 * implementation class is set before Foundation.init, so it is in place when init runs. init
 * receives an exception logger, the application and a provider whose methods read AppBuildInfo and
 * AppContext each time they are called.
 */
package com.valdanor.startup.initTask;

import android.app.Application;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.internal.AppToolsImpl;

public class FoundationSetupInitTask implements InitTask {

    @Override
    public void init(Application application) {

        Foundation.setAppToolsImplClz(AppToolsImpl.class);
        Foundation.init(FoundationSetupInitTask::logFoundationException, application, new Foundation.InitProvider() {
            @Override
            public String versionName() {
                return AppBuildInfo.getVersionName();
            }

            @Override
            public int versionCode() {
                // Each versionCode call also logs the version name and code at error level under
                // FoundationInitTask.
                PLog.e("FoundationInitTask", "versionName:%s,versionCode=%s", AppBuildInfo.getVersionName(), AppBuildInfo.getVersionCode());
                return AppBuildInfo.getVersionCode();
            }

            @Override
            public String pddId() {
                return AppContext.getInstance().getAppId();
            }
        });
    }


    private static void logFoundationException(String location, Exception exception) {
        // Writes the location label and the exception's full stack trace, from
        // Log.getStackTraceString, as one error line.
        Logger2.error("FoundationInitTask", "foundation exception %s %s", location, Log.getStackTraceString(exception));
    }
}
