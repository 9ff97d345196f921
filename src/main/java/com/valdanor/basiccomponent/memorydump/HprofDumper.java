/*
 * Entry point for heap dumps and hprof cropping. Both public operations are synchronized and first
 * call initLibrary, which loads native support and caches a decisive outcome in initState. dump
 * then picks a Dumper strategy from DumperType and delegates to it. maxOsVersion, changed through
 * setMaxOsVersion, is read by both fork dumpers to bound the supported SDK level.
 */
package com.valdanor.basiccomponent.memorydump;

import android.os.Build;

import com.valdanor.core.log.Logger;
import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.apm.xdl.XdlHelper;

/**
 * @see Dumper
 * @see StandardDumper
 * @see ForkNoWaitDumper
 * @see ForkWaitDumper
 */
public class HprofDumper {
    private static final String TAG = "MD";

    /**
     * Default upper SDK bound; the fork dumpers refuse to run on newer levels.
     */
    private static int maxOsVersion = 33;

    public enum InitState {
        NOT_INIT, INIT_FAIL, INIT_SUCCESS
    }

    /**
     * Changes only inside synchronized initLibrary, from NOT_INIT to INIT_FAIL or INIT_SUCCESS.
     */
    private static InitState initState = InitState.NOT_INIT;

    /**
     * Needs M or later, a 64-bit process, a successful xdl init and a loaded mdumper library, in
     * that order. The SDK and 64-bit checks return false without recording state, so they are
     * checked again on each call. Only xdl or library failures are cached, so a failed load is
     * never retried.
     */
    private static synchronized boolean initLibrary() {
        if (initState != InitState.NOT_INIT) {
            return initState == InitState.INIT_SUCCESS;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (!android.os.Process.is64Bit()) {
            return false;
        }

        if (!XdlHelper.init()) {
            Logger.w(TAG, "xdl init not success. return.");
            initState = InitState.INIT_FAIL;
            return false;
        }

        try {
            SoLoaderUtil.loadSo("mdumper");
            initState = InitState.INIT_SUCCESS;
        } catch (Throwable e) {
            Logger.e(TAG, "load library fail. return.", e);
            initState = InitState.INIT_FAIL;
            return false;
        }
        return true;
    }

    /**
     * Takes effect for fork dumps started after this call; the standard dumper ignores it.
     */
    public static void setMaxOsVersion(int maxOsVersion) {
        HprofDumper.maxOsVersion = maxOsVersion;
        Logger.i(TAG, "set max support OS version:" + maxOsVersion);
    }

    static int getMaxOsVersion() {
        return HprofDumper.maxOsVersion;
    }


    public static synchronized boolean dump(DumperType type, String path) {
        Logger.i(TAG, "dump start type:%s, path:%s", type, path);
        if (!initLibrary()) {
            return false;
        }

        // Each call builds a fresh dumper, so no strategy state is kept between dumps.
        Dumper dumper = createDumper(type);
        if (dumper == null) {
            return false;
        }

        boolean ret = dumper.dump(path);
        Logger.i(TAG, "dump end type:%s, isSupport:%s, path:%s, ret:%s", type, dumper != null, path, ret);
        return ret;
    }


    public static synchronized void cropHprof(String sourcePath, String targetPath) {
        Logger.i(TAG, "cropHprof sourcePath:%s, targetPath:%s", sourcePath, targetPath);
        if (!initLibrary()) {
            return;
        }
        // Does nothing when native init fails, and the caller gets no signal of it.
        Java2C.nCropHprof(sourcePath, targetPath, true);
    }

    private static Dumper createDumper(DumperType type) {
        Dumper dumper = null;
        // A null type throws NullPointerException here, because a switch on a null enum does.
        switch (type) {
            case DUMPER_TYPE_STANDARD:
                dumper = new StandardDumper();
                break;
            case DUMPER_TYPE_FORK_WAIT:
                dumper = new ForkWaitDumper();
                break;
            case DUMPER_TYPE_FORK_NOT_WAIT:
                dumper = new ForkNoWaitDumper();
                break;
        }
        return dumper;
    }

    public enum DumperType {
        /**
         * 标准dump的实现
         */
        DUMPER_TYPE_STANDARD,
        /**
         * 对标准dump中耗时操作进行了优化的实现，fork子进程dump，父进程等待dump完成
         */
        DUMPER_TYPE_FORK_WAIT,
        /**
         * 对标准dump中耗时操作进行了优化的实现，fork子进程dump，父进程不等待dump完成
         */
        DUMPER_TYPE_FORK_NOT_WAIT
    }
}
