/*
 * Resolves the control center lazily from the remote-config provider, using double-checked locking
 * on the volatile field so that one thread at a time performs the lookup.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.IControlCenter;
import com.valdanor.pinduoduo.arch.config.RcProvider;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

public class ControlCenterHelper {
    public static final String TAG = "PinRC.ControlCenterHelper";
    private static volatile IControlCenter controlCenter = null;
    private static IControlCenter defaultControlCenter = new IControlCenter(){};

    private ControlCenterHelper(){}

    public static IControlCenter getControlCenter() {
        if (controlCenter == null) {
            synchronized (ControlCenterHelper.class){
                if (controlCenter == null) {
                    RcProvider rcProvider = RemoteConfig.getRcProvider();
                    // When the provider is missing or returns null, the field stays null and the
                    // no-op default is returned, so a later call tries the lookup again instead of
                    // keeping the fallback.
                    if(rcProvider == null || (controlCenter = rcProvider.getControlCenter()) == null){
                        Logger2.warn(TAG, "getControlCenter get default control rcProvider: " + rcProvider);
                        return defaultControlCenter;
                    }
                }
            }
        }
        return controlCenter;
    }
}
