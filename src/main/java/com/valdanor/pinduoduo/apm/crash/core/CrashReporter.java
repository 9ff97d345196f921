package com.valdanor.pinduoduo.apm.crash.core;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.callback.UploadCallback;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.interfaces.TextSink;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.common.upload.ReportUploader;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.crash.processexit.ProcessExitHandler;
import com.valdanor.pinduoduo.apm.model.PerformanceEvent;
import com.valdanor.pinduoduo.apm.report.callback.ApmEventListener;
import com.valdanor.pinduoduo.apm.report.callback.CrashPluginCallback;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Crash facade. setCallback installs the uncaught-exception handler, which writes a crash record
 * with its stack and extra info, keeps it in the crash history and uploads it; report() sends
 * caught exceptions the same way without keeping them. After setup, reports left from earlier
 * runs are uploaded and the callback's onCrashReported is called.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Papm.CrashReporter";

    public static final int TYPE_CRASH = 1;
    public static final int TYPE_CAUGHT = 2;

    private static final String TAG_JAVA_CRASH = "java_crash";
    private static final String TAG_HANDLED = "handled";
    private static final String HISTORY_SUFFIX = ".json";

    private static volatile CrashReporter instance;

    private static final CrashPluginCallback DEFAULT_CALLBACK = new CrashPluginCallback() {
    };

    private volatile CrashPluginCallback callback;
    private Thread.UncaughtExceptionHandler previousHandler;
    private final Map<Integer, Integer> reportCounts = new HashMap<>();
    private final Map<Integer, Long> lastReportTimes = new HashMap<>();

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter();
                }
            }
        }
        return instance;
    }

    /**
     * The crash files live under the APM directory, which ApmContext must have set up.
     */
    public static String getCrashDir() {
        return ApmContext.getInstance().getPapmDirectory() + File.separator + "crash";
    }

    private static File getHistoryDir() {
        return new File(getCrashDir(), "history");
    }

    /**
     * Sets the host callback and starts crash capture. The first call installs the handler;
     * later calls only replace the callback.
     */
    public void setCallback(CrashPluginCallback callback) {
        boolean first;
        synchronized (this) {
            first = this.callback == null;
            this.callback = callback;
        }
        if (callback == null || !first) {
            return;
        }
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        ApmLogger.info(TAG, "crash handler installed.");
        ApmThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                onInit();
            }
        });
    }

    private void onInit() {
        CrashPluginCallback callback = getCrashCallback();
        try {
            CrashExtraInfoHelper.saveExtraInfo(String.valueOf(Process.myPid()), callback.getExtraInfo(3));
            ProcessExitHandler exitHandler = callback.createProcessExitHandler();
            (exitHandler != null ? exitHandler : new ProcessExitHandler()).handleLastExit(callback);
            uploadPendingReports();
        } catch (Throwable e) {
            ApmLogger.error(TAG, "crash reporter init error!", e);
        }
        callback.onCrashReported();
    }

    public CrashPluginCallback getCallback() {
        return callback;
    }

    /**
     * Never null: the defaults stand in until a callback is set.
     */
    public CrashPluginCallback getCrashCallback() {
        CrashPluginCallback current = callback;
        return current != null ? current : DEFAULT_CALLBACK;
    }

    public boolean isInitialized() {
        return callback != null;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            handleCrash(thread, throwable);
        } catch (Throwable e) {
            ApmLogger.error(TAG, "handle crash error!", e);
        }
        Thread.UncaughtExceptionHandler previous = previousHandler;
        if (!getCrashCallback().isCrashHandlingEnabled() && previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private void handleCrash(Thread thread, Throwable throwable) {
        CrashPluginCallback callback = getCrashCallback();
        if (!callback.isCrashReportEnabled() || callback.shouldIgnoreThread(thread.getName())) {
            return;
        }
        ExceptionBean bean = buildBean(TYPE_CRASH, thread, throwable, callback.getExtraInfo(1));
        if (callback.shouldSkipCrash(bean)) {
            ApmLogger.info(TAG, "crash skipped by callback: " + bean.getId());
            return;
        }
        saveToHistory(bean);
        CrashExtraInfoHelper.saveExtraInfo(String.valueOf(bean.getPid()), bean.getExtraInfo());
        ApmEventListener listener = callback.getEventListener();
        if (listener != null) {
            listener.onCrashEvent(bean, !bean.isAppForeground());
        }
        JSONObject json = CrashUtils.buildCrashJson(TAG_JAVA_CRASH, bean);
        final String filePath = CrashFileWriter.writeToFile(json, getCrashDir());
        // The process is about to die, so the upload is awaited for at most the report timeout;
        // an unfinished one is retried from the file at the next launch.
        final CountDownLatch latch = new CountDownLatch(1);
        Thread uploader = new Thread(new Runnable() {
            @Override
            public void run() {
                upload(json, filePath, latch);
            }
        }, "Papm#CrashUpload");
        uploader.start();
        try {
            latch.await(callback.getReportTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    public void report(Throwable throwable) {
        report(throwable, TAG_HANDLED, null);
    }

    public void reportException(Throwable throwable) {
        report(throwable, TAG_HANDLED, null);
    }

    public void reportThrowable(Throwable throwable, String tag, Map<String, String> extra) {
        report(throwable, tag, extra);
    }

    /**
     * Sends a caught exception as an error report under the given tag. It is not kept in the
     * crash history. getLimitForType caps the reports per process, getIntervalForType spaces them.
     */
    public void report(final Throwable throwable, final String tag, final Map<String, String> extra) {
        if (throwable == null || !isInitialized() || !ApmContext.getInstance().isInitialized()) {
            return;
        }
        final CrashPluginCallback callback = getCrashCallback();
        if (!callback.isCrashReportEnabled() || !acquireReportSlot(TYPE_CAUGHT, callback)) {
            return;
        }
        final Thread thread = Thread.currentThread();
        ApmThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> extraInfo = new HashMap<>();
                    Map<String, String> custom = callback.getExtraInfo(1);
                    if (custom != null) {
                        extraInfo.putAll(custom);
                    }
                    if (extra != null) {
                        extraInfo.putAll(extra);
                    }
                    ExceptionBean bean = buildBean(TYPE_CAUGHT, thread, throwable, extraInfo);
                    bean.setSubType(tag);
                    ApmEventListener listener = callback.getEventListener();
                    if (listener != null) {
                        listener.onThrowableEvent(throwable);
                    }
                    JSONObject json = CrashUtils.buildCrashJson(tag, bean);
                    upload(json, CrashFileWriter.writeToFile(json, getCrashDir()), null);
                } catch (Throwable e) {
                    ApmLogger.error(TAG, "report throwable error!", e);
                }
            }
        });
    }

    private synchronized boolean acquireReportSlot(int type, CrashPluginCallback callback) {
        Integer count = reportCounts.get(type);
        int reported = count == null ? 0 : count;
        if (reported >= callback.getLimitForType(type)) {
            ApmLogger.debug(TAG, "report limit reached, type: " + type);
            return false;
        }
        Long last = lastReportTimes.get(type);
        long now = SystemClock.elapsedRealtime();
        if (last != null && now - last < callback.getIntervalForType(type)) {
            ApmLogger.debug(TAG, "report too frequent, type: " + type);
            return false;
        }
        reportCounts.put(type, reported + 1);
        lastReportTimes.put(type, now);
        return true;
    }

    private ExceptionBean buildBean(int type, Thread thread, Throwable throwable, Map<String, String> customInfo) {
        CrashPluginCallback callback = getCrashCallback();
        ApmContext context = ApmContext.getInstance();
        ApmEnvironment environment = context.getEnvironment();
        ExceptionBean bean = new ExceptionBean();
        bean.setId(UUID.randomUUID().toString().replace("-", ""));
        bean.setCrashType(type);
        bean.setExceptionName(throwable.getClass().getName());
        bean.setExceptionInfo(SafeCollections.getMessage(throwable));
        bean.setCrashStacks(CrashUtils.getStackTrace(throwable));
        bean.setCrashThreadName(thread.getName());
        bean.setCrashThreadId(thread.getId());
        bean.setCrashTime(environment.getCurrentTimeMillis());
        bean.setLiveTime(context.getRunningTimeMillis());
        bean.setCrashProcessName(context.getProcessName());
        bean.setPid(Process.myPid());
        bean.setAppForeground(context.isAppInForeground());
        bean.setUserActionSign(context.getUserActionSign());
        bean.setAppStartByUser(environment.isAppStartByUser());
        bean.setAppVersion(environment.getAppVersion());
        bean.setDetailVersionCode(environment.getDetailVersionCode());
        bean.setInternalNo(ApmProtocolConfig.getInstance().getInternalNo());
        bean.setChannel(environment.getChannel());
        bean.setUserId(environment.getUserId());
        bean.setThreadBases(CrashUtils.parseThreadBases(bean.getCrashStacks(), bean.getCrashThreadId(), bean.getCrashThreadName()));
        bean.setExtraInfo(collectExtraInfo(callback, customInfo));
        return bean;
    }

    /**
     * Later sources win on a duplicate key: common info, custom info, the host's collected extras,
     * then the recent main-thread tasks and looper messages.
     */
    private Map<String, String> collectExtraInfo(CrashPluginCallback callback, Map<String, String> customInfo) {
        Map<String, String> extraInfo = new HashMap<>(ApmContext.getInstance().getCommonExtraInfo());
        if (customInfo != null) {
            extraInfo.putAll(customInfo);
        }
        try {
            LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
            LinkedHashMap<String, String> fileMap = new LinkedHashMap<>();
            callback.onCollectExtra(normalMap, fileMap);
            extraInfo.putAll(normalMap);
            // The host callback's getAppVersion returns the recent main-thread task log.
            String tasks = callback.getAppVersion();
            if (!TextUtils.isEmpty(tasks)) {
                extraInfo.put("mainThreadTasks", tasks);
            }
            TextSink sink = callback.getReportConfig();
            if (sink != null && sink.isEnabled()) {
                StringBuilder builder = new StringBuilder();
                if (sink.appendTo(builder) && builder.length() > 0) {
                    extraInfo.put("looperMessages", builder.toString());
                }
            }
        } catch (Throwable e) {
            ApmLogger.warn(TAG, "collect crash extra info error!", e);
        }
        return extraInfo;
    }

    private void upload(JSONObject json, final String filePath, final CountDownLatch latch) {
        if (json == null) {
            if (latch != null) {
                latch.countDown();
            }
            return;
        }
        ReportUploader.quickReport(json, new UploadCallback() {
            @Override
            public void onComplete() {
                if (filePath != null) {
                    FileUtils.deleteFile(new File(filePath));
                }
                if (latch != null) {
                    latch.countDown();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                ApmLogger.warn(TAG, "crash upload failed, code: " + errorCode + ", " + errorMsg);
                if (latch != null) {
                    latch.countDown();
                }
            }
        }, ApmContext.getInstance().getAppInfoProvider().getUploadOption());
    }

    /**
     * Uploads the report files that earlier runs could not send.
     */
    private void uploadPendingReports() {
        File[] files = new File(getCrashDir()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(CrashFileWriter.SUFFIX)) {
                continue;
            }
            try {
                upload(new JSONObject(FileUtils.readStringFromFile(file.getAbsolutePath())), file.getAbsolutePath(), null);
            } catch (Exception e) {
                ApmLogger.warn(TAG, "bad crash file, delete: " + file, e);
                FileUtils.deleteFile(file);
            }
        }
    }

    private synchronized void saveToHistory(ExceptionBean bean) {
        File dir = getHistoryDir();
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        String name = String.format(java.util.Locale.US, "%015d_%s%s", bean.getCrashTime(), bean.getId(), HISTORY_SUFFIX);
        FileUtils.writeStringToFile(JsonUtils.toJson(bean), new File(dir, name));
        File[] files = listHistory();
        int max = getCrashCallback().getMaxRecordCount();
        for (int i = max; i < files.length; i++) {
            FileUtils.deleteFile(files[i]);
        }
    }

    /**
     * History files, newest first.
     */
    private File[] listHistory() {
        File[] files = getHistoryDir().listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, Collections.reverseOrder());
        return files;
    }

    /**
     * Up to count crashes of any process, newest first.
     */
    public List<ExceptionBean> getRecentCrashes(int count) {
        return getProcessCrashes(null, count);
    }

    public List<ExceptionBean> getLatestExceptions(int count) {
        return getRecentCrashes(count);
    }

    /**
     * Up to count crashes of the named process (any process for null), newest first.
     */
    public synchronized List<ExceptionBean> getProcessCrashes(String processName, int count) {
        List<ExceptionBean> crashes = new ArrayList<>();
        for (File file : listHistory()) {
            if (crashes.size() >= count) {
                break;
            }
            ExceptionBean bean = JsonUtils.fromJson(FileUtils.readStringFromFile(file.getAbsolutePath()), ExceptionBean.class);
            if (bean != null && (processName == null || processName.equals(bean.getCrashProcessName()))) {
                crashes.add(bean);
            }
        }
        return crashes;
    }

    public ExceptionBean getLastCrashBean() {
        List<ExceptionBean> crashes = getRecentCrashes(1);
        return crashes.isEmpty() ? null : crashes.get(0);
    }

    /**
     * The last ANR event. ANR events come only from the native SIGQUIT detector, whose library is
     * not part of this build, so there is none.
     */
    public PerformanceEvent getLastAnrInfo() {
        return null;
    }
}
