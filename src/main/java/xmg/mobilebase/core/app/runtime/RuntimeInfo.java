package xmg.mobilebase.core.app.runtime;

import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import xmg.mobilebase.core.app.info.AppInfoProvider;

/**
 * The in-house runtime info: every getter reads the
 * current value from Foundation.
 */
public class RuntimeInfo implements AppInfoProvider {

    private static AppTools appTools() {
        return Foundation.instance().appTools();
    }

    private static DeviceTools deviceTools() {
        return Foundation.instance().deviceTools();
    }

    @Override
    public String getEnvironment() {
        return Foundation.instance().environment().isProd() ? "prod" : "test";
    }

    @Override
    public String getDeviceId() {
        return appTools().deviceId();
    }

    @Override
    public String getBuildNo() {
        return String.valueOf(appTools().versionCode());
    }

    @Override
    public String getVersion() {
        return appTools().versionName();
    }

    @Override
    public String getSubType() {
        return appTools().subtype();
    }

    @Override
    public long getInternalNo() {
        return appTools().internalNo();
    }

    @Override
    public String getOperator() {
        return deviceTools().operator();
    }

    @Override
    public String getNetwork() {
        return deviceTools().simpleNetworkString();
    }
}
