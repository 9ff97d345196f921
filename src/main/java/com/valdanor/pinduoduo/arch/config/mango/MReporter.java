package com.valdanor.pinduoduo.arch.config.mango;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.Tracker;
import com.valdanor.core.track.api.ErrorBuilder;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.mango.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.util.Collections;
import java.util.Map;

/**
 * Error reporting to tracker module 30504. Every report is also logged at error level.
 */
public class MReporter {
    private static final String TAG = "Mango.MReporter";
    private static final int KIBANA_TRACKER_MODULE_ID = 30504;

    private static final String KEY_IGNORE_FIRST_DIFF_FAIL = "KEY_IGNORE_FIRST_DIFF_FAIL_";

    /**
     * The first patch failure for each app version is only recorded, and later ones are reported.
     * For example, on version "6.1.0" the flag key is "KEY_IGNORE_FIRST_DIFF_FAIL_6.1.0".
     */
    private static void reportDiffFail(UpgradeEntity upgradeEntity, String errMsg) {
        Logger.error(TAG, "Diff fail. " + (errMsg != null ? errMsg : ""));

        IMangoMmkv mangoMmkv = Initializer.getMangoKv();
        @SuppressWarnings("deprecation")
        String curVersion = Foundation.instance().appTools().versionName();
        // An empty or missing flag means this version has not failed yet, so this failure is
        // skipped and the flag is written.
        if (TextUtils.isEmpty(mangoMmkv.get(KEY_IGNORE_FIRST_DIFF_FAIL + curVersion,
                null))) {
            // 当前版本首次diff update fail, 忽略
            Logger.info(TAG, "Ignore first diff fail for " + curVersion);
            mangoMmkv.put(KEY_IGNORE_FIRST_DIFF_FAIL + curVersion, "true");
        } else {
            report(ErrorCode.PatchFailure.code, errMsg, null, upgradeEntity.toMap());
        }
    }

    public static void reportUpgradeFail(FrozenUpgradeException e, UpgradeEntity upgradeEntity) {
        // Only PatchFailure goes through the once-per-version filter; every other code is reported
        // at once.
        if (e.errorCode == ErrorCode.PatchFailure) {
            reportDiffFail(upgradeEntity, e.errMsg);
        } else {
            report(e.errorCode.code, e.errMsg, null, upgradeEntity != null ? upgradeEntity.toMap() : null);
        }
    }

    public static void report(int errorCode, String errorMsg) {
        report(errorCode, errorMsg, null, null);
    }

    public static void report(int errorCode, String errorMsg, String errorStack) {
        report(errorCode, errorMsg, errorStack, null);
    }

    public static void report(int errorCode, String errorMsg, Map<String, String> params) {
        report(errorCode, errorMsg, null, params);
    }

    public static void report(int errorCode, String errorMsg, String errorStack, Map<String, String> params) {
        Logger.error(TAG, "ErrorCode: %s; errorMsg %s", errorCode, errorMsg != null ? errorMsg : "");
        // A null params map is sent as an empty payload, so the payload is never null.
        ErrorBuilder builder = Tracker.instance().module(KIBANA_TRACKER_MODULE_ID).errorCode(errorCode).context(PddActivityThread.getApplication()).payload(params == null ? Collections.emptyMap() : params);
        // Null or empty messages and stacks are left off the report instead of being sent as empty
        // fields.
        if (!TextUtils.isEmpty(errorMsg)) {
            builder.errorMsg(errorMsg);
        }
        if (!TextUtils.isEmpty(errorStack)) {
            builder.errorStack(errorStack);
        }
        builder.track();
    }


}
