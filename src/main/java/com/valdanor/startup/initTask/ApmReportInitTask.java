/*
 * Connects the APM and crash-reporting libraries to the app. init gives ApmContext an
 * ApmEnvironment whose methods supply ids, the upload policy, a logger adapter, current-page
 * headers and a large map of device, build and config values, and send report events to
 * EventTracker either inline or on the APM thread pool. It then gives CrashReporter a callback
 * that drains CatonPlugin's task queue into text and attaches experiment tags to crash and ANR
 * data. In onCrashReported that callback starts CatonPlugin with AB-driven settings and a
 * LooperMonitorInitTask. Nearly all of this work happens later, when the libraries call these
 * methods, not during init.
 */
package com.valdanor.startup.initTask;

import android.app.Activity;
import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessState;
import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.deliver.web.WebActivity;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.utils.PageStackManager;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.report.callback.CrashPluginCallback;
import com.valdanor.pinduoduo.apm.caton.CatonConfig;
import com.valdanor.pinduoduo.apm.caton.CatonPlugin;
import com.valdanor.pinduoduo.apm.caton.CatonTask;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmLogger;
import com.valdanor.pinduoduo.apm.common.interfaces.TextSink;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.apm.looper.LooperTextSink;
import com.valdanor.pinduoduo.apm.looper.PrinterSource;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.basekit.commonutil.DeviceInfo2;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.basekit.uuid.UuidMigrationTask;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.common.upload.callback.UploadPolicy;
import com.valdanor.pinduoduo.util.InstrumentationUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * 初始化 APM 上报环境和崩溃回调
 */
public class ApmReportInitTask implements InitTask {

    @Override
    public void init(final Application application) {
        // Each environment method reads its source at call time, so its values reflect the moment
        // the library asks, not the moment init ran.
        ApmContext.getInstance().init(application, new ApmEnvironment() {
            @Override
            public String getClientId() {
                return AppContext.getInstance().getAppId();
            }

            @Override
            public String getAppId() {
                // Returns the build's version name from AppBuildInfo; the app id from AppContext
                // is what getClientId returns.
                return AppBuildInfo.getVersionName();
            }

            @Override
            public void onReport(long id, Map<String, String> tags, Map<String, String> extras, Map<String, Float> floatFields, boolean immediate) {
                try {
                    // Tracking is wrapped in a Runnable so one body serves both the inline and the
                    // pooled path; its own catch keeps a tracking failure from escaping run on
                    // whichever thread executes it.
                    Runnable reportTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CustomReportParams params = new CustomReportParams.Builder().setId(id).setTags(tags).setExtras(extras).setFloatFields(floatFields).build();
                                EventTracker.getInstance().track(params);
                            } catch (Throwable e) {
                                Logger2.warn("CrashInitTask", "report error", e);
                            }
                        }
                    };
                    // When immediate is true the event is tracked on the calling thread before
                    // onReport returns; otherwise the task is handed to ApmThreadManager and
                    // tracked whenever that pool runs it.
                    if (immediate) {
                        reportTask.run();
                    } else {
                        ApmThreadManager.getInstance().execute(reportTask);
                    }
                } catch (Throwable e) {
                    // The whole body sits in this try, so onReport does not throw back into the
                    // APM library even if building or submitting the task fails.
                    Logger2.warn("CrashInitTask", "report error", e);
                }
            }

            @Override
            public UploadPolicy getUploadPolicy() {
                // Value 2 is the one EnvironmentInitTask maps to Environment.Type.TEST; only then
                // are uploads sent to a fixed signature endpoint with no extra headers, and every
                // other value uses the interface's default policy.
                if (ServiceEnv.getEnv() == 2) {
                    return new UploadPolicy() {
                        @Override
                        public Map<String, String> getHeaders() {
                            return Collections.emptyMap();
                        }

                        @Override
                        public String getUrl() {
                            return "https://api.upload.example/api/galerie/public/signature";
                        }
                    };
                }
                return ApmEnvironment.super.getUploadPolicy();
            }

            @Override
            public ApmLogger getLogger() {
                // A new adapter is created on every call; it holds no state, so instances are
                // interchangeable.
                return new CrashLogAdapter();
            }

