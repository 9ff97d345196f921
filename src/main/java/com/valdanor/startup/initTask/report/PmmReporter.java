/*
 * Bridges the app's report API to the PMM reporting library and supplies the device, account and
 * build details that library asks for. A single instance is created lazily through a holder class,
 * and its constructor registers it with PMMReport as the info source, so the first getInstance
 * call connects the two. The visit methods drop null parameters and forward everything else to
 * PMMReport.report, while the tag methods fill in the maps that PMM passes in.
 */
package com.valdanor.startup.initTask.report;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.core.report.api.ReportDispatcher;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.core.report.params.ApiReportParams;
import com.valdanor.core.report.params.BaseReportParams;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.core.report.params.ResourceReportParams;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.service.CallbackDispatcher;
import com.valdanor.foundation.basekit.utils.DeviceInfo2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.pmm.PmmInfo;
import com.valdanor.pinduoduo.pmm.b.SoLoader;
import com.valdanor.pinduoduo.pmm.utils.DeviceTagUtil;

import java.util.Map;
import java.util.UUID;

public class PmmReporter implements ReportDispatcher, CallbackDispatcher.Callback2, PmmInfo {
    private static PmmReporter instance;

    public static PmmReporter getInstance() {
        // Reading ErrorReporterHolder.INSTANCE triggers class initialization, which the JVM
        // performs once, so the constructor runs once even if threads race on this check.
        if (instance == null) {
            instance = ErrorReporterHolder.INSTANCE;
        }
        return instance;
    }

    private PmmReporter() {
        // Registering here means PMMReport can call back into this object as soon as the singleton
        // exists.
        PMMReport.getInstance().setPmmInfo(this);
    }

    @Override
    public void visitApiReport(ApiReportParams apiParams) {
        // Null params are ignored rather than passed on; the same guard opens every visit method.
        if (apiParams == null) {
            return;
        }

        // All four params types are reported through the base type, so PMMReport handles them in
        // one path.
        PMMReport.getInstance().report((BaseReportParams) apiParams);
    }

    @Override
    public void visitCustomReport(CustomReportParams customParams) {
        if (customParams == null) {
            return;
        }

        PMMReport.getInstance().report((BaseReportParams) customParams);
    }

    @Override
    public void visitResourceReport(ResourceReportParams resourceParams) {
        if (resourceParams == null) {
            return;
        }

        PMMReport.getInstance().report((BaseReportParams) resourceParams);
    }

    @Override
    public void visitErrorReport(ErrorReportParams errorParams) {
        if (errorParams == null) {
            return;
        }

        PMMReport.getInstance().report((BaseReportParams) errorParams);
    }

    // Fills in only the common tags the caller left empty; commit_id is always set
    @Override
    public void setCommonTags(Map<String, String> commonTags) {
        // Example: a map holding uid "42" and no pid keeps "42" and gets pid from the app id; an
        // empty string counts as missing, since TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty((CharSequence) SafeCollections.get(commonTags, "uid"))) {
            SafeCollections.put(commonTags, "uid", AppContext.getInstance().getAccountManager().getUid());
        }
        if (TextUtils.isEmpty((CharSequence) SafeCollections.get(commonTags, "pid"))) {
            SafeCollections.put(commonTags, "pid", AppContext.getInstance().getAppId());
        }
        if (TextUtils.isEmpty((CharSequence) SafeCollections.get(commonTags, "did"))) {
            SafeCollections.put(commonTags, "did", DeviceInfo2.getAndroidId(PddActivityThread.currentApplication()));
        }
        if (TextUtils.isEmpty((CharSequence) SafeCollections.get(commonTags, "m"))) {
            SafeCollections.put(commonTags, "m", DeviceInfo2.getDeviceModel());
        }
        if (TextUtils.isEmpty((CharSequence) SafeCollections.get(commonTags, "d"))) {
            SafeCollections.put(commonTags, "d", DeviceTagUtil.getDeviceTag());
        }
        if (TextUtils.isEmpty((CharSequence) SafeCollections.get(commonTags, "osV"))) {
            SafeCollections.put(commonTags, "osV", Build.VERSION.RELEASE);
        }
        if (TextUtils.isEmpty((CharSequence) SafeCollections.get(commonTags, "p"))) {
            SafeCollections.put(commonTags, "p", AppBuildInfo.buildScope);
        }
        SafeCollections.put(commonTags, "commit_id", AppBuildInfo.gitCommitHash);
    }

    @Override
    public String getDeviceId() {
        return "2";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getPlatform() {
        return AppContext.getInstance().getAppId();
    }

    @Override
    public void setExtraTags(Map<String, String> extraTags) {

    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String getVersion() {
        return AppContext.getInstance().getAccountManager().getUid();
    }

    @Override
    public String getChannel() {
        return DeviceInfo2.getAndroidId(PddActivityThread.currentApplication());
    }

    @Override
    public String getUin() {
        return String.valueOf(AppBuildInfo.getVersionCode());
    }

    @Override
    public SoLoader getSoLoader() {
        return null;
    }

    @Override
    public boolean shouldReportAt(ReportType reportType, long timeMills) {
        // This filter and shouldReport both return true, so no report type, time or error text is
        // filtered out on this side.
        return true;
    }

    @Override
    public boolean shouldReport(ReportType reportType, String errorString) {
        return true;
    }

    @Override
    public String getReportName() {
        return "demoapp";
    }

    @Override
    public String getReportId() {
        return "YOUR_REPORT_APP_ID";
    }

    @Override
    public void setCustomTags(Map<String, String> customTags) {
        // Unlike setCommonTags, these puts overwrite any existing keys.
        SafeCollections.put(customTags, "isForeground", String.valueOf(Foundation.instance().appTools().isForeground()));
        SafeCollections.put(customTags, "internal_version", AppBuildInfo.buildSequence);
        SafeCollections.put(customTags, "internal_no", String.valueOf(Foundation.instance().appTools().internalNo()));

        // is_wap holds whether any network is available, stored as the string "true" or "false".
        SafeCollections.put(customTags, "is_wap", String.valueOf(NetworkUtils.isNetworkAvailable(PddActivityThread.currentApplication())));
        SafeCollections.put(customTags, "network_subtype", NetworkUtils.getNetworkName());
        // A fresh random UUID is generated on every call, so each tag set gets a distinct logId.
        SafeCollections.put(customTags, "logId", UUID.randomUUID().toString());
        SafeCollections.put(customTags, "brand", Build.BRAND);
    }

    @Override
    public boolean isBackground() {
        return false;
    }

    @Override
    public String getAppName() {
        return null;
    }

    @Override
    public boolean isAutoTest() {
        return false;
    }

    // Lazily created singleton holder
    private static class ErrorReporterHolder {
        /**
         * Built the first time the holder class is touched, which happens only from getInstance.
         */
        static final PmmReporter INSTANCE = new PmmReporter();
    }
}
