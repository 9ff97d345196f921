/*
 * Saves a snapshot of the running process (ids, app and version data, memory, extra info) with its
 * pid into SharedPreferences, so a later process can pair it with the system's ApplicationExitInfo
 * for that pid. onProcessExitHappen drops exits that hit the configured description or reason
 * filters, dispatches on the reason, builds a message, and logProcessExit fills the saved bean
 * with the exit's time, importance, trace and a synthetic stack. It then writes the report to the
 * crash dir and uploads it, deleting the file once the upload succeeds. ANR, crash and
 * native-crash exits whose pid matches the crash module's last report are instead sent as an
 * update to that report. hasCarryExitInfoPid is shared state that makes those three paths skip a
 * pid whose exit data was already handed out by getCacheProcessExitInfo.
 */
package com.valdanor.pinduoduo.apm.crash.processexit;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.os.Build;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.callback.UploadCallback;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;
import com.valdanor.pinduoduo.apm.common.protocol.ReportType2;
import com.valdanor.pinduoduo.apm.common.upload.ReportUploader;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil3;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.common.utils.Md5Utils;
import com.valdanor.pinduoduo.apm.common.utils.ReportOtherDataUtil;
import com.valdanor.pinduoduo.apm.common.utils.StreamUtils;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.apm.crash.core.CrashExtraInfoHelper;
import com.valdanor.pinduoduo.apm.crash.core.CrashFileWriter;
import com.valdanor.pinduoduo.apm.crash.core.CrashUtils;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.model.PerformanceEvent;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ProcessExitMonitor {

    static final String TAG = "Papm.ApplicationExitInfo";

    /**
     * SharedPreferences keys: the JSON of the process-state bean and the pid it belongs to.
     * saveCurrentProcessState overwrites both, and the instance fields read them once at
     * construction.
     */
    static final String KEY_PROCESS_STATE = "cache_process_state";
    static final String KEY_PID = "cache_pid";

    /**
     * Exit tags are passed as exitTag to the report builder and embedded in the throwable message;
     * EXIT_CRASH is also used by ExceptionExitReasonProcessor.
     */
    static final String EXIT_UNKNOWN = "exit_unknown";
    static final String EXIT_EXCESSIVE_RESOURCE_USAGE = "exit_excessive_resource_usage";
    static final String EXIT_CRASH = "exit_crash";
    static final String EXIT_SIGNALED = "exit_signaled";
    static final String EXIT_LOW_MEMORY = "exit_low_memory";
    static final String EXIT_DEPENDENCY_DIED = "exit_dependency_died";
    static final String EXIT_CRASH_NATIVE = "exit_crash_native";
    static final String EXIT_ANR = "exit_anr";
    static final String EXIT_INITIALIZATION_FAILURE = "exit_initialization_failure";
    static final String EXIT_PERMISSION_CHANGE = "exit_permission_change";
    static final String EXIT_SELF = "exit_self";
    static final String EXIT_FREEZER = "exit_freezer";
    static final String EXIT_OTHER = "exit_other";

    // 缓存进程存活过程中的状态
    private final ExceptionBean exceptionBean = new ExceptionBean();

    // 上一次进程保存在本地的状态
    private final ExceptionBean cacheExceptionBean = JsonUtils.fromJson(SafeCollections.getString(ApmContext.getInstance().getSharedPreferences(), KEY_PROCESS_STATE, null), ExceptionBean.class);

    // 缓存的进程id
    private final int cachePid = ApmContext.getInstance().getSharedPreferences().getInt(KEY_PID, 0);

    /**
     * The saved-state fields are filled when this single instance is constructed, so they hold
     * what an earlier process saved; saveCurrentProcessState, an instance method, can only
     * overwrite the stored values after that read.
     */
    private static volatile ProcessExitMonitor instance;

    private ProcessExitMonitor() {

    }

    /**
     * Double-checked locking on the class; the volatile field makes a published instance visible
     * to threads that skip the lock.
     */
    public static ProcessExitMonitor instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ProcessExitMonitor.class) {
            if (instance != null) {
                return instance;
            }
            instance = new ProcessExitMonitor();
        }
        return instance;
    }

    /**
     * 保存当前进程状态
     */
    public void saveCurrentProcessState() {
        // With this AB flag on, the first save omits extra info and a second save with extra info
        // follows 2000 ms later on the thread pool.
        boolean delaySave = AbTestManager.getBoolean("ab_delay_save_process_state_7170", false);

        //1. 设置基础数据
        exceptionBean.setId(UUID.randomUUID().toString().replace("-", ""));
        exceptionBean.setCrashType(1);
        exceptionBean.setCrashProcessName(ApmContext.getInstance().getProcessName());
        exceptionBean.setAppStartByUser(ApmContext.getInstance().getAppInfoProvider().isAppStartByUser());
        exceptionBean.setUserActionSign(ApmContext.getInstance().getUserActionSign());
        exceptionBean.setAppVersion(ApmContext.getInstance().getAppInfoProvider().getAppVersion());
        exceptionBean.setDetailVersionCode(ApmContext.getInstance().getAppInfoProvider().getDetailVersionCode());
        exceptionBean.setInternalNo(ApmProtocolConfig.getInstance().getInternalNo());
        exceptionBean.setTotalMemory(DeviceUtil3.getTotalMemory(ApmContext.getInstance().getApplication()));

        // 2. 设置其他扩展信息
        if (!delaySave) {
            // Extra info is gathered here only on the immediate path; on the delayed path the
            // first stored bean has no extra info.
            exceptionBean.setExtraInfo(getExtraInfo());
        }

        // 3. 设置渠道信息
        exceptionBean.setChannel(ApmContext.getInstance().getAppInfoProvider().getChannel());
        exceptionBean.setSubType(ApmContext.getInstance().getAppInfoProvider().getSubType());

        // The bean and this process's pid are written together so a later exit record can be
        // matched by pid; apply() writes to disk asynchronously.
        SharedPreferences.Editor editor = ApmContext.getInstance().getSharedPreferences().edit();
        editor.putString(KEY_PROCESS_STATE, JsonUtils.toJson(exceptionBean));
        editor.putInt(KEY_PID, android.os.Process.myPid());
        editor.apply();

        ApmLogger.debug(TAG, "save current process state");

        if (delaySave) {
            // Rewrites the whole bean plus pid after 2000 ms. If the process dies before then, the
            // stored state is the one without extra info.
            ThreadPool.getInstance().delayTask(ThreadBiz.Papm, "ProcessExitMonitor#saveCurrentProcessState", new Runnable() {
                @Override
                public void run() {
                    exceptionBean.setExtraInfo(getExtraInfo());
                    SharedPreferences.Editor editor = ApmContext.getInstance().getSharedPreferences().edit();
                    editor.putString(KEY_PROCESS_STATE, JsonUtils.toJson(exceptionBean));
                    editor.putInt(KEY_PID, android.os.Process.myPid());
                    editor.apply();
                }
            }, 2000L);

        }
    }

    /**
     * Merges extra info from three sources in order: the crash callback's map (only once
     * CrashReporter is initialized), the common info, then custom info. A later putAll overwrites
     * equal keys, so custom values win, and appendUdMap adds its entries last.
     */
    public Map<String, String> getExtraInfo() {
        // 汇总扩展信息
        Map<String, String> resultMap = new HashMap<>();
        if (CrashReporter.getInstance().isInitialized()) {
            Map<String, String> baseMap = CrashReporter.getInstance().getCrashCallback().getExtraInfo(3);
            if (baseMap != null && !baseMap.isEmpty()) {
                resultMap.putAll(baseMap);
            }
        }

        Map<String, String> commonInfo = ApmContext.getInstance().getCommonExtraInfo();
        if (commonInfo != null && !commonInfo.isEmpty()) {
            resultMap.putAll(commonInfo);
        }

        // add custom information
        Map<String, String> customInfo = ApmContext.getInstance().getAppInfoProvider().getCustomExtraInfo();
        if (!customInfo.isEmpty()) {
            resultMap.putAll(customInfo);
        }

        ReportOtherDataUtil.appendUdMap(resultMap);

        return resultMap;
    }

    /**
     * Below API 30 ApplicationExitInfo does not exist, so nothing is handled.
     */
    public void onProcessExitHappen(ApplicationExitInfo applicationExitInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        int reason = applicationExitInfo.getReason();
        // The full toString text, not just getDescription, is what the ignored descriptions are
        // matched against.
        String description = applicationExitInfo.toString();

        ExitFilterConfig filterConfig = CrashReporter.getInstance().getCrashCallback().getExitFilterConfig();

        // 检查是否命中描述过滤
        if (filterConfig != null && filterConfig.ignoredDescriptions != null) {
            // Any configured substring found in that text drops the exit without reporting.
            Iterator iterator = SafeCollections.iterator(filterConfig.ignoredDescriptions);
            while (iterator.hasNext()) {
                String ignoredDesc = (String) iterator.next();
                if (description.contains(ignoredDesc)) {
                    ApmLogger.debug(TAG, "ignore upload processExit, description:" + description);
                    return;
                }
            }
        }

        // 检查是否命中原因过滤
        if (filterConfig != null && filterConfig.reasonSwitches != null) {
            // reasonSwitches maps the reason number as a string, e.g. "6" for REASON_ANR, to an AB
            // key. The exit is dropped only when a key exists, the AB switch is off, and the
            // process was not foreground, so foreground exits always pass this check.
            String abTestKey = SafeCollections.get(filterConfig.reasonSwitches, String.valueOf(reason));
            if (abTestKey != null && !AbTestManager.getBoolean(abTestKey, false) && applicationExitInfo.getImportance() != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                ApmLogger.debug(TAG, "ignore upload processExit, reason:" + reason);
                return;
            }
        }

        // Reasons not listed here are ignored without logging.
        if (reason == ApplicationExitInfo.REASON_ANR) {
            logProcessExitAnr(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_CRASH) {
            logProcessExitCrash(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            logProcessExitCrashNative(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED) {
            logProcessExitDependencyDied(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) {
            logProcessExitExcessiveResourceUsage(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_EXIT_SELF) {
            logProcessExitSelf(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_FREEZER) {
            logProcessExitFreezer(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
            logProcessExitInitializationFailure(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_LOW_MEMORY) {
            logProcessExitLowMemory(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_OTHER) {
            logProcessExitOther(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_PERMISSION_CHANGE) {
            logProcessExitPermissionChange(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_SIGNALED) {
            logProcessExitSignaled(applicationExitInfo);
        } else if (reason == ApplicationExitInfo.REASON_UNKNOWN) {
            logProcessExitUnknown(applicationExitInfo);
        }
    }

    /**
     * ANR, crash and native crash first try to attach the exit data to a report the crash module
     * already made; only if that fails is a separate exit report built.
     */
    private void logProcessExitAnr(ApplicationExitInfo applicationExitInfo) {
        if (checkUpdateExitInfo2Server(applicationExitInfo)) {
            return;
        }
        String message = getThrowableMessage(EXIT_ANR, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_ANR, applicationExitInfo);
    }

    private void logProcessExitCrash(ApplicationExitInfo applicationExitInfo) {
        if (checkUpdateExitInfo2Server(applicationExitInfo)) {
            return;
        }
        String message = getThrowableMessage(EXIT_CRASH, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_CRASH, applicationExitInfo);
    }

    private void logProcessExitCrashNative(ApplicationExitInfo applicationExitInfo) {
        if (checkUpdateExitInfo2Server(applicationExitInfo)) {
            return;
        }
        String message = getThrowableMessage(EXIT_CRASH_NATIVE, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_CRASH_NATIVE, applicationExitInfo);
    }

    private void logProcessExitDependencyDied(ApplicationExitInfo applicationExitInfo) {
        String message = getThrowableMessage(EXIT_DEPENDENCY_DIED, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_DEPENDENCY_DIED, applicationExitInfo);
    }

    private void logProcessExitExcessiveResourceUsage(ApplicationExitInfo applicationExitInfo) {
        String message = getThrowableMessage(EXIT_EXCESSIVE_RESOURCE_USAGE, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_EXCESSIVE_RESOURCE_USAGE, applicationExitInfo);
    }

    private void logProcessExitSelf(ApplicationExitInfo applicationExitInfo) {
        String message = getThrowableMessage(EXIT_SELF, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_SELF, applicationExitInfo);
    }

    private void logProcessExitFreezer(ApplicationExitInfo applicationExitInfo) {
        String message = getThrowableMessage(EXIT_FREEZER, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_FREEZER, applicationExitInfo);
    }

    private void logProcessExitInitializationFailure(ApplicationExitInfo applicationExitInfo) {
        String message = getThrowableMessage(EXIT_INITIALIZATION_FAILURE, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_INITIALIZATION_FAILURE, applicationExitInfo);
    }

    private void logProcessExitLowMemory(ApplicationExitInfo applicationExitInfo) {
        String message = getThrowableMessage(EXIT_LOW_MEMORY, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_LOW_MEMORY, applicationExitInfo);
    }

    private void logProcessExitOther(ApplicationExitInfo applicationExitInfo) {
        String message = getThrowableMessage(EXIT_OTHER, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_OTHER, applicationExitInfo);
    }

    private void logProcessExitPermissionChange(ApplicationExitInfo applicationExitInfo) {
        String message = getThrowableMessage(EXIT_PERMISSION_CHANGE, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_PERMISSION_CHANGE, applicationExitInfo);
    }

    private void logProcessExitSignaled(ApplicationExitInfo applicationExitInfo) {
        String message = getThrowableMessage(EXIT_SIGNALED, applicationExitInfo);
        logProcessExit(new Throwable(message), EXIT_SIGNALED, applicationExitInfo);
    }

    /**
     * Unlike the other reasons, the message is the raw toString, so no subreason extraction or tag
     * rules apply.
     */
    private void logProcessExitUnknown(ApplicationExitInfo applicationExitInfo) {
        String message = "exit_unknown: " + applicationExitInfo;
        logProcessExit(new Throwable(message), EXIT_UNKNOWN, applicationExitInfo);
    }

    // 构建异常信息
    private String getThrowableMessage(String exitTag, ApplicationExitInfo applicationExitInfo) {
        String infoString = applicationExitInfo.toString();
        String subreason = null;
        final String prefix = "subreason=";
        int index = infoString.indexOf(prefix);
        if (index != -1) {
            int end = infoString.indexOf(")", index);
            subreason = SafeIndexUtils.safeSubstringRange(infoString, index, end + 1);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("ApplicationExitInfo");
        sb.append("(");
        // Message shape, e.g. for an ANR: "ApplicationExitInfo(reason=6(exit_anr) subreason=X (Y)
        // importance=100 description=... status=0)", with subreason omitted when not found.
        sb.append("reason=").append(applicationExitInfo.getReason());
        sb.append("(").append(exitTag).append(")");
        if (subreason != null) {
            sb.append(" ").append(subreason);
        }
        sb.append(" importance=").append(applicationExitInfo.getImportance());
        sb.append(" description=").append(applicationExitInfo.getDescription());
        sb.append(" status=").append(applicationExitInfo.getStatus());
        sb.append(")");

        ExitFilterConfig filterConfig = CrashReporter.getInstance().getCrashCallback().getExitFilterConfig();
        // Tag rules are tried in order, and the first one whose regex matches the entire toString
        // text (matches, not find) appends its tag; each pattern is compiled on every call.
        if (filterConfig != null && filterConfig.tagRules != null) {
            String tag = null;
            Iterator iterator = SafeCollections.iterator(filterConfig.tagRules);
            while (iterator.hasNext()) {
                ExitFilterConfig.ExitTagRule tagRule = (ExitFilterConfig.ExitTagRule) iterator.next();
                if (tagRule.pattern != null && Pattern.compile(tagRule.pattern).matcher(infoString).matches()) {
                    tag = tagRule.tag;
                    break;
                }
            }
            if (tag != null) {
                sb.append(" tag=").append(tag);
            }
        }

        return sb.toString();
    }

    /**
     * Without a saved bean for this exact pid nothing is reported, because the saved process data
     * would belong to another process.
     */
    private void logProcessExit(Throwable throwable, String exitTag, ApplicationExitInfo applicationExitInfo) {
        ExceptionBean cacheExceptionBean = getCacheExceptionBean(applicationExitInfo.getPid());
        if (cacheExceptionBean == null) {
            // 进程pid不匹配，则无法获取更精确的信息，直接不上报此问题
            return;
        }
        // The stack is that of the Throwable created in this process, not of the process that
        // exited; its MD5 is later stored as stackMd5.
        String stackInfo = CrashUtils.getStackTrace(throwable);

        cacheExceptionBean.setExceptionName(throwable.getClass().getName());
        cacheExceptionBean.setExceptionInfo(SafeCollections.getMessage(throwable));
        cacheExceptionBean.setCrashStacks(stackInfo);
        // Thread name and id are those of the thread running this report, and are used again to
        // parse thread bases below.
        cacheExceptionBean.setCrashThreadName(Thread.currentThread().getName());
        cacheExceptionBean.setCrashThreadId(Thread.currentThread().getId());

        logProcessExit(cacheExceptionBean, exitTag, applicationExitInfo);

    }

    /**
     * Mutates the saved bean's own extra map in place. Exit data overrides same-named saved keys,
     * stackMd5 is added next, and the per-pid map from CrashExtraInfoHelper is merged last, so its
     * keys win.
     */
    private void logProcessExit(ExceptionBean cacheExceptionBean, String exitTag, final ApplicationExitInfo applicationExitInfo) {
        Map<String, String> extraInfo = cacheExceptionBean.getExtraInfo();
        if (extraInfo == null) {
            extraInfo = new HashMap<>();
        }

        extraInfo.putAll(getExitInfoMap(applicationExitInfo));

        // 追加stackMd5
        SafeCollections.put(extraInfo, "stackMd5", Md5Utils.md5(cacheExceptionBean.getCrashStacks()));

        Map<String, String> extraMap = CrashExtraInfoHelper.getExtraInfoByPid(String.valueOf(applicationExitInfo.getPid()));
        if (extraMap != null) {
            extraInfo.putAll(extraMap);
        }

        cacheExceptionBean.setExtraInfo(extraInfo);

        // 使用进程退出时间
        cacheExceptionBean.setCrashTime(applicationExitInfo.getTimestamp());

        // 设置前后台状态
        cacheExceptionBean.setAppForeground(applicationExitInfo.getImportance() == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        cacheExceptionBean.setUserId(ApmContext.getInstance().getAppInfoProvider().getUserId());

        cacheExceptionBean.setThreadBases(CrashUtils.parseThreadBases(cacheExceptionBean.getCrashStacks(),
                cacheExceptionBean.getCrashThreadId(), cacheExceptionBean.getCrashThreadName()));

        JSONObject unId = CrashUtils.buildCrashJson(exitTag, cacheExceptionBean);

        // A null JSON stops the report before anything is written or uploaded.
        if (unId == null) {
            ApmLogger.debug(TAG, "logProcessExit but java Crash is null, return.");
            return;
        }

        // The file stays in the crash dir until the upload succeeds; onError only logs, leaving it
        // on disk.
        final String filePath = CrashFileWriter.writeToFile(unId, CrashReporter.getCrashDir());

        ReportUploader.quickReport(unId, new UploadCallback() {
            @Override
            public void onComplete() {
                ApmLogger.debug(TAG, "upload process exit success:" + applicationExitInfo);
                FileUtils.deleteFile(new File(filePath));
            }

            @Override
            public void onError(int error, String errMsg) {
                ApmLogger.infoFormatted(TAG, "upload process exit failed, errorCode:%d, error:%s, applicationExitInfo:%s, ",
                        error, errMsg, applicationExitInfo);
            }
        }, ApmContext.getInstance().getAppInfoProvider().getUploadOption());
    }

    /**
     * The result always holds the toString under "applicationExitInfo". If a trace stream exists,
     * native crashes keep it whole; ANRs keep at most the 50 lines after the first line containing
     * "ABI:", excluding that line and empty if no such line; other reasons keep every line. Any
     * read failure is logged and the map is returned with just the toString entry.
     */
    private Map<String, String> getExitInfoMap(ApplicationExitInfo applicationExitInfo) {
        Map<String, String> resultMap = new HashMap<>();
        SafeCollections.put(resultMap, "applicationExitInfo", applicationExitInfo.toString());

        try {
            InputStream is = applicationExitInfo.getTraceInputStream();
            if (is != null) {
                String traceData;
                if (applicationExitInfo.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    traceData = StreamUtils.readToString(is);
                } else if (applicationExitInfo.getReason() == ApplicationExitInfo.REASON_ANR) {
                    String line;
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder traceInfo = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        if (!line.contains("ABI:")) {
                            continue;
                        }
                        for (int i = 0; i < 50 && (line = bufferedReader.readLine()) != null; i++) {
                            traceInfo.append(line).append("\n");
                        }
                        break;
                    }
                    traceData = traceInfo.toString();
                    // Readers are closed only when reading finishes; on an exception the catch
                    // below skips this close.
                    bufferedReader.close();
                } else {
                    String line;
                    StringBuilder traceInfo = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    while ((line = bufferedReader.readLine()) != null) {
                        traceInfo.append(line).append("\n");
                    }
                    traceData = traceInfo.toString();
                    bufferedReader.close();
                }

                if (traceData != null) {
                    resultMap.put("traceInputStream", traceData);
                }

            }
        } catch (Throwable e) {
            ApmLogger.error(TAG, "read traceInputStream throw " + e);
        }

        return resultMap;
    }

    /**
     * Both a saved bean and an equal pid are required; for example, a saved pid 1234 with an exit
     * pid 5678 gives null.
     */
    private ExceptionBean getCacheExceptionBean(int pid) {
        if (cacheExceptionBean == null) {
            ApmLogger.debug(TAG, "cacheExceptionBean is null");
            return null;
        }

        if (cachePid != pid) {
            ApmLogger.infoFormatted(TAG, "cache pid:%d, exit pid:%d, not match, return", cachePid, pid);
            return null;
        }

        return cacheExceptionBean;
    }

    /**
     * Pid whose exit data was already handed out by getCacheProcessExitInfo; starts at 0 and holds
     * only the latest such pid.
     */
    private int hasCarryExitInfoPid;

    /**
     * Returns true when the exit needs no separate report. That happens when its pid was already
     * carried, or when it matches the last ANR (for REASON_ANR) or the last crash (all other
     * reasons), in which case the exit map is sent as an update to that report. Example: the last
     * crash bean has pid 1234 and the exit pid is 1234, so an update is sent. With no last record,
     * lastCrashId stays -1 and crashId null, so false is returned.
     */
    private boolean checkUpdateExitInfo2Server(final ApplicationExitInfo applicationExitInfo) {
        if (applicationExitInfo.getPid() == hasCarryExitInfoPid) {
            // 检查是否query exit info
            return true;
        }

        int lastCrashId = -1;
        String crashId = null;
        ReportType2 reportType = null;
        if (applicationExitInfo.getReason() == ApplicationExitInfo.REASON_ANR) {
            PerformanceEvent performanceEvent = CrashReporter.getInstance().getLastAnrInfo();
            if (performanceEvent != null) {
                lastCrashId = performanceEvent.pid;
                crashId = performanceEvent.eventId;
                reportType = ReportType2.ANR;
            }
        } else {
            ExceptionBean crashDomainBean = CrashReporter.getInstance().getLastCrashBean();
            if (crashDomainBean != null) {
                lastCrashId = crashDomainBean.getPid();
                crashId = crashDomainBean.getId();
                reportType = ReportType2.CRASH;
            }
        }

        ApmLogger.infoFormatted(TAG, "checkUpdateExitInfo2Server, " +
                "lastCrashId:%s, exitPid:%s, crashId:%s", lastCrashId, applicationExitInfo.getPid(), crashId);
        // Both an id and an equal pid are required; a last crash from another pid leaves the exit
        // to be reported separately.
        if (crashId != null && lastCrashId == applicationExitInfo.getPid()) {
            Map<String, String> excrashExitInfo = getExitInfoMap(applicationExitInfo);
            ReportUploader.reportUpdate(crashId, reportType, excrashExitInfo);
            return true;
        }

        return false;
    }

    /**
     * query exit info
     */
    public Map<String, String> getCacheProcessExitInfo(int pid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }

        try {
            Application context = ApmContext.getInstance().getApplication();
            ActivityManager manager = (ActivityManager) SensitiveApiGuard.getSystemService(context, "activity");
            List<ApplicationExitInfo> list = manager.getHistoricalProcessExitReasons(context.getPackageName(), pid, 1);
            if (list != null && !list.isEmpty()) {

                hasCarryExitInfoPid = pid;

                return getExitInfoMap(list.get(0));
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * query exit info
     */
    public Map<String, String> getCacheProcessExitInfo(ApplicationExitInfo applicationExitInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }

        if (applicationExitInfo == null) {
            return null;
        }

        try {
            hasCarryExitInfoPid = applicationExitInfo.getPid();

            return getExitInfoMap(applicationExitInfo);
        } catch (Throwable throwable) {
            ApmLogger.error(TAG, "getCacheProcessExitInfo error!", throwable);
        }

        return null;
    }

    /**
     * query application exit info
     */
    public ApplicationExitInfo getApplicationExitInfo(int pid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }

        try {
            Application context = ApmContext.getInstance().getApplication();
            ActivityManager manager = (ActivityManager) SensitiveApiGuard.getSystemService(context, "activity");
            List<ApplicationExitInfo> list = manager.getHistoricalProcessExitReasons(context.getPackageName(), pid, 1);
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        } catch (Throwable throwable) {
            ApmLogger.error(TAG, "getApplicationExitInfo error!", throwable);
        }

        return null;
    }
}