            @Override
            public String getBuildId() {
                // Returns the account id from AppContext's account manager.
                return AppContext.getInstance().getAccountManager().getAccountId();
            }

            @Override
            public Map<String, String> getHeaders() {
                // Describes the top activity for crash reports. A WebActivity gives lastPageType
                // h5 plus its current URL in lastH5PageUrl. Otherwise a simple class name
                // containing Lego gives lego and any other name gives native, and lastPageUrl
                // holds the simple name. Example: top activity OrderLegoActivity yields
                // lastPageType=lego and lastPageUrl=OrderLegoActivity. No top activity yields an
                // empty map.
                Map<String, String> headers = new HashMap<>();
                try {
                    Activity activity = PageStackManager.getInstance().getTopActivity();
                    if (activity != null && activity.getClass() != null) {
                        String className = activity.getClass().getSimpleName();
                        // Anonymous activity classes have an empty simple name; such a page leaves
                        // the headers empty rather than half filled.
                        if (TextUtils.isEmpty(className)) return headers;
                        if (activity instanceof WebActivity) {
                            WebActivity webActivity = (WebActivity) activity;
                            headers.put("lastH5PageUrl", webActivity.getUrl());
                            headers.put("lastPageType", "h5");
                        } else if (className.contains("Lego")) {
                            headers.put("lastPageType", "lego");
                        } else {
                            headers.put("lastPageType", "native");
                        }
                        headers.put("lastPageUrl", className);
                    }
                } catch (Exception e) {
                    // Keys put before the failure stay, and the partial map is still returned.
                    Logger2.error("CrashInitTask", "currentPageInfo:" + SafeCollections.stackTraceOf(e));
                }
                return headers;
            }

            @Override
            public Map<String, String> getExtraParams() {
                // A new map is built per call; processes that ApmContext marks as excluded get it
                // back empty, with none of the lookups below.
                Map<String, String> customDataMap = new HashMap<>();
                if (ApmContext.getInstance().isExcludedProcess()) {
                    return customDataMap;
                }
                Application application = ApmContext.getInstance().getApplication();
                // Each group of lookups has its own try, so one failing source drops only the keys
                // after it in that group; here the failure's stack trace is stored under the
                // instrumentation key instead.
                try {
                    customDataMap.put("instrumentation", PddActivityThread.getInstrumentationName());
                } catch (Throwable e) {
                    SafeCollections.putSafe(customDataMap, "instrumentation", SafeCollections.stackTraceOf(e));
                }
                SafeCollections.putSafe(customDataMap, "manufacture", Build.MANUFACTURER);
                SafeCollections.putSafe(customDataMap, "system_version", Build.VERSION.RELEASE);
                SafeCollections.putSafe(customDataMap, "fingerprint", Build.FINGERPRINT);
                SafeCollections.putSafe(customDataMap, "commit_id", AppBuildInfo.gitCommitHash);
                // In this block the first throw skips every later key of the block; for example, a
                // failing login check also loses local_time, channel and all device fields.
                try {
                    String configVersion = RemoteConfig.instance().getCVVIgnoreAppVersion();
                    if (!TextUtils.isEmpty(configVersion)) {
                        customDataMap.put("configVersion", configVersion);
                    }
                    customDataMap.put("abVersion", String.valueOf(RemoteConfig.instance().getMonicaCurVersion()));
                    customDataMap.put("is_login", String.valueOf(AppContext.getInstance().getAccountManager().isLogin()));
                    customDataMap.put("local_time", DateUtil.getOrderTime(TimeStamp.getRealLocalTimeV2()));
                    String processStartCompName = ProcessState.getProcessLabel();
                    if (!TextUtils.isEmpty(processStartCompName)) {
                        customDataMap.put("processStartCompName", processStartCompName);
                    }
                    // Custom tags are merged before channel and the device fields, so a tag
                    // sharing one of those names is overwritten by them.
                    Map<String, String> tagMap = getCustomTags();
                    if (!tagMap.isEmpty()) {
                        customDataMap.putAll(tagMap);
                    }
                    customDataMap.put("channel", AppContext.getInstance().getChannel());
                    customDataMap.put("rom_version", RomOsUtil.getRomVersion());
                    customDataMap.put("ota_version", DeviceInfo2.getRomVersion());
                    customDataMap.put("security_patch", DeviceInfo2.getSecurityPatch());
                    customDataMap.put("first_api_level", String.valueOf(DeviceInfo2.getFirstApiLevel()));
                    customDataMap.put("build_date", DeviceInfo2.getBuildDate());
                    customDataMap.put("is64Bit", String.valueOf(ProcessUtil.is64Bit()));
                    customDataMap.put("apk_arch", String.valueOf(ProcessUtil.getApkArch(PddActivityThread.currentApplication())));
                    customDataMap.put("interval_version", AppBuildInfo.buildSequence);
                    customDataMap.put("install_token", UuidMigrationTask.getInstance().getUuid());
                    customDataMap.put("patch_version", String.valueOf(AppBuildInfo.buildRevision));
                } catch (Throwable e) {
                    Logger2.debug("CrashInitTask", "customDataMap error.", e);
                }
                try {
                    String instrumentationChain = InstrumentationUtils.getInstrumentationChain();
                    if (!TextUtils.isEmpty(instrumentationChain)) {
                        customDataMap.put("instrumentationChain", instrumentationChain);
                    }
                } catch (Throwable e) {
                    Logger2.debug("CrashInitTask", "customDataMap error.", e);
                }
                // Package info is merged after the device fields, and ApmProtocolConfig's custom
                // params are merged last, so on a key clash the protocol params win over every
                // earlier value.
                Map<String, String> pkgInfo = collectPackageInfo(application);
                if (pkgInfo != null && !pkgInfo.isEmpty()) {
                    customDataMap.putAll(pkgInfo);
                }
                try {
                    Map<String, String> m = ApmProtocolConfig.getInstance().getCustomParams();
                    if (!m.isEmpty()) {
                        customDataMap.putAll(m);
                    }
                } catch (Throwable e) {
                    Logger2.debug("CrashInitTask", "customDataMap error.", e);
                }
                return customDataMap;
            }

