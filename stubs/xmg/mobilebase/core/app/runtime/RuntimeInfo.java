// Stand-in for the maker's app-runtime library, which no registry serves.
package xmg.mobilebase.core.app.runtime;

import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import xmg.mobilebase.core.app.info.AppInfoProvider;

/**
 * The running app's info: every getter reads the current value from Foundation.
 */
public class RuntimeInfo implements AppInfoProvider {

    private static AppTools appTools() {
        return Foundation.instance().appTools();
    }

    private static DeviceTools deviceTools() {
        return Foundation.instance().deviceTools();
    }

    /** "prod" or "test". */
    public String getEnvironment() {
        return Foundation.instance().environment().isProd() ? "prod" : "test";
    }

    public String getDeviceId() {
        return appTools().deviceId();
    }

    public String getBuildNo() {
        return String.valueOf(appTools().versionCode());
    }

    public String getVersion() {
        return appTools().versionName();
    }

    public String getSubType() {
        return appTools().subtype();
    }

    public long getInternalNo() {
        return appTools().internalNo();
    }

    public String getOperator() {
        return deviceTools().operator();
    }

    public String getNetwork() {
        return deviceTools().simpleNetworkString();
    }
}
