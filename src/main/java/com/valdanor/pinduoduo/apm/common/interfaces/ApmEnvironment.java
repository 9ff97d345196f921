/*
 * Contract through which the host app feeds the APM library its identity, device facts, feature
 * switches and report endpoints. Only getLogger, getAppName, getAppId and getBuildId lack a
 * default. Every other method falls back to ApmContext, Build or ActivityManager data, or to fixed
 * values. The endpoint methods parse the remote "apm.base_common_config" entry from PapmHelper as
 * RemoteUrlConfig on each call, fall back to built-in values, and log which source they used.
 * Several defaults delegate to others, so overriding one also changes those built on it.
 */
package com.valdanor.pinduoduo.apm.common.interfaces;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.PapmHelper;
import com.valdanor.pinduoduo.apm.common.RemoteUrlConfig;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil3;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.common.utils.NetUtils;
import com.valdanor.pinduoduo.common.upload.callback.UploadPolicy;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ApmEnvironment {

    /**
     * Strips every dot, so an app id "a.b.c" becomes "abc"; a null id gives an empty string.
     */
    default String getNormalizedAppId() {
        String ai = getAppId();
        return ai != null ? ai.replace(".", "") : "";
    }

    ApmLogger getLogger();

    String getAppName();

    String getAppId();

    default String getDeviceId() {
        Application application = ApmContext.getInstance().getApplication();

        // Without a registered Application the default returns a fixed literal id instead of
        // asking the device.
        return application != null ? DeviceUtil3.getDeviceId(application) : "1000000000003";
    }

    /**
     * Uses the same device id source as getDeviceId but has no fallback literal.
     */
    default String getClientId() {
        return DeviceUtil3.getDeviceId(ApmContext.getInstance().getApplication());
    }

    default String getNetworkType() {
        return "UNKNOWN";
    }

    /**
     * Builds "android/<manufacturer>/<model>/<release>"; the model comes from getDeviceModel, so
     * overriding that method also changes this string.
     */
    default String getUserAgent() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("android").append("/").append(Build.MANUFACTURER).append("/").append(getDeviceModel())
                .append("/")
                .append(Build.VERSION.RELEASE);
        return stringBuilder.toString();
    }

    default String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns a new empty map on each call; getCustomExtraInfo returns this by default.
     */
    default Map<String, String> getCustomTags() {
        return new HashMap<>();
    }

    default String getCurrentProcessName(Context context) {
        return DeviceUtil2.getProcessName(context);
    }

    default String getExtraId() {
        return "";
    }

    default Map<String, String> getExtraParams() {
        return new HashMap<>();
    }

    default boolean isDebuggable() {
        // Follows isDebugMode, so a host only needs to override that method.
        return isDebugMode();
    }

    /**
     * Config is used only when its releaseDemetonUrl is non-empty. In that case a non-release call
     * also takes its URL from config, reading nonReleaseDemetonUrl as stored. Otherwise the
     * built-in endpoint for the mode is kept.
     */
    default String getCmtUrl(boolean isRelease) {
        String publicUrl = "https://apm.vendor.example/cmt/j.webp";
        String debugUrl = "https://apm.vendor-test.example/cmt/j.webp";

        String cmtUrl = isRelease ? publicUrl : debugUrl;

        String configJson = PapmHelper.getConfiguration("apm.base_common_config", null);

        StringBuilder sb = new StringBuilder();

        RemoteUrlConfig urlGeneratedFromConfig = JsonUtils.fromJson(configJson, RemoteUrlConfig.class);
        if (urlGeneratedFromConfig != null && !TextUtils.isEmpty(urlGeneratedFromConfig.releaseDemetonUrl)) {

            sb.append("(using config)");

            cmtUrl = isRelease ? urlGeneratedFromConfig.releaseDemetonUrl :
                    urlGeneratedFromConfig.nonReleaseDemetonUrl;
        } else {
            sb.append("(using default)");
        }

        com.valdanor.pinduoduo.apm.common.ApmLogger.debug("Papm.Common", sb.append(" url = ").append(cmtUrl).toString());
        return cmtUrl;
    }

    /**
     * Same selection as getCmtUrl, keyed on releaseMmrUrl and using the mmr fields of the config.
     */
    default String getMmrUrl(boolean isRelease) {
        String publicUrl = "https://apm.vendor.example/mmr.gif";
        String debugUrl = "https://apm.vendor-test.example/mmr.gif";

        String mmrUrl = isRelease ? publicUrl : debugUrl;

        String configJson = PapmHelper.getConfiguration("apm.base_common_config", null);

        StringBuilder sb = new StringBuilder();

        RemoteUrlConfig urlGeneratedFromConfig = JsonUtils.fromJson(configJson, RemoteUrlConfig.class);
        if (urlGeneratedFromConfig != null && !TextUtils.isEmpty(urlGeneratedFromConfig.releaseMmrUrl)) {

            sb.append("(using config)");

            mmrUrl = isRelease ? urlGeneratedFromConfig.releaseMmrUrl :
                    urlGeneratedFromConfig.nonReleaseMmrUrl;
        } else {
            sb.append("(using default)");
        }

        com.valdanor.pinduoduo.apm.common.ApmLogger.debug("Papm.Common", sb.append(" url = ").append(mmrUrl).toString());
        return mmrUrl;
    }

    /**
     * Returns the configured hprofBucketTag when it is non-empty and the built-in tag otherwise,
     * logging which one was chosen; getUploadBucket returns this value.
     */
    default String getHprofBucketTag() {

        String configJson = PapmHelper.getConfiguration("apm.base_common_config", null);

        RemoteUrlConfig urlGeneratedFromConfig = JsonUtils.fromJson(configJson, RemoteUrlConfig.class);

        if (urlGeneratedFromConfig != null && !TextUtils.isEmpty(urlGeneratedFromConfig.hprofBucketTag)) {
            com.valdanor.pinduoduo.apm.common.ApmLogger.debug("Papm.Common",
                    new StringBuilder().append("hprofBucketTag return ").append(urlGeneratedFromConfig.hprofBucketTag).toString());
            return urlGeneratedFromConfig.hprofBucketTag;
        } else {
            com.valdanor.pinduoduo.apm.common.ApmLogger.debug("Papm.Common",
                    new StringBuilder().append("hprofBucketTag return default ").append("demeton-leak").toString());
            return "demeton-leak";
        }
    }

    /**
     * Hooks for hosts that need to control how child processes start; both defaults ignore app and
     * make the plain JDK call.
     */
    default ProcessBuilder newProcessBuilder(final List<String> args, String app) {
        return new ProcessBuilder(args);
    }

    default Process execCommand(String[] program, String app) throws IOException {
        return Runtime.getRuntime().exec(program);
    }

    default String getCarrier() {
        return "";
    }

    default boolean isReportEnabled() {

        return true;
    }

    default boolean isEnabled() {
        return true;
    }

    /**
     * Fixed at false and independent of isForeground, which follows ApmContext's resumed state;
     * overriding one does not change the other.
     */
    default boolean isBackground()
    {
        return false;
    }

    default boolean isLowDevice()
    {
        return false;
    }

    default boolean isDowngrade()
    {
        return false;
    }

    default boolean isForeground()
    {
        return ApmContext.getInstance().isResumed();
    }

    /**
     * Answered by NetUtils' Wi-Fi check at the time of each call.
     */
    default boolean isUploadOnWifi() {
        return NetUtils.isWifiConnected();
    }

    default UploadPolicy getUploadPolicy() {
        // Like getBlacklist, getHeaders, getHeaderList and getPageStack, this defaults to null, so
        // callers must handle a missing value.
        return null;
    }

    default boolean isLeakEnabled() {
        // This switch and the next three default to off, while isEnabled and isReportEnabled
        // default to on.
        return false;
    }

    default boolean isAnrEnabled() {
        return false;
    }

    default boolean isNetEnabled() {
        return false;
    }

    default boolean isWebViewEnabled() {
        return false;
    }

    default String getSessionId() {
        return "";
    }

    default String getProcessAlias() {
        return "";
    }

    String getBuildId();

    default List<String> getBlacklist() {
        return null;
    }

    default long getCurrentTimeMillis() {
        // Hosts can override this to supply a different time source; the default is the system
        // wall clock.
        return System.currentTimeMillis();
    }

    default String getFilesDir() {
        return "";
    }

    default Map<String, String> getHeaders() {
        return null;
    }

    default List<Map<String, String>> getHeaderList() {
        return null;
    }

    default String getReportHost() {
        return "log.vendor.example";
    }

    default String getRegion() {
        return "";
    }

    default void flushLogs() {
    }

    default String getAppVersion() {
        // Version fields come from ApmProtocolConfig unless the host overrides them.
        return ApmProtocolConfig.getInstance().getAppVersion();
    }

    default String getDetailVersionCode() {
        return ApmProtocolConfig.getInstance().getInternalNo();
    }

    default String getChannel() {
        return "";
    }

    default String getSubType() {
        return "";
    }

    /**
     * The host hands the account id to APM as the build id, so that is the user id here.
     */
    default String getUserId() {
        return getBuildId();
    }

    default boolean isAppStartByUser() {
        return ApmContext.getInstance().getUserActionSign();
    }

    default Map<String, String> getCustomExtraInfo() {
        return getCustomTags();
    }

    /**
     * Wall-clock time at which APM was initialized in this process.
     */
    default long getStartTime() {
        return ApmContext.getInstance().getStartupTime();
    }

    default String getPageLog() {
        return "";
    }

    /**
     * The pages open at report time, oldest first; null when the host does not track them.
     */
    default List<Map<String, String>> getPageStack() {
        return null;
    }

    /**
     * Whether the app runs under a test harness or the monkey.
     */
    default boolean isAutoTest() {
        return android.app.ActivityManager.isRunningInTestHarness() || android.app.ActivityManager.isUserAMonkey();
    }

    default String getConfigId() {
        return "";
    }

    /**
     * A debuggable package counts as debug mode.
     */
    default boolean isDebugMode() {
        Application application = ApmContext.getInstance().getApplication();
        return application != null
                && (application.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Whether reports go to the production endpoints; a host on a test environment says no.
     */
    default boolean isRelease() {
        return true;
    }

    /**
     * Whether encrypted reports go to the cmt endpoint (true) or the mmr endpoint.
     */
    default boolean getUploadOption() {
        return true;
    }

    default String getReportUrl(boolean useCmt) {
        // Pairs with getUploadOption: true picks the cmt URL and false the mmr URL, both for the
        // mode that isRelease gives.
        return useCmt ? getCmtUrl(isRelease()) : getMmrUrl(isRelease());
    }

    default boolean getJsonReportMode() {
        // JSON reporting follows isRelease by default, and getJsonReportUrl always resolves to the
        // cmt endpoint for the given mode.
        return isRelease();
    }

    default String getJsonReportUrl(boolean isRelease) {
        return getCmtUrl(isRelease);
    }

    default boolean isSslParseErrorCheckEnabled() {
        return false;
    }

    default String getUploadBucket() {
        // Bucket and host reuse getHprofBucketTag and getReportHost, so overriding those changes
        // these too.
        return getHprofBucketTag();
    }

    default String getUploadHost() {
        return getReportHost();
    }

    default void onReport(long ts, Map<String, String> customExtraInfo, Map<String, String> stringLists, Map<String, Float> secondStat, boolean needSampleEvent) {
        // 可覆写该方法 以自定义的方式处理上报数据 默认不对上报数据进行额外处理
    }
}