            @Override
            public String getAppName() {
                return "132";
            }
        });

        CrashReporter.getInstance().setCallback(new CrashPluginCallback() {
            @Override
            public String getAppVersion() {
                // Turns pending CatonTask entries into text, one line each: start and end time as
                // HH:mm:ss.SSS in the default locale and time zone, a tab, the cost in
                // milliseconds, a tab and the task name. Example: a task named load from
                // 12:00:01.000 to 12:00:01.250 gives 12:00:01.000-12:00:01.250, 250 and load
                // separated by tabs. A null queue gives an empty string.
                Queue<CatonTask> queue = CatonPlugin.getInstance().getTaskQueue();
                if (queue == null) return "";
                StringBuilder sb = new StringBuilder();
                // Polling empties the queue, so each call returns only tasks queued since the
                // previous call; the lock is the queue object itself.
                synchronized (queue) {
                    // A local SimpleDateFormat is used because instances are not thread-safe, so
                    // no shared formatter needs locking.
                    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
                    while (!queue.isEmpty()) {
                        CatonTask task = queue.poll();
                        long cost = task.getEndTime() - task.getStartTime();
                        sb.append(df.format(new Date(task.getStartTime())))
                                .append("-")
                                .append(df.format(new Date(task.getEndTime())))
                                .append("\t")
                                .append(cost >= 0 ? String.valueOf(cost) : " ")
                                .append("\t")
                                .append(task.getTaskName())
                                .append("\n");
                    }
                }
                return sb.toString();
            }

            @Override
            public Map<String, String> getCustomInfo(int type) {
                String vids = null;
                Map<String, String> customData = new HashMap<>();
                if (type == 1) {
                    try {
                        vids = RemoteConfig.instance().getExpTagForTrack("CRASH");
                    } catch (Throwable e) {
                        Logger2.debug("Papm.Crash.Plugin.Callback", "customData error.", SafeCollections.stackTraceOf(e));
                    }
                } else if (type == 2) {
                    try {
                        vids = RemoteConfig.instance().getExpTagForTrack("ANR");
                    } catch (Throwable e) {
                        Logger2.debug("Papm.Crash.Plugin.Callback", "customData error.", SafeCollections.stackTraceOf(e));
                    }
                }
                if (!TextUtils.isEmpty(vids)) {
                    SafeCollections.putSafe(customData, "vids", vids);
                } else {
                    customData = null;
                }
                return customData;
            }

            @Override
            public TextSink getReportConfig() {
                return LooperTextSink.instance;
            }

            @Override
            public void onCrashReported() {
                // Each call starts CatonPlugin with a new anonymous config whose flags are read
                // from AbTestManager on every call rather than fixed at start.
                CatonPlugin.getInstance().start(new CatonConfig() {
                    @Override
                    public boolean isUploadEnabled() {
                        // Upload and verbose mode read the same AB key, and both are off when it
                        // is absent.
                        return AbTestManager.getBoolean("ab_caton_upload_1420", false);
                    }

                    @Override
                    public boolean isVerbose() {
                        return AbTestManager.getBoolean("ab_caton_upload_1420", false);
                    }

                    @Override
                    public PrinterSource getLooperInfo() {
                        // A new LooperMonitorInitTask is returned per call; it supplies looper
                        // settings and foreground state from the app.
                        return new LooperMonitorInitTask();
                    }

                    @Override
                    public Map<String, String> getExtraInfo(boolean isMainProcess) {
                        // Only non-main processes look up the LAG tag. The main process, a failed
                        // lookup or an empty tag all return null rather than an empty map.
                        Map<String, String> customData = new HashMap<>();
                        String vids = null;
                        if (!isMainProcess) {
                            try {
                                vids = RemoteConfig.instance().getExpTagForTrack("LAG");
                            } catch (Throwable e) {
                                Logger2.debug("Papm.Crash.Plugin.Callback", "customData error.", SafeCollections.stackTraceOf(e));
                            }
                        }
                        if (!TextUtils.isEmpty(vids)) {
                            SafeCollections.putSafe(customData, "vids", vids);
                        } else {
                            customData = null;
                        }
                        return customData;
                    }
                });
            }
        });
    }

    /**
     * Reads the install and last update times of the app's own package, formatted by DateUtil,
     * plus the installer's package name when one is recorded. A missing PackageManager or
     * PackageInfo gives an empty map; any throw keeps the keys added so far and adds the stack
     * trace under package_info.
     */
    private static Map<String, String> collectPackageInfo(Context context) {
        Map<String, String> packageInfoMap = new HashMap<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return packageInfoMap;
            }
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                return packageInfoMap;
            }
            packageInfoMap.put("first_install_date", DateUtil.formatDate(packageInfo.firstInstallTime));
            packageInfoMap.put("last_update_date", DateUtil.formatDate(packageInfo.lastUpdateTime));
            String installerPackageName = packageManager.getInstallerPackageName(context.getPackageName());
            if (!TextUtils.isEmpty(installerPackageName)) {
                packageInfoMap.put("installer_name", installerPackageName);
            }
        } catch (Throwable e) {
            SafeCollections.putSafe(packageInfoMap, "package_info", SafeCollections.stackTraceOf(e));
        }
        return packageInfoMap;
    }

    /**
     * Forwards every ApmLogger call to the Logger2 method of the same level with the same
     * arguments, so APM output goes to the app's log.
     */
    private static class CrashLogAdapter implements ApmLogger {
        @Override
        public void info(String tag, String msg) {
            Logger2.info(tag, msg);
        }

        @Override
        public void info(String tag, String msg, Throwable e) {
            Logger2.info(tag, msg, e);
        }

        @Override
        public void debug(String tag, String msg) {
            Logger2.debug(tag, msg);
        }

        @Override
        public void debug(String tag, String msg, Throwable e) {
            Logger2.debug(tag, msg, e);
        }

        @Override
        public void info(String tag, String msg, Object... params) {
            Logger2.info(tag, msg, params);
        }

        @Override
        public void warn(String tag, String msg) {
            Logger2.warn(tag, msg);
        }

        @Override
        public void warn(String tag, String msg, Throwable e) {
            Logger2.warn(tag, msg, e);
        }

        @Override
        public void error(String tag, String msg) {
            Logger2.error(tag, msg);
        }

        @Override
        public void error(String tag, String msg, Throwable e) {
            Logger2.error(tag, msg, e);
        }

        @Override
        public void debug(String tag, String msg, Object... params) {
            Logger2.debug(tag, msg, params);
        }
    }
}
