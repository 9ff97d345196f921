package com.valdanor.pinduoduo.report.cmt;

import android.util.Log;

import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Java front for the native cmtreport library. Every native method here needs loadLibrary to have
 * succeeded first, or calling it throws UnsatisfiedLinkError.
 */
public class CmtReporter {
    private static final String TAG = "CMT.CmtReporter";

    public static final String CMT_LIB_NAME = "cmtreport";

    private static boolean loadSoSuccess = false;
    private static CmtReportNativeCallback sCallback = null;

    /**
     * Catches Throwable because a failed native load raises an Error, not an Exception. The
     * outcome is recorded instead of rethrown, so callers check isSoLoadSuccess.
     */
    public static void loadLibrary() {
        try {
            Log.i(TAG, "loadLibrary lib" + CMT_LIB_NAME + ".so");
            SoLoaderUtil.loadSo(CMT_LIB_NAME);
            loadSoSuccess = true;
        } catch (Throwable t) {
            Log.e(TAG, SafeFormatUtils.safeFormat("loadLibrary (%s) error : %s", CMT_LIB_NAME, Log.getStackTraceString(t)));
            loadSoSuccess = false;
        }
    }

    public static boolean isSoLoadSuccess() {
        return loadSoSuccess;
    }


    /**
     * Initialize the native reporter
     *
     * @param native_cache_dir directory for the native cache
     */
    public native static void init(String native_cache_dir);

    /**
     * Set the app version name
     *
     * @param clientVersion app version name
     */
    public native static void setClientVersion(String clientVersion);

    /**
     * Set the report strategy
     */
    public native static void setReportStrategy(int dir_min_size, int file_min_num, int file_max_num, int set_max_num);

    /**
     * 设置存储过期机制
     *
     * @param enable             是否启动存储过期机制
     * @param expireTime         过期时间
     * @param expireTimeInterval 执行过期机制的周期
     */
    public native static void setStorageExpires(boolean enable, int expireTime, int expireTimeInterval);

    /**
     * Report data to queue
     *
     * @param table table name
     * @param data  String data
     */
    public native static void cmtDataCollect(String table, String data);

    /**
     * Report data to queue
     *
     * @param table table name
     * @param data  byte[] data
     */
    public native static void cmtByteDataCollect(String table, byte[] data);

    /**
     * Report data to queue
     *
     * @param table table name
     * @param data  byte[] data
     */
    public native static void cmtByteDataCollectRapidly(String table, byte[] data);


    /**
     * Freeze reporting until cmtUnFreeze is called.
     */
    public native static void cmtFreeze();

    /**
     * UnFreeze reporting.
     *
     * @param do_upload whether to upload data after unFreeze.
     */
    public native static void cmtUnFreeze(boolean do_upload);


    /**
     * Flush the queue.
     */
    public native static void flush(String date);


    /**
     * @param request_status one of {@link RequestStatus}
     */
    public native static void cmtSendCallback(long sn, String json, int request_status, long cmt_id);

    /**
     * Result codes of a report request; 0 means the request returned.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestStatus {
        /**
         * Values passed as request_status to cmtSendCallback. Source retention means nothing
         * enforces them at runtime.
         */
        int CMT_REQUEST_RETURNED = 0;
        int CMT_REQUEST_FAILED = 1;
        int CMT_REQUEST_NO_NETWORK = 2;

    }

    public native static void setAb(boolean enable);

    /**
     * get the report callback
     *
     * @return CmtReportNativeCallback
     */
    protected static CmtReportNativeCallback getCallback() {
        return sCallback;
    }

    /**
     * set the report callback
     *
     * @param callback the callback to set
     */
    public static void setCallback(CmtReportNativeCallback callback) {
        // Replaces any earlier callback. Passing null clears it, after which getCallback returns
        // null.
        sCallback = callback;
    }

}
