/*
 * Carries one crash record between Android components as a Parcelable: crash name, stack text, app
 * version, device id, an encoded extra string, a report-allowed flag, an int type and a long time.
 * create() gathers these values from shared singletons (the ApmContext config and application, the
 * CrashReporter callback and ApmProtocolConfig), and it encodes a device id through
 * CrashExtraEncoder. writeToParcel and the Parcel constructor must keep the same field order, and
 * CREATOR uses that constructor to rebuild instances on the receiving side.
 */
package com.valdanor.pinduoduo.apm.crash.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.apm.report.callback.CrashPluginCallback;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil3;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.apm.crash.util.CrashExtraEncoder;

public class CrashIntent implements Parcelable {

    String name;
    int type;
    int flag;
    String stack;
    String appVersion;
    String deviceId;
    String extra;
    long time;

    public static final Creator<CrashIntent> CREATOR = new Creator<CrashIntent>() {
        @Override
        public CrashIntent createFromParcel(Parcel source) {
            return new CrashIntent(source);
        }

        @Override
        public CrashIntent[] newArray(int size) {
            return new CrashIntent[size];
        }
    };

    public CrashIntent(String name, String stack, String appVersion, String deviceId, String extra, boolean canReport, int type, long time) {
        // The boolean is kept as 1 or 0 so it can travel with writeInt, and isFlag turns it back
        // into a boolean.
        this.flag = canReport ? 1 : 0 ;
        this.type = type;
        this.time = time;
        this.name = name;
        this.stack = stack;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.extra = extra;
    }

    /**
     * Reads flag, type, time, then the five strings, in the exact order writeToParcel writes them;
     * reordering either side shifts every later value.
     */
    protected CrashIntent(Parcel in) {
        this.flag = in.readInt();
        this.type = in.readInt();
        this.time = in.readLong();
        this.name = in.readString();
        this.stack = in.readString();
        this.appVersion = in.readString();
        this.deviceId = in.readString();
        this.extra = in.readString();
    }

    public String getName() {
        return name;
    }

    public boolean isFlag() {
        // Only 1 counts as true, so any other int read from a parcel gives false.
        return flag == 1;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    /**
     * type and time are filled with the callback's limit and interval for type 1. A null config or
     * a null callback from the singletons makes this throw NullPointerException.
     */
    public static CrashIntent create(String name, String stack) {
        ApmEnvironment environment = ApmContext.getInstance().getConfig();
        CrashPluginCallback callback = CrashReporter.getInstance().getCallback();
        String extra = CrashExtraEncoder.encode(DeviceUtil3.getDeviceId(ApmContext.getInstance().getApplication()));
        return new CrashIntent(name, stack,
                ApmProtocolConfig.getInstance().getAppVersion(), environment.getDeviceId(),
                extra,
                environment.isReportEnabled(), callback.getLimitForType(1), callback.getIntervalForType(1));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flag);
        dest.writeInt(this.type);
        dest.writeLong(this.time);
        dest.writeString(this.name);
        dest.writeString(this.stack);
        dest.writeString(this.appVersion);
        dest.writeString(this.deviceId);
        dest.writeString(this.extra);
    }

}
