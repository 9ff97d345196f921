/*
 * Picks a push vendor name for the device by testing ROM types in a fixed order and returns an
 * empty string when none match. Honor support depends on the MagicOS or MagicUI version, an AB
 * flag, and the Honor SDK's own support check.
 */
package com.valdanor.foundation.basekit.utils;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.hihonor.push.sdk.HonorPushClient;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.basekit.commonutil.VersionUtils;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

public class PushOsUtil {

    public static String getRomName(){

        if(RomOsUtil.isXiaomi()){
            return "xiaomi";
        }else if(RomOsUtil.isOppo()){
            return "oppo";
        }else if(RomOsUtil.isVivo()){
            return "vivo";
        }else if(isHonorPushSupported()){
            return "honor";
        }else if(RomOsUtil.isHuawei()){
            return "huawei";
        }

        return "";
    }

    public static boolean isHonorPushSupported() {
        String honorDeviceVersionName = RomOsUtil.getMagicVersion();
        PLog.e("PushOsUtil", "MagicUI version: " + honorDeviceVersionName);

        if (TextUtils.isEmpty(honorDeviceVersionName)) {
            PLog.e("PushOsUtil", "invalid version name");
            return false;
        }
        // Removes the MagicOS_ or MagicUI_ prefix so only the version remains, e.g. MagicUI_4.0.0
        // becomes 4.0.0.
        honorDeviceVersionName = honorDeviceVersionName.replace("MagicOS_", "");
        honorDeviceVersionName = honorDeviceVersionName.replace("MagicUI_", "");
        // Passes when the device version equals 4.0.0 or when versionCompare returns true for
        // 4.0.0 against it.
        boolean isSupportMagicVersion = VersionUtils.versionCompare("4.0.0", honorDeviceVersionName) || TextUtils.equals("4.0.0", honorDeviceVersionName);
        // When the flag is on (its default), an unsupported version returns before the SDK is
        // queried. When it is off, the SDK is still queried and logged, but the result still
        // requires a supported version.
        if (AbTestManager.getBoolean("ab_polish_honor_push_verify_14500", true) && !isSupportMagicVersion) {
            PLog.e("PushOsUtil", "MagicVersion not support push");
            return false;
        }
        boolean isSupportHonorPush = HonorPushClient.getInstance().checkSupportHonorPush(PddActivityThread.getApplication());
        PLog.i("PushOsUtil", "isSupportMagicVersion: " + isSupportMagicVersion + ", isSupportHonorPush: " + isSupportHonorPush);

        return isSupportMagicVersion && isSupportHonorPush;
    }
}
