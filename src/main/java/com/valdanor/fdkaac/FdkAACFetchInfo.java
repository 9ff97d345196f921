/*
 * Callback that FdkAAC passes to DynamicSoUtil.fetchSo; it only logs whether fetching the named
 * library succeeded or failed, with the error message on failure.
 */
package com.valdanor.fdkaac;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;

class FdkAACFetchInfo implements DynamicSoUtil.DynamicSoReadyCallback {
    private static final String TAG = "FdkAACFetchInfo";

    @Override
    public void onReady(String soName) {
        PLog.i(TAG, "fetch success" + ",soName=" + soName);
    }

    public void onFailed(String soName, String errorMsg) {
        PLog.e(TAG, "fetch failed" + " this" + ",soName=" + soName + ",errorMsg=" + errorMsg);
    }
}
