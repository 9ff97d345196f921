/*
 * Fans out the download engine's callbacks for one task, identified by innerId, to every
 * registered IrisDownloadListener, while keeping shared per-task state: offset, total length,
 * response code and headers, expected MD5, retry count and the breakpoint flag. Connect and fetch
 * callbacks update that state, and progress callbacks add up bytes and report them. The task-end
 * callback turns the engine's end cause into a status, may schedule a delayed retry, and checks
 * the file's MD5. It then copies the file into each listener's record directory, builds one
 * DownloadResponse per listener and drops the listeners that are finished. addListener has to run
 * before the connect-trial callback, because readVerifyMd5 only reads the header when verifyKey is
 * already set.
 */
package com.valdanor.basiccomponent.iris.listener;

import am_okdownload.core.d_2;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.iris.CmtReporter2;
import com.valdanor.basiccomponent.iris.ConfigSwitch;
import com.valdanor.basiccomponent.iris.ErrorCodeMapper;
import com.valdanor.basiccomponent.iris.IrisConfigManager;
import com.valdanor.basiccomponent.iris.IrisListenerCleaner;
import com.valdanor.basiccomponent.iris.IrisOptHelper;
import com.valdanor.basiccomponent.iris.IrisUtils;
import com.valdanor.basiccomponent.iris.SharedHandler;
import com.valdanor.basiccomponent.iris.SpeedMonitor;
import com.valdanor.basiccomponent.iris.exception.IrisCancelException;
import com.valdanor.basiccomponent.iris.exception.IrisFileMissingException;
import com.valdanor.basiccomponent.iris.exception.IrisMd5MismatchException;
import com.valdanor.basiccomponent.iris.exception.IrisTimeoutException;
import com.valdanor.basiccomponent.iris.task.IrisTaskManager;
import com.valdanor.basiccomponent.iris.task.IrisTaskRecord;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullPointerCrashHandler;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerBunch implements IListenerBunch {

    /**
     * A CopyOnWriteArrayList lets the for-each loops walk a snapshot while addListener and
     * removeListener change the list from other threads.
     */
    private final CopyOnWriteArrayList<IrisDownloadListener> listeners = new CopyOnWriteArrayList<>();

    private final int innerId;

    private final String logPrefix;

    /**
     * Counts delayed retries that were actually posted, and is reset to 0 whenever a run restarts
     * from the beginning or from a breakpoint. resolveTaskStatus compares it with the configured
     * maximum and multiplies the retry delay by it.
     */
    private int retryCount = 0;

    private long totalLength = 0;

    /**
     * Running byte count passed to onProgress together with totalLength. It is seeded from the
     * task info and then grows with each progress callback.
     */
    private long currentOffset = 0;

    /**
     * Expected MD5, where empty means no check. Each addListener overwrites it with that
     * listener's record MD5, and readVerifyMd5 overwrites it again from a response header when
     * verifyKey is set.
     */
    private String verifyMd5 = "";

    /**
     * Name of the response header that carries the expected MD5. It is looked up only when
     * non-empty.
     */
    private String verifyKey = "";

    /**
     * Set by resolveTaskStatus when the MD5 check fails. The task-end callback reads it and clears
     * it, so it never carries over into the next run.
     */
    private boolean md5Failed = false;

    private int responseCode = 0;

    private Map<String, String> responseHeaders = new HashMap<>();

    private boolean fromBreakpoint = false;

    /**
     * Name reported by the connect-trial callback. At task end it is the first choice for an empty
     * record file name, reduced to its last path part by baseName.
     */
    private String fileName = null;

    public ListenerBunch(int innerId) {
        this.innerId = innerId;
        logPrefix = "InnerId:" + innerId + " ";
    }


    /**
     * Start callback, synchronized with progress and task end so the offset is not reset while
     * bytes are being added. The offset is set to 0 first, so a failed info lookup leaves it at 0
     * instead of a stale value. Status 2 is then sent to every listener; that is the same value
     * the progress callback requires before it reports anything.
     */
    @Override
    public synchronized void a(final am_okdownload.c task) {
        currentOffset = 0;
        try {
            am_okdownload.core.a.b_2 info = task.D();
            if (info != null) {
                currentOffset = info.f();
                totalLength = info.g();
            }
        } catch (Exception e) {
            d_2.c("Iris.ListenerBunch", "task getInfo error:" + NullPointerCrashHandler.getMessage(e));
        }
        dispatchStatus(2);
        d_2.c("Iris.ListenerBunch", logPrefix + "real start url:" + task.o());
    }


    @Override
    public void a(am_okdownload.c task, Map<String, List<String>> responseHeaders) {
        d_2.c("Iris.ListenerBunch", logPrefix + "connectTrialStart");
    }


    /**
     * Connect-trial end: keeps the response code, stores a flattened copy of the headers for the
     * final response, then reads the expected MD5 from them. The original multi-value headers are
     * what the listeners receive.
     */
    @Override
    public void a(am_okdownload.c task, int responseCode, String name, Map<String, List<String>> responseHeaders) {
        this.responseCode = responseCode;
        this.responseHeaders = IrisUtils.flattenHeaders(responseHeaders);
        fileName = name;
        readVerifyMd5(this.responseHeaders);
        for (IrisDownloadListener listener : listeners) {
            if (listener != null) {
                listener.a(task, responseCode, fileName, responseHeaders);
            }
        }
        Logger2.info("Iris.ListenerBunch", logPrefix + "connectTrialEnd: filename:%s", fileName);

    }

    /**
     * Example: with verifyKey set and the header value "\"abc123\"", the leading quote triggers a
     * cut from index 1 to length minus 1, which gives abc123. A missing or empty header leaves the
     * earlier verifyMd5 unchanged.
     */
    private void readVerifyMd5(Map<String, String> headerField) {
        if (!TextUtils.isEmpty(verifyKey)) {
            String md5 = NullPointerCrashHandler.get(headerField, verifyKey);
            d_2.c("Iris.ListenerBunch", logPrefix + "verifyKey valid and try to get response verify md5");
            if (!TextUtils.isEmpty(md5)) {
                verifyMd5 = md5;
                if (verifyMd5.startsWith("\"")) {
                    verifyMd5 = SafeIndexUtils.substring(verifyMd5, 1, NullPointerCrashHandler.length(verifyMd5) - 1);
                }
                d_2.c("Iris.ListenerBunch", logPrefix + "get response header verify md5 is" + verifyMd5);
            }
        }
    }


    /**
     * Restart from the beginning: the offset goes back to 0 and the retry budget is refilled.
     * fromBreakpoint is cleared so the final response reports a fresh download.
     */
    @Override
    public void a(am_okdownload.c task, am_okdownload.core.a.b_2 info, am_okdownload.core.b.b_2 cause) {
        fromBreakpoint = false;
        totalLength = info.g();
        currentOffset = 0;
        retryCount = 0;
        for (IrisDownloadListener listener : listeners) {
            listener.a(task, info, cause);
        }
        d_2.c("Iris.ListenerBunch", logPrefix + "downloadFromBeginning");
    }


    /**
     * Resume from a breakpoint: the offset starts at the value already stored in the info, so
     * progress continues from there instead of from 0.
     */
    @Override
    public void a(am_okdownload.c task, am_okdownload.core.a.b_2 info) {
        fromBreakpoint = true;
        totalLength = info.g();
        currentOffset = info.f();
        retryCount = 0;
        for (IrisDownloadListener listener : listeners) {
            listener.a(task, info);
        }
        d_2.c("Iris.ListenerBunch", logPrefix + "downloadFromBreakpoint");
    }


    @Override
    public void a(am_okdownload.c task, int blockIndex, Map<String, List<String>> requestHeaders) {
        d_2.c("Iris.ListenerBunch", logPrefix + "connectStart blockId:" + blockIndex);
    }


    @Override
    public void a(am_okdownload.c task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders) {
        d_2.c("Iris.ListenerBunch", logPrefix + "connectEnd blockId:" + blockIndex + "connectEnd");
    }


    @Override
    public void a(am_okdownload.c task, int blockIndex, long contentLength) {
        for (IrisDownloadListener listener : listeners) {
            if (listener != null) {
                listener.a(task, blockIndex, contentLength);
            }
        }
        d_2.c("Iris.ListenerBunch", logPrefix + "fetchStart blockId:" + blockIndex);
    }


    /**
     * Adds each block's bytes to the shared offset and to the speed monitor, but only reports
     * progress while the task status is 2. Example: an offset of 1000 followed by 500 new bytes
     * calls onProgress(1500, totalLength) on every listener whose hasListener is true.
     */
    @Override
    public synchronized void b(am_okdownload.c task, int blockIndex, long increaseBytes) {
        currentOffset += increaseBytes;
        SpeedMonitor.getInstance().addSample(increaseBytes);
        if (IrisUtils.getTaskStatus(task) == 2) {
            for (int i = 0; i < NullPointerCrashHandler.size(listeners); i++) {
                IrisDownloadListener listener = NullPointerCrashHandler.get(listeners,
                        i);
                if (listener != null && listener.hasListener()) {
                    listener.onProgress(currentOffset, totalLength);
                }
            }
        }
    }


    @Override
    public void c(am_okdownload.c task, int blockIndex, long contentLength) {
        d_2.c("Iris.ListenerBunch", logPrefix + "fetchEnd blockId:" + blockIndex);
    }


    /**
     * Task-end callback, synchronized so the status, MD5 flag and listener removal are handled as
     * one step.
     */
    @Override
    public synchronized void a(am_okdownload.c task, am_okdownload.core.b.a_2 cause, Exception realCause) {
        d_2.c("Iris.ListenerBunch", logPrefix + "taskEnd");
        // On a busy duplicate task it returns before any listener is touched, so all of them stay
        // registered for the run that is still going.
        if (cause == am_okdownload.core.b.a_2.SAME_TASK_BUSY) {
            d_2.c("Iris.ListenerBunch", "same task return url:" + task.o());
            return;
        }
        boolean active = false;
        // For a cancel, the value of task.c() picks a more specific realCause. Value 0 also marks
        // an active cancel, which later forces cleanSourceFile. Value 4 only sends status 3 and
        // returns, so the listeners stay registered. Any other value keeps the engine's own
        // realCause.
        if (cause == am_okdownload.core.b.a_2.CANCELED) {

            if (task.c() == 2) {
                realCause = new IrisTimeoutException("Task waiting or downloading too long. Try to higher task priority.");
            } else if (task.c() == 0) {
                realCause = new IrisCancelException("Task active canceled.");
                active = true;
            } else if (task.c() == 3) {
                realCause = new IrisFileMissingException("File is disappeared.");
            } else if (task.c() == 4) {
                dispatchStatus(3);
                d_2.c("Iris.ListenerBunch", logPrefix + "inner pause return.");
                return;
            }
        }

        // resolveTaskStatus may set md5Failed and may schedule a retry. In that case it returns
        // -1, and the code below then skips removal and cleanup.
        int status = resolveTaskStatus(task, cause, realCause);
        // After an MD5 failure the downloaded file is deleted when it exists. With the opt logic
        // enabled, task.i() is also passed on after the delete. Whether or not the delete works,
        // realCause becomes an MD5-mismatch exception, so listeners see that instead of the
        // engine's cause.
        if (md5Failed) {
            try {
                File file = task.s();
                if (file != null && file.exists() && SensitiveApiGuard.deleteFile(file)) {
                    if (IrisOptHelper.isOptLogicEnabled()) {
                        am_okdownload.d.j().c().b(task.i());
                        Logger2.error("Iris.ListenerBunch",
                                logPrefix + "verify MD5 failed: deleted cache file:" + file.toString() + "and remove breakPointinfo");
                    } else {
                        Logger2.error("Iris.ListenerBunch", logPrefix + "verify MD5 failed: deleted cache file:" + file.toString());
                    }
                }

            } catch (Throwable e) {
                Logger2.error("Iris.ListenerBunch", "occur error1:" + NullPointerCrashHandler.getMessage(e));
            }
            realCause = new IrisMd5MismatchException("verify MD5 failed.");
            md5Failed = false;
        }

        // One builder carries the task-wide fields. buildDownloadResult writes each listener's own
        // fields onto it before each build call.
        DownloadResponse.Builder rawResponseBuilder = createRawResponse(task, status, realCause);
        List<IrisDownloadListener> needRemoveList = new ArrayList<>();
        // Counts listeners whose copy into their record directory worked. When it equals the
        // listener count, the shared source file can be deleted.
        int alreadySuccessListenerCount = 0;
        for (int i = 0; i < NullPointerCrashHandler.size(listeners); i++) {

            IrisDownloadListener listener = NullPointerCrashHandler.get
                    (listeners, i);
            if (listener == null) {
                d_2.c("Iris.ListenerBunch", "listener is null, continue.");
                continue;
            }
            // Called for every non-null listener, including ones whose hasListener is false.
            IrisListenerCleaner.clean(listener.getIrisId());
            if (listener.hasListener()) {
                File file = task.s();
                // Default path, used unless the status-8 branch below replaces it: the download
                // directory plus the record's cache file name.
                String listenerPath = IrisUtils.getDownloadDir() + File.separator + listener.getTaskRecord().getCacheFileName();

                // Status 8 is what resolveTaskStatus gives when the MD5 check passes. When the
                // record's save directory differs from the directory of the downloaded file, the
                // file is copied into the record's directory.
                if (status == 8 && file != null) {
                    IrisTaskRecord taskRecord = listener.getTaskRecord();
                    String pathIn = file.getParentFile().getAbsolutePath();
                    //recordPath与listenerPath不一致
                    if (!TextUtils.equals(taskRecord.getSaveDir(), pathIn)) {
                        //recordPath没有自定义文件名
                        if (TextUtils.isEmpty(taskRecord.getFileName())) {
                            //如果获取到了文件名，直接设置，否则采用文件名
                            String responseName = baseName(fileName);
                            // An empty record file name is filled from the response name, or from
                            // the downloaded file's own name when baseName gives null.
                            if (!TextUtils.isEmpty(responseName)) {
                                taskRecord.setFileName(responseName);
                            } else {
                                taskRecord.setFileName(file.getName());
                            }

                        }
                        listenerPath = file.getAbsolutePath();
                        String recordPath = taskRecord.getSaveDir() + File.separator + taskRecord.getFileName();

                        // The copy is checked against the record's MD5. If it fails, the error is
                        // reported with tags and listenerPath stays on the downloaded file. If it
                        // works, the count goes up, the task record is removed unless keepRecord
                        // is set, and the listener is given the copied path.
                        Pair<Boolean, String> copyResult = IrisUtils.copyFile(task.e(),
                                listenerPath, recordPath, taskRecord.getMd5());
                        if (!NullUnboxGuard.booleanValue(copyResult.first)) {
                            HashMap<String, String> map = new HashMap<>();
                            NullPointerCrashHandler.put(map, "iris_id", listener.getIrisId());
                            NullPointerCrashHandler.put(map, "url", task.o());
                            NullPointerCrashHandler.put(map, "business", String.valueOf(task.e()));
                            NullPointerCrashHandler.put(map, "old_path", listenerPath);
                            NullPointerCrashHandler.put(map, "new_path", recordPath);
                            CmtReporter2.reportErrorWithTags(9, copyResult.second, map);

                        } else {
                            alreadySuccessListenerCount++;
                            if (!taskRecord.isKeepRecord()) {
                                IrisTaskManager.getInstance().removeTask(listener.getIrisId(), "IrisDownloadListenerBunch#taskEnd");
                            }
                            listenerPath = recordPath;
                        }

                    } else {
                        // Same directory: no copy is needed, and the record takes the downloaded
                        // file's path and name.
                        listenerPath = file.getAbsolutePath();
                        taskRecord.setFileName(file.getName());
                    }
                }

                d_2.c("Iris.ListenerBunch", "task[" + listener.getIrisId() + "] end innerId: "
                        + innerId + " irisPriority:" + task.d() + " priority:" + task.H()
                        + " Status:" + status + " realCause:" + (realCause != null ?
                        NullPointerCrashHandler.getMessage(realCause) : "null"));

                if (listener.getTaskRecord().isNeedBroadcast()) {
                    sendBroadcast(listener.getTaskRecord());
                }

                boolean needRemoveCallback = false;
                String irisId = listener.getIrisId();

                // Listener ids with the opt2Logic prefix are also removed when the status is 4.
                // Other listeners with status 4 stay registered.
                if (!TextUtils.isEmpty(irisId) && irisId.startsWith("opt2Logic") && status ==
                        4) {
                    needRemoveCallback = true;
                    Logger2.info("Iris.ListenerBunch", "needRemoveCallback irisId:" + irisId);
                }
                // The result is delivered before the removal decision, so listeners that are kept
                // still get this run's outcome.
                listener.onResult(buildDownloadResult(rawResponseBuilder, listener, listenerPath));
                // Only statuses 8 and 16, or the opt2Logic case, remove the listener. Any other
                // status leaves it registered for later callbacks.
                if (status == 8 ||
                        status == 16 ||
                        needRemoveCallback) {
                    needRemoveList.add(listener);
                }
            }
        }

        // -1 表示已安排重试，保留监听
        if (status == -1) {
            return;
        }
        // The cache file is also kept when a retry was scheduled. The non-zero check stops an
        // empty listener list (0 equals 0) from deleting the file. Example: with two listeners,
        // two successful copies give 2 == 2, so the source is cleaned up; one failed copy keeps
        // it.
        if (active || (alreadySuccessListenerCount != 0 && alreadySuccessListenerCount ==
                NullPointerCrashHandler.size(listeners))) {
            cleanSourceFile(logPrefix, task);
        }

        // Removal happens after the loop, so the loop's indexes are not shifted while results are
        // being delivered.
        listeners.removeAll(needRemoveList);
    }

    /**
     * Returns only the last path part. For example, "dir/sub/report.pdf" gives report.pdf. Null,
     * an empty string, "." and ".." give null, so the caller falls back to the downloaded file's
     * name.
     */
    private static String baseName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String base = new File(name).getName();
        if (TextUtils.isEmpty(base) || ".".equals(base) || "..".equals(base)) {
            return null;
        }
        return base;
    }

    /**
     * The reference check counts task records whose cache_filename equals task.j() as text. After
     * a successful delete, task.i() is passed on as well. Otherwise, with the opt logic enabled, a
     * file that is already gone triggers the same call; without it, only an error is logged.
     */
    private static void cleanSourceFile(String logPrefix, am_okdownload.c task) {

        // 没有其它任务引用该缓存文件时才清理
        if (IrisTaskManager.getInstance().count("cache_filename", (Object) ("" + task.j())) == 0) {
            File file = task.s();
            if (file != null && NullPointerCrashHandler.exists(file) && SensitiveApiGuard.deleteFile
                    (file)) {
                am_okdownload.d.j().c().b(task.i());
                d_2.c("Iris.ListenerBunch", logPrefix + "cleanSourceFile1 suc deleted cache file:" +
                        file.toString() + " and remove breakPointinfo");
            } else {

                if (IrisOptHelper.isOptLogicEnabled()) {
                    if (file != null && !NullPointerCrashHandler.exists(file)) {
                        am_okdownload.d.j().c().b(task.i());
                        d_2.c("Iris.ListenerBunch", logPrefix + "cleanSourceFile2 not find cache file:" +
                                file.toString() + " and remove breakPointinfo");
                    }
                } else {
                    Logger2.error("Iris.ListenerBunch", logPrefix + "failed delete cached file");
                }
            }
        }

    }

    /**
     * Sends the status to every non-null listener. Unlike progress, this does not check
     * hasListener.
     */
    private void dispatchStatus(int status) {
        for (IrisDownloadListener listener : listeners) {
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
    }

    /**
     * Fills the per-listener fields and then derives durations from uptime timestamps, treating 0
     * as "not set". Each duration is set only when its timestamps are in order. Example: created
     * 1000, post 1200, start 1500 and now 4000 give total 3000, post 200, download 2500 and queue
     * 300.
     */
    public DownloadResponse buildDownloadResult(DownloadResponse.Builder builder, IrisDownloadListener listener, String listenerPath) {
        IrisTaskRecord taskRecord = listener.getTaskRecord();
        builder.setId(taskRecord.getId())
                .setFileSavePath(listenerPath)
                .setFileName(taskRecord.getFileName() + "")
                .setAppData(taskRecord.getAppData())
                .setTotalSize(taskRecord.getTotalSize())
                .setCurrentSize(taskRecord.getCurrentSize())
                .setLastModification(taskRecord.getLastModification());

        long enqueuePost = SystemClock.uptimeMillis();
        long createdTime = listener.createdTime;
        long postTime = listener.postTime;
        long startTime = listener.startTime;

        if (enqueuePost > createdTime) {
            builder.setTotalCost(enqueuePost - createdTime);
        }

        if (postTime > 0 && postTime > createdTime) {
            builder.setPostCost(postTime - createdTime);
        }

        if (startTime > 0 && enqueuePost > startTime) {
            builder.setDownloadCost(enqueuePost - startTime);
        }

        if (postTime > 0 && startTime > 0 && startTime > postTime) {
            builder.setQueueCost(startTime - postTime);
        }


        return builder.build();
    }

    /**
     * Starts from the task's current status. The cause's ordinal is then mapped to a type, and
     * only types 1 to 5 replace the result; any other type returns the task status unchanged.
     */
    private int resolveTaskStatus(final am_okdownload.c task, am_okdownload.core.b.a_2 cause,
                                  Exception realCause) {
        int result = IrisUtils.getTaskStatus(task);

        int type = NullPointerCrashHandler.get(ErrorTypeSwitchMap.errorTypeMap,
                cause.ordinal());
        switch (type) {
            case 1:
                // Type 1 gives 4 only when task.c() is 1, and 16 otherwise.
                if (task.c() == 1) {
                    result = 4;
                } else {
                    result = 16;
                }
                break;

            // Type 2 gives 8 when the MD5 matches or no MD5 is expected. A mismatch gives 16 and
            // sets md5Failed for the caller.
            case 2:
                if (!isMd5Mismatch(task.s())) {
                    result = 8;
                } else {
                    md5Failed = true;
                    result = 16;
                }
                break;
            case 3:
            case 4:
            case 5:
                // Types 3 to 5 are retried only when the retry count is below the configured
                // maximum and the message looks like a network error; everything else ends as 16.
                // The delay is the factor times 1000 ms times the retry count. Example: the first
                // retry waits 0 ms. The second waits 1000 ms with network available and 5000 ms
                // without.
                if (retryCount < IrisConfigManager.getMaxRetryCount() && isNetworkError(realCause)) {
                    try {
                        // 无网络时等待更久再重试
                        int delayFactor = 5;
                        if (!ConfigSwitch.isNetworkAvailable()) {
                            d_2.c("Iris.ListenerBunch", "NonNetwork wait longer time.");
                        } else {
                            delayFactor = 1;
                        }
                        long delayTime = delayFactor * 1000L * retryCount;
                        result = -1;
                        // retryCount only goes up once the post is accepted. A rejected post or an
                        // exception turns the result back into 16, which ends the task normally.
                        if (SharedHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs later on the shared handler with the same task object that
                                // just ended.
                                am_okdownload.d.j().a().a(task);
                            }
                        }, delayTime)) {
                            retryCount++;
                            d_2.c("Iris.ListenerBunch", logPrefix + " retry:" + retryCount + " e:" + realCause.getMessage());
                        } else {
                            result = 16;
                        }
                    } catch (Exception e) {
                        result = 16;
                        d_2.c("Iris.ListenerBunch", logPrefix + "retry failed. e:" + NullPointerCrashHandler.getMessage(e));
                    }
                } else {
                    result = 16;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Plain substring match on the exception message. A null exception or an empty message returns
     * false, so those failures are never retried.
     */
    private boolean isNetworkError(Exception e) {
        if (e == null) {
            return false;
        }
        String message = NullPointerCrashHandler.getMessage(e);
        if (TextUtils.isEmpty(message)) {
            return false;
        }

        return message.contains("network is not available!") || message.contains("No address associated with hostname")
                || message.contains("failed to connect to") || message.contains("Software caused connection abort");
    }

    /**
     * An empty expected MD5 skips the check and counts as a match. Otherwise the expected value is
     * lowercased with the default locale and compared exactly with the file's MD5 as
     * IrisUtils.getFileMd5 returns it.
     */
    private boolean isMd5Mismatch(File file) {
        if (verifyMd5 == null || verifyMd5.isEmpty()) {
            d_2.c("Iris.ListenerBunch", logPrefix + "verifyMd5 is null or empty.");
            return false;
        }
        String md5 = IrisUtils.getFileMd5(file);
        boolean mismatch = !NullPointerCrashHandler.equals(verifyMd5.toLowerCase(Locale.getDefault()), (Object) md5);
        if (mismatch) {
            d_2.c("Iris.ListenerBunch", logPrefix + "verify MD5 Failed. set Md5:" + verifyMd5 + ", file Md5:" + md5);
        } else {
            d_2.c("Iris.ListenerBunch", logPrefix + "verify MD5 Success. set Md5:" + verifyMd5);
        }
        return mismatch;
    }


    /**
     * Only IrisDownloadListener instances whose hasListener is true are added. Each accepted add
     * overwrites verifyKey and verifyMd5, so the most recently added listener's record decides the
     * MD5 check for the whole task.
     */
    @Override
    public synchronized void addListener(DownloadListener2 listener) {
        if (listener instanceof IrisDownloadListener) {
            IrisDownloadListener irisListener = (IrisDownloadListener) listener;
            if (!irisListener.hasListener()) {
                d_2.c("Iris.ListenerBunch", "register Listener is null, return.");
                return;
            }
            verifyKey = irisListener.getTaskRecord().getVerifyKey();
            verifyMd5 = irisListener.getTaskRecord().getMd5();
            listeners.add(irisListener);
            d_2.c("Iris.ListenerBunch", "innerId:" + innerId + " add a new listener, total size:" + NullPointerCrashHandler.size(listeners));
        }
    }

    /**
     * Logs the new size even when the argument is not an IrisDownloadListener and nothing was
     * removed.
     */
    @Override
    public synchronized void removeListener(DownloadListener2 listener) {
        if (listener instanceof IrisDownloadListener) {
            IrisDownloadListener irisListener = (IrisDownloadListener) listener;
            listeners.remove(irisListener);
        }
        d_2.c("Iris.ListenerBunch", "innerId:" + innerId + " remove a listener, total size:" + NullPointerCrashHandler.size(listeners));
    }


    /**
     * Holds the task-wide fields shared by every listener's response. The error code comes from
     * realCause through ErrorCodeMapper, and an error message is added only when realCause is
     * non-null.
     */
    public DownloadResponse.Builder createRawResponse(am_okdownload.c task, int status, Exception realCause) {
        DownloadResponse.Builder builder = new DownloadResponse.Builder();
        builder.setFromBreakpoint(fromBreakpoint)
               .setUrl(task.o())
               .setStatus(status)
               .setErrorCode(ErrorCodeMapper.toErrorCode(realCause))
               .setRetryCount(retryCount)
               .setResponseCode(responseCode)
               .setHeaders(responseHeaders);
        try {
            // The inner real URL is the last element of task.b().b, or an empty string when that
            // list is null or empty. If reading it throws, the field is left unset and only an
            // error is logged.
            List<String> list = task.b().b;
            String result = "";
            if (list != null) {
                int size = list.size();
                if (size > 0) {
                    result = list.get(size - 1);
                }
            }
            builder.setInnerRealUseUrl(result);
        } catch(Throwable e) {
            Logger2.error("Iris.ListenerBunch", "createRawResponse occur error:" + NullPointerCrashHandler.getMessage(e) );
        }


        if (realCause != null) {
            builder.setErrorMsg(NullPointerCrashHandler.getMessage(realCause));
        }

        return builder;
    }


    /**
     * Sends an iris_download intent with the record's id, status and full save path. It needs the
     * context from ConfigSwitch: a null context only logs, and an exception is reported with code
     * 8 and logged, so a broadcast problem never interrupts the task-end loop.
     */
    private void sendBroadcast(IrisTaskRecord taskRecord) {

        try {
            Intent intent = new Intent();
            intent.setAction("iris_download");
            intent.putExtra("task_id", taskRecord.getId());
            intent.putExtra("status", taskRecord.getStatus());
            intent.putExtra("save_path", taskRecord.getSaveDir() + File.separator + taskRecord.getFileName());
            Context context = ConfigSwitch.getContext();
            if (context != null) {
                context.sendBroadcast(intent);
                d_2.c("Iris.ListenerBunch", "task[" + taskRecord.getId() + "] SendBroadcast success.");
            } else {
                d_2.c("Iris.ListenerBunch", "task[" + taskRecord.getId() +
                        "] SendBroadcast failed. Please make sure the \"IrisDownloadService\" " +
                        "has been initialed.");
            }
        } catch (Exception e) {
            CmtReporter2.reportError(8, " SendBroadcast failed. e:" + NullPointerCrashHandler.getMessage(e));
            d_2.c("Iris.ListenerBunch", "task[" + taskRecord.getId() + "] SendBroadcast failed. e:" + NullPointerCrashHandler.getMessage(e));
        }

    }
}
