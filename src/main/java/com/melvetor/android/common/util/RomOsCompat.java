/*
 * Answers the ROM check by delegating to RomOsUtil.isEmui with nothing added.
 */
package com.melvetor.android.common.util;

import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

@Deprecated
public class RomOsCompat {

    public static boolean isHuaweiRom() {
        return RomOsUtil.isEmui();
    }
}
