/*
 * Builds the string maps of device and app attributes that go with APM reports. buildCommonParams
 * takes app identity, channel, user agent, version and user id from the current environment. It
 * takes device details from android.os.Build and helpers, and protocol identifiers such as the
 * device id from the protocol config. buildPhoneParams produces a much smaller set. Each call
 * returns a new HashMap that the caller may change.
 */
package com.valdanor.pinduoduo.apm.common.upload;

import android.os.Build;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.NetUtils;

import java.util.HashMap;
import java.util.Map;

public class ReportParams {

    /**
     * Uses the environment without a null check, so the APM context must be configured first;
     * buildPhoneParams instead returns an empty map in that case.
     */
    public static Map<String, String> buildCommonParams() {
        ApmEnvironment apmEnvironment = ApmContext.getInstance().getConfig();
        String version = apmEnvironment.getAppVersion();
        String channel = apmEnvironment.getChannel();
        String aid = apmEnvironment.getAppId();
        String ua = apmEnvironment.getUserAgent();

        Map<String, String> commonParams = new HashMap<>();
        SafeCollections.safePut(commonParams, "app_id", aid);
        SafeCollections.safePut(commonParams, "brand", DeviceUtil2.getBrand());
        SafeCollections.safePut(commonParams, "channel", channel);
        SafeCollections.safePut(commonParams, "cpu_arch", Build.CPU_ABI);
        SafeCollections.safePut(commonParams, "manufacturer", Build.MANUFACTURER);
        SafeCollections.safePut(commonParams, "model", apmEnvironment.getDeviceModel());
        SafeCollections.safePut(commonParams, "network", NetUtils.getNetworkType());
        SafeCollections.safePut(commonParams, "os_version", Build.VERSION.RELEASE);
        SafeCollections.safePut(commonParams, "rom", Build.DISPLAY);
        SafeCollections.safePut(commonParams, "ua", ua);
        SafeCollections.safePut(commonParams, "app_version", version);
        SafeCollections.safePut(commonParams, "internal_no", ApmProtocolConfig.getInstance().getInternalNo());
        // The root flag is stored in its string form, since every value in the map is a string.
        SafeCollections.safePut(commonParams, "root_flag", String.valueOf(ApmProtocolConfig.getInstance().getRootFlag()));
        SafeCollections.safePut(commonParams, "device_id", ApmProtocolConfig.getInstance().getDeviceId());
        SafeCollections.safePut(commonParams, "uid", apmEnvironment.getUserId());
        return commonParams;
    }

    public static Map<String, String> buildPhoneParams() {
        ApmEnvironment apmEnvironment = ApmContext.getInstance().getConfig();

        Map<String, String> commonParams = new HashMap<>();
        if (apmEnvironment != null) {
            SafeCollections.safePut(commonParams, "app_id", apmEnvironment.getAppId());
            SafeCollections.safePut(commonParams, "phone_type", apmEnvironment.getDeviceModel());
            // SDK_INT is the numeric API level, unlike os_version above, which holds the
            // user-visible release string.
            SafeCollections.safePut(commonParams, "primary_os_version", String.valueOf(Build.VERSION.SDK_INT));
        }
        return commonParams;
    }
}
