package com.valdanor.pinduoduo.basekit.util;

/**
 * commonutil.DeviceUtil, with the device checks the permission code needs.
 */
public class DeviceUtil extends com.valdanor.pinduoduo.basekit.commonutil.DeviceUtil {
    /** Meizu phones report location permission state in their own way. */
    public static boolean isLocationQuirkDevice() {
        return RomOsUtil.isMeizu();
    }
}
