package com.valdanor.basiccomponent.pnet;

import android.app.PddActivityThread;

import com.valdanor.basiccomponent.connectivity.network.NetworkUtils;
import com.valdanor.basiccomponent.pnet.jni.struct.TNetInfo;
import com.valdanor.basiccomponent.pnet.jni.struct.TNetType;

/**
 * Answers the native client's question about the current network.
 */
public class NetInfoProvider {
    private static final NetInfoProvider INSTANCE = new NetInfoProvider();

    public static NetInfoProvider getInstance() {
        return INSTANCE;
    }

    public TNetInfo getNetInfo() {
        TNetInfo info = new TNetInfo();
        if (!NetworkUtils.isConnected(PddActivityThread.getApplication())) {
            info.netType = TNetType.kNetTypeNone.value();
        } else if (NetworkUtils.isWifi(PddActivityThread.getApplication())) {
            info.netType = TNetType.kNetTypeWifi.value();
        } else {
            info.netType = TNetType.kNetTypeMobile.value();
        }
        info.netTypeName = NetworkUtils.getNetTypeStringForStat();
        return info;
    }
}
