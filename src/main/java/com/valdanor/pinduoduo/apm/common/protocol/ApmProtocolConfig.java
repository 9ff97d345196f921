package com.valdanor.pinduoduo.apm.common.protocol;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil3;

import java.util.Map;

/**
 * Values every report carries (version, build number, device, root flag, process tag) and the
 * debug switches, read from the package and the APM environment.
 */
public class ApmProtocolConfig {
    private static volatile ApmProtocolConfig instance;

    private volatile PackageInfo packageInfo;
    private volatile Integer rootFlag;

    public static ApmProtocolConfig getInstance() {
        if (instance == null) {
            synchronized (ApmProtocolConfig.class) {
                if (instance == null) {
                    instance = new ApmProtocolConfig();
                }
            }
        }
        return instance;
    }

    private PackageInfo getPackageInfo() {
        PackageInfo info = packageInfo;
        Application application = ApmContext.getInstance().getApplication();
        if (info == null && application != null) {
            try {
                info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                packageInfo = info;
            } catch (Exception e) {
                ApmLogger.warn("Papm.ProtocolConfig", "get package info error.", e);
            }
        }
        return info;
    }

    public String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The build number, i.e. the package version code.
     */
    public String getInternalNo() {
        PackageInfo info = getPackageInfo();
        if (info == null) {
            return "";
        }
        return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
    }

    public String getDeviceId() {
        ApmEnvironment environment = ApmContext.getInstance().getEnvironment();
        return environment == null ? "" : environment.getDeviceId();
    }

    public int getRootFlag() {
        if (rootFlag == null) {
            rootFlag = DeviceUtil3.isRooted() ? 1 : 0;
        }
        return rootFlag;
    }

    public boolean isDebugMode() {
        ApmEnvironment environment = ApmContext.getInstance().getEnvironment();
        return environment != null && environment.isDebugMode();
    }

    public boolean isDebugging() {
        return Debug.isDebuggerConnected();
    }

    /**
     * Debug builds trace the frame rate; release builds record dropped frames.
     */
    public boolean isFrameRateMonitorEnabled() {
        return isDebugMode();
    }

    public String getProcessTag() {
        return ApmContext.getInstance().getProcessSuffix();
    }

    public Map<String, String> getCustomParams() {
        return ApmContext.getInstance().getCommonOtherData();
    }
}
