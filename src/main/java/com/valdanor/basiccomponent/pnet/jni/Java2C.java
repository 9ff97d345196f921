package com.valdanor.basiccomponent.pnet.jni;

import com.valdanor.basiccomponent.pnet.jni.struct.StClientParams;
import com.valdanor.basiccomponent.pnet.jni.struct.StConnectConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StConnectRaceConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StH3DowngradeConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StHttp2Config;
import com.valdanor.basiccomponent.pnet.jni.struct.StHttpBaseConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StNovaConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StPreConnectConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StPreConnectJob;
import com.valdanor.basiccomponent.pnet.jni.struct.StQuicConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;

import java.util.ArrayList;

/**
 * Entry points of the native pnet library; only PnetLogic calls them, after SoLoadState says the
 * library is loaded.
 */
class Java2C { // java call native

    static native long CreateClient(StClientParams clientParams);

    static native void DestroyClient(long handle);

    static native int Send(long handle, int taskId, StRequest request, boolean isSyncCall);

    static native void Cancel(long handle, int taskId);

    static native void SetLogLevel(long handle, int logLevel);

    static native void SetProtocol(long handle, int[] protocols);

    static native void OnNetworkChange(int networkType, String operatorInfo);

    static native void OnForeground(boolean foreground);

    static native void SetNovaConfig(StNovaConfig config, boolean isInit);

    static native void SetHttpBaseConfig(long handle, StHttpBaseConfig httpBaseConfig);

    static native void SetHttp2Config(long handle, StHttp2Config http2Config);

    static native void SetQuicConfig(long handle, StQuicConfig quicConfig);

    static native void SetH3DowngradeConfig(long handle, StH3DowngradeConfig h3DowngradeConfig);

    static native void SetConnectRaceConfig(long handle, StConnectRaceConfig connectRaceConfig);

    static native void SetPreConnectConfig(long handle, StPreConnectConfig preConnectConfig);

    static native void SetHeaderLogBlackList(ArrayList<String> list);

    static native void SetConnectConfig(long handle, StConnectConfig connectConfig);

    static native void SetDisableRetryCodeListConfig(long handle, ArrayList<Integer> list);

    static native boolean StartPreConnectJob(long handle, int taskId, StPreConnectJob job);

    static native void CloseSpecificNetworkHandle(long handle, long networkHandle);

    static native void SetTaskProfileLogicV2(long handle, boolean enable);

    static native void SetGlobalSkipCertificateVerify(boolean skipCertificateVerify);
}
