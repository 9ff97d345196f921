/*
 * Startup task that sets up and installs the hot-patch framework around the given ApplicationLike.
 * It registers native library ABIs, logs the patch build info, then enables and runs the
 * installer. After that it clears the listener and records two start times.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.melvetor.android.common.util.ProcessUtil;
import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;

import xmg.mobilebase.kenit.entry.ApplicationLike;
import xmg.mobilebase.kenit.lib.util.KenitUtil;

public class PatchInitTask implements InitTask {
    private final ApplicationLike applicationLike;
    private final long startTime;

    public PatchInitTask(ApplicationLike applicationLike, long startTime) {
        this.applicationLike = applicationLike;
        this.startTime = startTime;
    }

    @Override
    public void init(Application app) {
        // The 32-bit ARM ABI is registered in every process; the 64-bit ABI is added only when the
        // process runs as 64-bit.
        KenitHelper.installNativeLibraryAbi(applicationLike, "armeabi-v7a");
        if (ProcessUtil.is64BitProcess()) {
            PLog.i("TinkerInitTask", "is64Process");
            KenitHelper.installNativeLibraryAbi(applicationLike, "arm64-v8a");
        } else {
            PLog.i("TinkerInitTask", "is32Process");
        }
        PLog.i("TinkerInitTask", "PATCH_VERSION: %s, PATCH_TYPE: %s.", AppBuildInfo.patchVersion, AppBuildInfo.patchType);
        KenitHelper.createInstaller(applicationLike).setEnabled(true).install();
        KenitHelper.setListener((KenitUtil.Listener) null);
        // Two separate timestamps are kept: the start time read from the ApplicationLike and the
        // one passed to the constructor.
        KenitHelper.setApplicationStartMillisTime(applicationLike.getApplicationStartMillisTime());
        KenitHelper.setStartTime(startTime);
    }

}
