/*
 * Loads the fdk_aac native library on demand and hands out native decoder and encoder handles from
 * it. loadLib loads under a class lock, and once a load succeeds later calls return true without
 * loading again. A failed load leaves the flag false, so the next call tries again.
 * triggerDownloadLib only asks DynamicSoUtil to fetch the library, with FdkAACFetchInfo logging
 * the outcome; loading still happens through loadLib.
 */
package com.valdanor.fdkaac;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;

import java.util.ArrayList;
import java.util.List;

public class FdkAAC {
    private static final String SO_NAME = "fdk_aac";
    private static final String TAG = "FdkAAC";
    private static FdkAACFetchInfo soFetchInfo = new FdkAACFetchInfo();
    /**
     * Set only by loadSo; true means the library is loaded, and both loading and downloading are
     * then skipped.
     */
    private static boolean loadSoSuccessed_ = false;

    private static void loadSo() {
        boolean bSuccess = false;
        try {
            SoLoaderUtil.loadSo(SO_NAME);
            bSuccess = true;
        } catch (Throwable e) {
            PLog.e(TAG, "load libfdk_aac.so failed,error=" + Log.getStackTraceString(e));
            e.printStackTrace();
        }

        loadSoSuccessed_ = bSuccess;
        if (loadSoSuccessed_) {
            PLog.w(TAG, "libfdk_aac.so load success");
        }
    }

    public static void triggerDownloadLib() {
        if (loadSoSuccessed_) {
            return;
        }

        PLog.i(TAG, "start donwload libfdk_aac.so");
        List<String> soNames = new ArrayList<>();
        soNames.add(SO_NAME);
        DynamicSoUtil.fetchSo(soNames, soFetchInfo);
        PLog.i(TAG, "end donwload libfdk_aac.so");
    }

    public static boolean loadLib() {
        if (loadSoSuccessed_) {
            return true;
        }

        synchronized (FdkAAC.class) {
            if (!loadSoSuccessed_) {
                loadSo();
            }
        }

        return loadSoSuccessed_;
    }

    public static long getDecoderHandle(int pluginType) {
        // Returns 0 when the library cannot be loaded, so callers must treat 0 as no handle.
        return loadLib() ? getNativeDecoderHandle(pluginType) : 0;
    }

    public static long getEncoderHandle(int trackIndex) {
        return loadLib() ? getNativeEncoderHandle(trackIndex) : 0;
    }

    private static native long getNativeDecoderHandle(int pluginType);

    private static native long getNativeEncoderHandle(int trackIndex);
}
