/*
 * Wraps each Java2C operation behind the same sequence: check SoLoadState.isLoaded(), log, call
 * Java2C, and catch any Throwable. No method lets an exception reach its caller. Methods with a
 * result return a fixed value on skip or failure: -1 for Send, 0 for CreateClient, and false for
 * OnForeground and StartPreConnectJob. Void methods only log. Methods taking a long handle log it
 * as the client id, while SetNovaConfig, OnNetworkChange, OnForeground, SetHeaderLogBlackList and
 * SetGlobalSkipCertificateVerify take no handle at all.
 */
package com.valdanor.basiccomponent.pnet.jni;

import com.valdanor.basiccomponent.pnet.loader.SoLoadState;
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
import com.valdanor.basiccomponent.pnet.jni.struct.TLogLevel;
import com.valdanor.basiccomponent.pnet.jni.struct.TNetType;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

// Java entry points into the native library; each call is skipped if the library is not loaded.
public final class PnetLogic {
    private static final String TAG = "PnetLogic";

    /**
     * Returns -1 both when the library is not loaded and when Java2C.Send throws, so the caller
     * cannot tell those two cases apart. Otherwise the value from Java2C.Send is returned
     * unchanged.
     */
    public static int Send(long handle, int taskId, StRequest request, boolean isSyncCall) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "Send,so not load");
                return -1;
            }
            Logger2.info(TAG, "Send:clientId:%d ,taskId:%d", handle, taskId);
            return Java2C.Send(handle, taskId, request, isSyncCall);
        } catch (Throwable e) {
            Logger2.error(TAG, "Send: taskId:%d occur:e:%s", taskId, SafeCollections.getMessage(e));
        }
        return -1;
    }

    /**
     * Nothing is returned, so a skipped or failed cancel is visible only in the error log.
     */
    public static void Cancel(long handle, int taskId) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "Cancel,so not load");
                return;
            }
            Logger2.info(TAG, "Cancel:clientId:%d taskId:%d", handle, taskId);
            Java2C.Cancel(handle, taskId);
        } catch (Throwable e) {
            Logger2.error(TAG, "Cancel:taskId:%d ,occur:e:%s", taskId, SafeCollections.getMessage(e));
        }
    }

    /**
     * The enum is turned into its int with value() before the Java2C call. A null logLevel throws
     * at that point and is only logged.
     */
    public static void SetLogLevel(long handle, TLogLevel logLevel) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetLogLevel,so not load");
                return;
            }
            Logger2.info(TAG, "SetLogLevel:clientId:%d ,logLevel:%s", handle, logLevel);
            Java2C.SetLogLevel(handle, logLevel.value());
        } catch (Throwable e) {
            Logger2.error(TAG, "SetLogLevel:occur:e:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * Passes the protocol array to Java2C as the same reference and without logging it. The only
     * trace is the error log when the library is missing or the call throws.
     */
    public static void SetProtocol(long handle, int[] pAry) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetProtocol,so not load");
                return;
            }

            Java2C.SetProtocol(handle, pAry);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetProtocol:e:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * The network type crosses as its int value() and the operator text is passed unchanged. A
     * null networkType throws on value() and is only logged.
     */
    public static void OnNetworkChange(TNetType networkType, String operatorInfo) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "OnNetworkChange,so not load");
                return;
            }
            Logger2.info(TAG, "OnNetworkChange:%s, %s", networkType, operatorInfo);
            Java2C.OnNetworkChange(networkType.value(), operatorInfo);
        } catch (Throwable e) {
            Logger2.error(TAG, "OnNetworkChange:e:" + SafeCollections.getMessage(e));
        }
    }

    /**
     * Returns true only after Java2C.OnForeground has returned without throwing. A false result
     * means the call was skipped or failed; it does not mean the app is in the background.
     */
    public static boolean OnForeground(boolean foreground) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "OnForeground,so not load");
                return false;
            }
            Logger2.info(TAG, "OnForeground:%s", foreground);
            Java2C.OnForeground(foreground);
            return true;
        } catch (Throwable e) {
            Logger2.error(TAG, "OnForeground:e:%s", SafeCollections.getMessage(e));
        }
        return false;
    }

    /**
     * Returns 0 when the library is missing or any step throws, so a 0 result means no handle came
     * from Java2C. The info log reads clientParams.name before the call, so a null clientParams
     * also ends in 0.
     */
    public static long CreateClient(StClientParams clientParams) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "DestroyClient,so not load");
                return 0;
            }
            Logger2.info(TAG, "CreateClient:%s, logLevel:%s", clientParams.name, clientParams.logLevel);
            return Java2C.CreateClient(clientParams);
        } catch (Throwable e) {
            Logger2.error(TAG, "CreateClient:e:%s", SafeCollections.getMessage(e));
        }
        return 0;
    }

    /**
     * The scene value is used only in the log line. Java2C.DestroyClient receives the handle
     * alone.
     */
    public static void DestroyClient(long handle, int scene) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "DestroyClient,so not load");
                return;
            }
            Logger2.info(TAG, "DestroyClient:clientId:%d scene:%s", handle, scene);
            Java2C.DestroyClient(handle);
        } catch (Throwable e) {
            Logger2.error(TAG, "DestroyClient:e:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * A global setting with no handle. The whole config is logged through its toString, and isInit
     * is forwarded as given.
     */
    public static void SetNovaConfig(StNovaConfig config, boolean isInit) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetNovaConfig,so not load");
                return;
            }
            Logger2.info(TAG, "SetNovaConfig:%s ,init:%s", config, isInit);
            Java2C.SetNovaConfig(config, isInit);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetNovaConfig:e:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * Passes the struct reference to Java2C and logs nothing on success. The other per-client
     * config setters below, except SetQuicConfig, follow the same pattern.
     */
    public static void SetHttpBaseConfig(long handle, StHttpBaseConfig httpBaseConfig) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetHttpBaseConfig, so not load");
                return;
            }
            Java2C.SetHttpBaseConfig(handle, httpBaseConfig);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetHttpBaseConfig:e:%s", SafeCollections.getMessage(e));
        }
    }

    public static void SetHttp2Config(long handle, StHttp2Config http2Config) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetHttp2Config, so not load");
                return;
            }
            Java2C.SetHttp2Config(handle, http2Config);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetHttp2Config:e:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * Unlike the neighbouring setters, this one logs the config before passing it on.
     */
    public static void SetQuicConfig(long handle, StQuicConfig quicConfig) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetQuicConfig, so not load");
                return;
            }
            Logger2.info(TAG, "SetQuicConfig:%s", quicConfig);
            Java2C.SetQuicConfig(handle, quicConfig);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetQuicConfig:e:%s", SafeCollections.getMessage(e));
        }
    }

    public static void SetH3DowngradeConfig(long handle, StH3DowngradeConfig h3DConfig) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetH3DowngradeConfig, so not load");
                return;
            }
            Java2C.SetH3DowngradeConfig(handle, h3DConfig);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetH3DowngradeConfig:e:%s", SafeCollections.getMessage(e));
        }
    }

    public static void SetConnectRaceConfig(long handle, StConnectRaceConfig connectRaceConfig) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetConnectRaceConfig, so not load");
                return;
            }
            Java2C.SetConnectRaceConfig(handle, connectRaceConfig);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetConnectRaceConfig:e:%s", SafeCollections.getMessage(e));
        }
    }

    public static void SetPreConnectConfig(long handle, StPreConnectConfig preConnectConfig) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetPreConnectConfig, so not load");
                return;
            }
            Java2C.SetPreConnectConfig(handle, preConnectConfig);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetPreConnectConfig:e:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * A null list returns silently after the load check. Otherwise the list is copied into a new
     * ArrayList, so Java2C always receives an ArrayList, and later changes by the caller do not
     * reach the copy.
     */
    public static void SetHeaderLogBlackList(List<String> list) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetHeaderLogBlackList, so not load");
                return;
            }
            if (list == null) {
                return;
            }
            Logger2.info(TAG, "SetHeaderLogBlackList: %s", list.toString());
            Java2C.SetHeaderLogBlackList(new ArrayList<>(list));
        } catch (Throwable e) {
            Logger2.error(TAG, "SetHeaderLogBlackList:e:%s", SafeCollections.getMessage(e));
        }
    }

    public static void SetConnectConfig(long handle, StConnectConfig connectConfig) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetConnectConfig, so not load");
                return;
            }
            Java2C.SetConnectConfig(handle, connectConfig);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetConnectConfig:e:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * Copies the list like SetHeaderLogBlackList but has no null check. A null list makes the
     * ArrayList constructor throw, the catch logs it, and nothing reaches Java2C.
     */
    public static void SetDisableRetryCodeListConfig(long handle, List<Integer> list) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetDisableRetryCodeListConfig, so not load");
                return;
            }
            Java2C.SetDisableRetryCodeListConfig(handle, new ArrayList<>(list));
        } catch (Throwable e) {
            Logger2.error(TAG, "SetDisableRetryCodeListConfig:e:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * Returns the result of Java2C.StartPreConnectJob. A false result also covers a missing
     * library or a thrown Throwable.
     */
    public static boolean StartPreConnectJob(long handle, int taskId, StPreConnectJob job) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "StartPreConnect, so not load");
                return false;
            }
            Logger2.info(TAG, "StartPreConnect, taskId:%d", taskId);
            return Java2C.StartPreConnectJob(handle, taskId, job);
        } catch (Throwable e) {
            Logger2.error(TAG, "StartPreConnect:e:%s", SafeCollections.getMessage(e));
        }
        return false;
    }

    /**
     * Only networkHandle appears in the log; the client handle is passed to Java2C but not
     * recorded.
     */
    public static void CloseSpecificNetworkHandle(long handle, long networkHandle) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "CloseSpecificNetworkHandle, so not load");
                return;
            }
            Logger2.info(TAG, "CloseSpecificNetworkHandle:%d", networkHandle);
            Java2C.CloseSpecificNetworkHandle(handle, networkHandle);
        } catch (Throwable e) {
            Logger2.error(TAG, "CloseSpecificNetworkHandle:e:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * The single boolean is logged before it is sent, so the log shows the requested state even if
     * the Java2C call then throws.
     */
    public static void SetTaskProfileLogicV2(long handle, boolean enable) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetTaskProfileLogicV2, so not load");
                return;
            }
            Logger2.info(TAG, "SetTaskProfileLogicV2:%s", enable);
            Java2C.SetTaskProfileLogicV2(handle, enable);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetTaskProfileLogicV2:e:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * A global flag with no handle and no info log. The boolean goes to Java2C unchanged, and a
     * skipped call shows only in the error log.
     */
    public static void SetGlobalSkipCertificateVerify(boolean skipCertificateVerify) {
        try {
            if (!SoLoadState.isLoaded()) {
                Logger2.error(TAG, "SetGlobalSkipCertificateVerify,so not load");
                return;
            }
            Java2C.SetGlobalSkipCertificateVerify(skipCertificateVerify);
        } catch (Throwable e) {
            Logger2.error(TAG, "SetGlobalSkipCertificateVerify:e:%s", SafeCollections.getMessage(e));
        }
    }
}
