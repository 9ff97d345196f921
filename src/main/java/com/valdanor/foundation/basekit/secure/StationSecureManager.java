package com.valdanor.foundation.basekit.secure;

import android.content.Context;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.secure.SecureNative;

/**
 * Lazily created singleton: the single instance is built on the first getInstance call.
 */
public class StationSecureManager {

    private static StationSecureManager instance;

    private StationSecureManager() {
    }

    public static StationSecureManager getInstance() {
        if (instance == null) {
            instance = new StationSecureManager();
        }
        return instance;
    }

    /**
     * 生成securetoken，失败或未开启时返回 "null"
     */
    public String getSecureToken(Context context) {
        // Returns the literal text "null", not a Java null, when the KvStore flag is false or
        // generation throws. Catching Throwable also logs Errors from the native call instead of
        // crashing.
        if (!KvStore.instance.isNotFirstLaunch()) {
            return "null";
        }
        try {
            return SecureNative.generateToken(context, TimeStamp.getRealLocalTimeV2());
        } catch (Throwable e) {
            Logger2.logThrowable("StationSecureManager", e);
        }
        return "null";
    }
}
