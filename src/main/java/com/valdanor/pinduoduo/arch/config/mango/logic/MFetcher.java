/*
 * Fetches a newer remote configuration in the background and installs it locally. enqueue filters
 * incoming (cv, extra) pairs and keeps at most one waiting in a single-slot queue. A worker thread
 * started by the constructor takes that pair, marks it as running and calls doExecute, which
 * chooses a diff or full download, builds the URL and runs download, decrypt and decompress;
 * decompress either patches the local data or saves directly, and saveNewConfig checks the md5
 * before replacing memory and disk. A failed diff attempt is retried once as a full one, and
 * FrozenUpgradeException failures reach the loop, which hands them to the frozen list.
 */
package com.valdanor.pinduoduo.arch.config.mango.logic;

import android.os.SystemClock;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.CdnTransportClient;
import com.valdanor.core.log.Logger;
import com.valdanor.diff.patch.DiffPatcher;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.DataOperationReporter;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.report.ConfigReportUpdate;
import com.valdanor.pinduoduo.arch.config.internal.trigger.AppStatusHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessLockInfoUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDateManager;
import com.valdanor.pinduoduo.arch.config.mango.MReporter;
import com.valdanor.pinduoduo.arch.config.mango.MangoManager;
import com.valdanor.pinduoduo.arch.config.mango.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.mango.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.mango.exception.RetryStrategy;
import com.valdanor.pinduoduo.arch.config.mango.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.mango.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.util.CvParser;
import com.valdanor.pinduoduo.arch.config.mango.util.DecryptInterceptor;
import com.valdanor.pinduoduo.arch.config.mango.util.GrayUtils;
import com.valdanor.pinduoduo.arch.config.mango.util.MLog;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.config.mango.util.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.config.mango.util.UngzipInterceptor;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.fetch.error.FetchException;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadName;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide singleton; the first call to get() builds it, and that also starts the worker
 * thread that drains readyCvQueue.
 */
class MFetcher {

    private static final String TAG = "Mango.MFetcher";

    /**
     * Path-style diff template filled with local cv, new cv and a trailing value that every caller
     * in this class passes as "1".
     */
    private static final String DIFF_URL_TEMPLATE = "app_config/%s/%s/%s";
    /**
     * Query-style diff template used only with the backup host, filled with the same three values
     * as the path-style one.
     */
    private static final String DIFF_URL_BACKUP_TEMPLATE = "api/one/mobile_config/diff?old_cv=%s&new_cv=%s&sec_version=%s";

    /**
     * Path-style full template filled with the new cv and "1"; the local cv plays no part in a
     * full download.
     */
    private static final String FULL_URL_TEMPLATE = "app_config/%s/%s";
    private static final String FULL_URL_BACKUP_TEMPLATE = "api/one/mobile_config/fulldose?cv=%s&sec_version=%s";

    /**
     * Default host, used with the path-style templates unless the flow-control switch selects the
     * backup host.
     */
    private static final String LIVE_CDN_HOST = "https://cdn.config.example/mobile-config-api/";
    /**
     * Backup host, used with the query-style templates when the AB_LIVE_CDN_SWITCH_TO_BACKUP flow
     * control is on.
     */
    private static final String LIVE_CDN_HOST_BACKUP = "https://cfg-backup.config.example/";
    /**
     * Host used, always with path-style templates, when RemoteConfig reports isHtjDevEnv.
     */
    private static final String HTJ_CDN_HOST = "https://dl-test.config.example/mobile-config-api/";

    /**
     * Flow-control key read by buildUrl with a default of false, so the backup host is used only
     * when this key is explicitly on.
     */
    private static final String AB_LIVE_CDN_SWITCH_TO_BACKUP = "ab_switch_config_cdn_host_0520";

    /**
     * Volatile so the double-checked locking in get() publishes a fully built instance to other
     * threads.
     */
    private static volatile MFetcher INSTANCE = null;

    /**
     * Current RunningTask, Guarantee only executing 一个FetcherTask at the same time
     */
    private final AtomicReference<String> runningCv = new AtomicReference<>();
    /**
     * Ready queue
     */
    private final BlockingQueue<Pair<String, String>> readyCvQueue = new ArrayBlockingQueue<>(1);

    /**
     * Black/grey list
     */
    private UpgradeFrozen frozen = new UpgradeFrozen();

    /**
     * Taken from Initializer once, in the constructor, and used by every stage to report progress
     * events.
     */
    private final DataOperationReporter reporter;

    /**
     * Used for the download only when the control center's useCndComp returns true; otherwise a
     * QuickCall request is made.
     */
    private CdnTransportClient cdnTransportClient;

    /**
     * Double-checked locking: the unlocked read keeps later calls cheap, and the locked re-check
     * stops two threads that both saw null from creating two instances and two worker threads.
     */
    public static MFetcher get() {
        if (INSTANCE == null) {
            synchronized (MFetcher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MFetcher();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The worker is submitted before reporter and cdnTransportClient are assigned; loop does no
     * work until a pair is put into readyCvQueue by enqueue.
     */
    private MFetcher() {
        ThreadPool.instance().singleThread(ThreadName.MangoFetcher).execute(ThreadBiz.BS, "MangoFetcher", new Runnable() {
            @Override
            public void run() {
                try {
                    loop();
                } catch (Throwable re) {
                    // Reaching this means loop has exited, and after that nothing takes from
                    // readyCvQueue for this instance.
                    MLog.e("MFetcher#Loop fails. " + re.getMessage());
                }
            }
        });
        reporter = Initializer.getReporter();

        cdnTransportClient = new CdnTransportClient.Builder()
                .fetcherFactory(new ConfigDataFetcherFactory())
                .biz("config")
                .context(Foundation.instance().app())
                .build();
    }

    /**
     * Runs forever on the worker thread, handling one pair at a time: wait for a ready pair, claim
     * runningCv, execute, then release runningCv in finally so the next iteration can claim it.
     */
    private void loop() {
        Logger.info(TAG, "Inner Executor starts to work");
        while (true) {
            Logger.info(TAG, "Inner Executor is looping");
            String newCv = null;
            try {
                // Blocks until enqueue puts a pair; because the queue holds at most one, this
                // always gets the newest pair that was accepted.
                Pair<String, String> readyPair = readyCvQueue.take();
                newCv = readyPair.first;
                Logger.info(TAG, "[MFetcher Executor] Retrieve a newCv." + newCv);
                // While runningCv holds this cv, enqueue compares incoming cvs against it and
                // refuses those that do not pass the comparison.
                if (runningCv.compareAndSet(null, newCv)) {
                    frozen.frozenIfNeed(newCv);
                    long updateBeginTime = SystemClock.elapsedRealtime();
                    // The start stamp uses elapsedRealtime, the same monotonic clock the later
                    // stage durations are measured with.
                    UpgradeEntity entity = new UpgradeEntity(newCv, readyPair.second, updateBeginTime);
                    try {
                        // The first attempt is never forced to full; the wall-clock millisecond
                        // string serves as the update id and is passed unchanged into the
                        // full-upgrade fallback.
                        doExecute(entity, false, String.valueOf(System.currentTimeMillis()));
                    } catch (Throwable re) {
                        // Only FrozenUpgradeException carries an error code and retry strategy, so
                        // only those failures are handed to the frozen list; every failure still
                        // emits the update_failure event.
                        if (re instanceof FrozenUpgradeException) {
                            frozen.handleFailureCv(newCv, (FrozenUpgradeException) re);
                        }
                        Dispatcher.get().onConfigUpdateStatEvent("require_update", "update_failure");
                    }
                } else {
                    Logger.info(TAG, "[MFetcher Executor] Filter FetcherTask." + newCv);
                }
            } catch (Exception e) {
                // Reached for failures outside doExecute, such as an interrupted take or an
                // exception from the frozen check.
                Logger.error(TAG, "Process FetcherTask fails. " + e.getMessage());
                Map<String, String> one = new HashMap<>();
                one.put("is_mutil_process_update_support", "true");
                MReporter.report(ErrorCode.ProcessFetcherTaskException.code, "Process FetcherTask fails. " + e.getMessage(), one);
            } finally {
                Logger.error(TAG, "[MFetcher Executor] FetcherTask is finished");
                // Releases runningCv only if it still holds this cv; when take failed newCv is
                // null and the call changes nothing.
                runningCv.compareAndSet(newCv, null);
            }
        }
    }

    /**
     * Rejects a null, invalid or blacklisted cv, or one equal to the local cv; if the local cv is
     * not valid any valid new cv counts as an upgrade, otherwise CvParser.compare decides.
     * Example: local cv equal to newCv returns false before any parsing.
     */
    private boolean isNewCvUpgradable(String newCv) {
        if (newCv == null) {
            return false;
        }
        if (!CvParser.isValidCv(newCv)) {
            return false;
        }

        // Return false if the newCv is in blacklist.
        if (frozen.inBlacklist(newCv)) {
            Logger.info(TAG, "newCv is in blacklist");
            return false;
        }

        // Read from LocalConfigFile on each call, so a result computed at enqueue time can differ
        // from one computed later in doExecute after another update was saved.
        String localCv = LocalConfigFile.get().getLocalVersion().cv;

        if (Objects.equals(localCv, newCv)) {
            Logger.debug(TAG, "newCv %s equals to localCv %s, won't update", newCv, localCv);
            return false;
        }
        if (!CvParser.isValidCv(localCv, true)) {
            // Without a valid local cv any valid new cv is an upgrade
            return true;
        }

        CvParser localCvParser = new CvParser(localCv);
        CvParser newCvParser = new CvParser(newCv);
        return newCvParser.compare(localCvParser);
    }

    /**
     * Proceeds in the main process, or in the long-link process when the stored
     * has_open_titan_update_config flag (or the control center default) is true; any other process
     * returns at once. Synchronized so concurrent callers cannot interleave the peek, clear and
     * put below.
     */
    synchronized void enqueue(Pair<String, String> newCv, boolean fromSuperProperties) {
        boolean hasOpenTitan = Initializer.getMangoKv().getBoolean("has_open_titan_update_config", ControlCenterHelper.getControlCenter().getDefaultTitanUpdateConfig());
        if (!MUtils.isMainProcess() && (!hasOpenTitan || !MUtils.isLongLinkProcess())) {
            MLog.e("not support to enqueue in non-Main process or non-longLink process");
            return;
        }
        String incomingCv = newCv.first;
        MLog.d("[MFetcher] Try to enqueue IncomingCv: " + incomingCv);
        String localCv = LocalConfigFile.get().getLocalVersion().cv;

        // A cv that will not be fetched marks the config as up to date for all processes and for
        // this one; the not_update stat event is sent only for calls from super properties.
        if (!isNewCvUpgradable(incomingCv)) {
            MLog.d("IncomingCv isn't upgradeable. newCv %s, localCv: %s", incomingCv, localCv);
            UpdateToDateManager.get().updateConfigStatus(true);
            UpdateToDateManager.get().updateConfigStatusCurrentProcess(true);
            if (fromSuperProperties) {
                Dispatcher.get().onConfigUpdateStatEvent("not_update", null);
            }
            return;
        }

        // The cv change event fires for every upgradable cv, including ones later rejected because
        // a ready or running cv wins the comparison.
        Dispatcher.get().onCvvChangeEvent(new CvParser(incomingCv), new CvParser(localCv));

        // Marked as not up to date before the queue decision, and set back to true only by a
        // successful saveNewConfig.
        UpdateToDateManager.get().updateConfigStatus(false);
        UpdateToDateManager.get().updateConfigStatusCurrentProcess(false);

        // A snapshot only: the worker may take this pair right after the peek, so readyCv can
        // already be stale when compared.
        Pair<String, String> readyPair = readyCvQueue.peek();
        String readyCv = null;
        if (readyPair != null) {
            readyCv = readyPair.first;
        }
        String runningTaskCv = runningCv.get();

        // The incoming cv must win against both the waiting cv and the running cv; either may be
        // null when nothing is queued or running, and CvParser.compare receives that null as is.
        boolean pass2Ready = CvParser.compare(incomingCv, readyCv);
        boolean pass2Running = CvParser.compare(incomingCv, runningTaskCv);
        if (pass2Ready && pass2Running) {
            Logger.info(TAG, "[MFetcher enqueue] put a new FetcherTask into ReadyTaskQueue. localCv: %s, newCv: %s", localCv, incomingCv);
            // Only the worker removes from the queue and enqueue is synchronized, so after clear
            // the single slot is free and put does not wait; a newer cv therefore replaces a
            // waiting older one.
            readyCvQueue.clear();
            try {
                readyCvQueue.put(newCv);
            } catch (InterruptedException interruptedException) {
                Logger.error(TAG, "[MFetcher enqueue] put newCv to queue fails. " + interruptedException.getMessage());
            }
        } else {
            // When both checks fail the message names only the ready cv, because the ready check
            // is tested first.
            String message = "[MFetcher enqueue] Won't enqueue newCv %s. due to Cv ";
            if (!pass2Ready) {
                message += (readyCv + " in ReadyQueue");
            } else {
                message += (runningTaskCv + " Updating");
            }
            Logger.debug(TAG, message, incomingCv);
        }
    }

    /**
     * Entry point of fetch process
     *
     * @param downgradeToFull force a full upgrade instead of a diff upgrade
     */
    private void doExecute(UpgradeEntity upgradeEntity, boolean downgradeToFull, String updateId) throws FrozenUpgradeException {
        // When the stored flag is on, a cross-process file lock is taken; every exit path (the
        // early return, each rethrow and the normal end) calls releaseLock with the same flag and
        // lock info.
        boolean hasOpenTitan = Initializer.getMangoKv().getBoolean("has_open_titan_update_config", ControlCenterHelper.getControlCenter().getDefaultTitanUpdateConfig());
        Pair pidInfo = hasOpenTitan ? ProcessLockInfoUtil.createProcessLock("config_update_lock_file") : null;
        String localCv = LocalConfigFile.get().getLocalVersion().cv;
        // use diff upgrade only when local version is valid and not need downgrade to full
        boolean usingDiff = !downgradeToFull && CvParser.isValidCv(localCv, true);
        // Outside the HTJ env and with the gray full-update trigger on, diff is kept only when the
        // local data bottom file exists.
        if (!RemoteConfig.instance().isHtjDevEnv() && GrayUtils.openTriggerFullUpdate() && usingDiff) {
            usingDiff = LocalConfigFile.get().hasDataBottomFile();
        }

        String newCv = upgradeEntity.newCv;
        // Checked again at execution time, because the local cv may already match or pass newCv
        // after an earlier update finished.
        if (!isNewCvUpgradable(newCv)) {
            ProcessLockInfoUtil.releaseLock(hasOpenTitan, pidInfo);
            Logger.info(TAG, "[MFetcher Executor] doExecute won't upgrade due to newCv %s isn't upgradeable.", newCv);
            Map<String, String> one = new HashMap<>();
            one.put("remoteCV", newCv);
            one.put("localCV", localCv);
            MReporter.report(ErrorCode.UpdateExceptionError.code, "doExecute local is new cv", one);
            return;
        }

        ConfigReportUpdate.reportPerceive(upgradeEntity.perceiveType);
        Logger.info(TAG, "[MFetcher Executor] doExecute. localCv: %s, newCv: %s, downgradeToFull: %s, useDiff: %s",
                localCv, newCv, downgradeToFull, usingDiff);

        // buildUrl repeats the bottom-file check on its own copy of the flag; the entity records
        // the usingDiff value decided here.
        String fetchUrl = buildUrl(localCv, newCv, usingDiff);
        upgradeEntity.set(localCv, newCv, usingDiff, updateId, downgradeToFull, fetchUrl);
        Logger.info(TAG, "[MFetcher] doExecute fetch from url: %s", fetchUrl);

        // The perceive event is reported only on the first attempt, so a full-upgrade fallback is
        // not counted twice.
        if (!downgradeToFull) {
            reporter.reportMango(upgradeEntity, DataOperationReporter.Event.PERCEIVE_VERSION);
        }

        try {
            // The stages run in a fixed order: download records the response headers on the
            // entity, decrypt turns the body into plain bytes, and decompress ungzips and then
            // patches or saves.
            Pair<okhttp3.Response, byte[]> data = download(upgradeEntity);
            byte[] unEncryptedData = decrypt(data, upgradeEntity);
            decompress(unEncryptedData, upgradeEntity);
            // Preset initialisation is finished here only after a full successful pass through the
            // pipeline.
            if (!MangoManager.get().hasInitPreset()) {
                Logger.info(TAG, "doExecute complete init preset");
                MangoManager.get().finishInitPreset();
            }
            ReportUtils.reportTitanConfigUpdate(localCv, newCv);
        } catch (Exception e) {
            // Only FrozenUpgradeException failures are reported as upgrade failures; other
            // exceptions skip this report.
            boolean isSeriousError = e instanceof FrozenUpgradeException;
            if (isSeriousError) {
                upgradeEntity.isMutilProcessSupport = true;
                MReporter.reportUpgradeFail((FrozenUpgradeException) e, upgradeEntity);
            }
            // Any failure on a diff attempt retries once as a full download with the same update
            // id; that recursive call has usingDiff false, so it cannot recurse again.
            if (usingDiff) {
                Logger.error(TAG, "doExecute Diff-Upgrade fails, downgrade to Full-Upgrade." + e.getMessage());
                try {
                    doExecute(upgradeEntity, true, updateId);
                } catch (FrozenUpgradeException fe) {
                    // A frozen failure from the full fallback releases this call's lock and
                    // reaches the loop; non-frozen fallback failures are swallowed inside the
                    // recursive call.
                    ProcessLockInfoUtil.releaseLock(hasOpenTitan, pidInfo);
                    throw fe;
                }
            } else {
                // On a full attempt only a FrozenUpgradeException is rethrown; any other exception
                // is logged and the method goes on to release the lock and return normally.
                Logger.error(TAG, "doExecute Full-Upgrade fails." + e.getMessage());
                if (isSeriousError) {
                    ProcessLockInfoUtil.releaseLock(hasOpenTitan, pidInfo);
                    throw (FrozenUpgradeException) e;
                }

            }
        }
        // Normal-path release; the returned flag is only logged.
        boolean flag = ProcessLockInfoUtil.releaseLock(hasOpenTitan, pidInfo);
        Logger.info(TAG, "doExecuteNew isSuccess: " + flag);
    }

    /**
     * Download new config
     */
    private Pair<okhttp3.Response, byte[]> download(UpgradeEntity entity) throws FrozenUpgradeException {
        // Both transports follow the same steps: execute, read the whole body, reject an empty
        // body, time the download, verify the signature, then read the key and checksum headers.
        // Every failure leaves as a FrozenUpgradeException.
        try {
            reporter.reportMango(entity, DataOperationReporter.Event.START_DOWNLOAD);

            long downloadBeginTime = SystemClock.elapsedRealtime();
            // startTime is the delay from the update start to the download start, both on the
            // elapsedRealtime clock.
            entity.startTime = downloadBeginTime - entity.updateStartTime;
            ConfigReportUpdate.reportDownloadStart(entity.usingDiff, entity.isDegrade, entity.perceiveType, entity.startTime, entity.localCv, entity.newCv, entity.downloadUrl);

            Pair<okhttp3.Response, byte[]> response;
            String encryptKey;
            String sha256;

            if (ControlCenterHelper.getControlCenter().useCndComp()) {
                okhttp3.Response olResponse = cdnTransportClient.newCall(entity.downloadUrl, null).execute();
                // The body is read fully into memory before the empty check, and the pair is built
                // first so it can be handed to signature verification.
                byte[] downloadConfigData = olResponse.body().bytes();

                response = Pair.create(olResponse, downloadConfigData);
                if (downloadConfigData == null || downloadConfigData.length == 0) {
                    throw new IOException("receive empty data");
                }
                entity.downloadTime = SystemClock.elapsedRealtime() - downloadBeginTime;
                ConfigReportUpdate.reportDownloadSucc(entity.usingDiff, entity.isDegrade, entity.downloadTime, entity.localCv, entity.newCv, entity.perceiveType, entity.downloadUrl, downloadConfigData.length);
                long verifyBeginTime = SystemClock.elapsedRealtime();

                ConfigReportUpdate.reportVerifyStart(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, entity.perceiveType);
                // verify signature
                SignVerifyInterceptor.verify(response);
                entity.verifySignTime = SystemClock.elapsedRealtime() - verifyBeginTime;

                ConfigReportUpdate.reportVerifySucc(entity.usingDiff, entity.isDegrade, entity.verifySignTime, entity.localCv, entity.newCv, entity.perceiveType);
                encryptKey = olResponse.header("x-cos-meta-config-m");
                sha256 = olResponse.header("x-cos-meta-config-cvv");
            } else {
                // This request allows two retries; the CDN client path sets no retry count here.
                QuickCall<okhttp3.Response> quickCall = QuickCall
                        .ofSDK(entity.downloadUrl)
                        .retryCnt(2)
                        .build();

                Response<okhttp3.Response> getResponse = quickCall.execute(okhttp3.Response.class);
                // A non-successful HTTP response becomes an IOException carrying the error body,
                // which the IOException catch below turns into DownloadFailure.
                if (!getResponse.isSuccessful()) {
                    throw new IOException(getResponse.errorBody());
                }
                byte[] downloadConfigData = getResponse.rawResponse().body().bytes();

                response = Pair.create(getResponse.rawResponse(), downloadConfigData);
                if (downloadConfigData == null || downloadConfigData.length == 0) {
                    throw new IOException("receive empty data");
                }
                entity.downloadTime = SystemClock.elapsedRealtime() - downloadBeginTime;
                ConfigReportUpdate.reportDownloadSucc(entity.usingDiff, entity.isDegrade, entity.downloadTime, entity.localCv, entity.newCv, entity.perceiveType, entity.downloadUrl, downloadConfigData.length);
                long verifyBeginTime = SystemClock.elapsedRealtime();

                ConfigReportUpdate.reportVerifyStart(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, entity.perceiveType);
                // verify signature
                SignVerifyInterceptor.verify(response);
                entity.verifySignTime = SystemClock.elapsedRealtime() - verifyBeginTime;

                ConfigReportUpdate.reportVerifySucc(entity.usingDiff, entity.isDegrade, entity.verifySignTime, entity.localCv, entity.newCv, entity.perceiveType);
                encryptKey = getResponse.rawResponse().header("x-cos-meta-config-m");
                sha256 = getResponse.rawResponse().header("x-cos-meta-config-cvv");
            }
            // The two header values are stored on the entity for the later stages.
            entity.set(encryptKey, sha256);

            reporter.reportMango(entity, DataOperationReporter.Event.DOWNLOAD_SUCCESS);
            return response;
        } catch (FetchException e) {
            String errorMsg = e.getMessage();
            Logger.error(TAG, "download error: " + errorMsg + " error code: " + e.getErrorCode());
            reporter.reportMango(entity, DataOperationReporter.Event.DOWNLOAD_FAILURE);
            ConfigReportUpdate.reportDownloadFail(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, errorMsg, entity.perceiveType, entity.downloadUrl);
            entity.downgradeType = "downgrade_type_download_fail";
            entity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), errorMsg);
        } catch (FrozenUpgradeException e) {
            String errorMsg = e.getMessage();
            // Only a signature failure gets its verify-fail report and downgrade type; other
            // frozen errors pass through without either.
            if (ErrorCode.SignVerifyFailure.equals(e.errorCode)) {
                ConfigReportUpdate.reportVerifyFail(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, errorMsg, entity.perceiveType);
                entity.downgradeType = "downgrade_type_verify_sign_fail";
                entity.downgradePreTime = SystemClock.elapsedRealtime();
            }
            throw e;
        } catch (IOException e) {
            String errorMsg = e.getMessage();
            ConfigReportUpdate.reportDownloadFail(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, errorMsg, entity.perceiveType, entity.downloadUrl);
            entity.downgradeType = "downgrade_type_download_fail";
            entity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), errorMsg);
        } catch (Throwable throwable) {
            String errorMsg = throwable.getMessage();
            Logger.error(TAG, "download error: " + errorMsg);
            reporter.reportMango(entity, DataOperationReporter.Event.DOWNLOAD_FAILURE);
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), errorMsg);
        }
    }

    /**
     * Data decryption
     */
    private byte[] decrypt(Pair<okhttp3.Response, byte[]> pair, UpgradeEntity entity) throws FrozenUpgradeException {
        // A null result from DecryptInterceptor is the only failure signal; it gives
        // DecryptFailure, created without an explicit retry strategy.
        reporter.reportMango(entity, DataOperationReporter.Event.START_DECRYPT);

        long startDecryptTime = SystemClock.elapsedRealtime();

        ConfigReportUpdate.reportDecryptStart(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, entity.perceiveType);
        // decrypt
        byte[] result = DecryptInterceptor.decrypt(pair.second, entity, pair.first.header("x-cos-meta-config-s"));

        // decryptTime is measured only on success, from just before the start report to here.
        if (result != null) {
            reporter.reportMango(entity, DataOperationReporter.Event.DECRYPT_SUCCESS);
            entity.decryptTime = SystemClock.elapsedRealtime() - startDecryptTime;

            ConfigReportUpdate.reportDecryptSucc(entity.usingDiff, entity.isDegrade, entity.decryptTime, entity.localCv, entity.newCv, entity.perceiveType);
            return result;
        } else {
            Logger.error(TAG, "decrypt error.");
            reporter.reportMango(entity, DataOperationReporter.Event.DECRYPT_FAILURE);
            ConfigReportUpdate.reportDecryptFail(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, "decrypt error: result is null", entity.perceiveType);
            entity.downgradeType = "downgrade_type_decrypt_fail";
            entity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DecryptFailure);
        }
    }

    /**
     * Data deGzip
     */
    private byte[] unGzip(byte[] dataReadyToUnGzip, UpgradeEntity entity) throws FrozenUpgradeException {
        try {
            // Any gunzip exception becomes DeCompressFailure with RetryStrategy.noMore().
            return UngzipInterceptor.unGzip(dataReadyToUnGzip);
        } catch (Exception e) {
            Logger.error(TAG, "unGzip error. " + e.getMessage());
            throw FrozenUpgradeException.create(ErrorCode.DeCompressFailure, RetryStrategy.noMore(), e.getMessage());
        }
    }

    /**
     * Decompress the config package delivered by the server
     */
    private void decompress(byte[] dataReadyToDeCompress, UpgradeEntity entity) throws FrozenUpgradeException {
        // Ungzips, records the decompress time, then patches or saves; on failure it sets the
        // downgrade type for three error codes and always rethrows the original exception.
        reporter.reportMango(entity, DataOperationReporter.Event.START_DECOMPRESS);

        long deCompressStartTime = SystemClock.elapsedRealtime();

        ConfigReportUpdate.reportDecompressStart(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, entity.perceiveType);
        try {
            byte[] newConfigData = unGzip(dataReadyToDeCompress, entity);

            entity.decompressTime = SystemClock.elapsedRealtime() - deCompressStartTime;
            ConfigReportUpdate.reportDecompressSucc(entity.usingDiff, entity.isDegrade, entity.decompressTime, entity.localCv, entity.newCv, entity.perceiveType);
            // Diff data is a patch against the local file; full data already holds the whole
            // config and goes straight to the md5 check and save.
            if (entity.usingDiff) {
                processDiff(newConfigData, entity);
            } else {
                saveNewConfig(newConfigData, entity);
            }

            reporter.reportMango(entity, DataOperationReporter.Event.DECOMPRESS_SUCCESS);
        } catch (Exception e) {
            // Only the decompress, patch and md5 codes are tagged here; a SaveToLocalFailure keeps
            // the downgrade type saveNewConfig already set.
            if (e instanceof FrozenUpgradeException) {
                String errorMsg = e.getMessage();
                if (ErrorCode.DeCompressFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdate.reportDecompressFail(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, errorMsg, entity.perceiveType);
                    entity.downgradeType = "downgrade_type_decompress_fail";
                    entity.downgradePreTime = SystemClock.elapsedRealtime();
                } else if (ErrorCode.PatchFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdate.reportDiffFail(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, errorMsg, entity.perceiveType);
                    entity.downgradeType = "downgrade_type_diff_fail";
                    entity.downgradePreTime = SystemClock.elapsedRealtime();
                } else if (ErrorCode.Md5VerifyFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdate.reportMd5CheckFail(entity.usingDiff, entity.isDegrade, entity.localCv, entity.newCv, errorMsg, entity.perceiveType);
                    entity.downgradeType = "downgrade_type_md5_check_fail";
                    entity.downgradePreTime = SystemClock.elapsedRealtime();
                }
            }
            // The decompress failure event covers errors from every later step too, including
            // patching and saving.
            reporter.reportMango(entity, DataOperationReporter.Event.DECOMPRESS_FAILURE);
            throw e;
        }
    }

    /**
     * Differential upgrade
     */
    private void processDiff(byte[] diff, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {
        // Patches the local data with the diff and saves the result; an empty diff or missing or
        // empty local data fails with PatchFailure. Example: diff of length 0 gives the message
        // "Patch fails.diff is empty", even if local data is also empty.
        long diffStartTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDiffStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);

        byte[] localData = LocalConfigFile.get().loadData(true);
        Logger.info(TAG, "start to process Diff");
        if (diff.length > 0 && localData != null && localData.length > 0) {
            try {
                // Any throwable from patching or saving becomes PatchFailure, including a frozen
                // md5 or save failure thrown by saveNewConfig.
                byte[] newConfigData = DiffPatcher.patch(localData, diff);
                upgradeEntity.diffTime = SystemClock.elapsedRealtime() - diffStartTime;
                ConfigReportUpdate.reportDiffSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.diffTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
                saveNewConfig(newConfigData, upgradeEntity);
                return;
            } catch (Throwable t3) {
                String errMsg = "Patch fails." + t3.getMessage();
                Logger.error(TAG, errMsg);
                throw FrozenUpgradeException.create(ErrorCode.PatchFailure, errMsg);
            }
        }
        String errMsg = "Patch fails.";
        if (diff.length <= 0) {
            errMsg += "diff is empty";
        } else {
            errMsg += "local data is empty";
        }
        Logger.error(TAG, errMsg);
        throw FrozenUpgradeException.create(ErrorCode.PatchFailure, errMsg);
    }

    /**
     * Verify the config data and save to local file
     */
    private void saveNewConfig(byte[] newConfigData, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {
        // The md5 check runs on the final bytes, so a patched diff result must match the same
        // fullMd5 as a full download; a mismatch throws Md5VerifyFailure before memory or disk is
        // touched.
        Logger.info(TAG, "start to save newConfigData to local");
        long beginTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportMd5CheckStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        if (!Util.md5(newConfigData, upgradeEntity.fullMd5)) {
            Logger.error(TAG, "newConfigData md5 verify Fail");
            throw FrozenUpgradeException.create(ErrorCode.Md5VerifyFailure, "newConfigData md5 verify Fail");
        }
        long md5EndTime = SystemClock.elapsedRealtime() - beginTime;

        ConfigReportUpdate.reportMd5CheckSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, md5EndTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        long saveConfigBeginTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportSaveStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        // 1. mem first
        ConfigInMemoryProvider.get().setCacheUpdateStatus(true);
        // changedKeys drives change dispatch below; when replace returns null, no version or key
        // change events are sent.
        Set<String> changedKeys = ConfigInMemoryProvider.get().replace(newConfigData);
        try {
            // 2. disk later
            LocalConfigFile.get().saveData(newConfigData, false, upgradeEntity.newCv, upgradeEntity.newCvv);
            // The first successful full download sets config_has_full_update; diff saves never set
            // it.
            if (!upgradeEntity.usingDiff && !AppStatusHelper.getUpdateInitStatus("config_has_full_update")) {
                AppStatusHelper.updateInitStatus("config_has_full_update", true);
                Logger.info(TAG, "saveNewConfig first full update config");
            }
            long endTime = SystemClock.elapsedRealtime();
            // The total time is measured from the entity's update start to now, so it also covers
            // any failed diff attempt before a fallback.
            ConfigReportUpdate.reportSaveSucc(upgradeEntity.downloadTime, upgradeEntity.verifySignTime, upgradeEntity.decryptTime, upgradeEntity.decompressTime, upgradeEntity.diffTime, md5EndTime, endTime - saveConfigBeginTime, upgradeEntity.usingDiff, upgradeEntity.isDegrade, endTime - upgradeEntity.updateStartTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.downgradeType, upgradeEntity.downgradePreTime, upgradeEntity.perceiveType);
            // Stores the wall-clock time of the last successful save in the stored key-value data.
            Initializer.getMangoKv().put("updateConfigTime", String.valueOf(System.currentTimeMillis()));
            if (changedKeys != null) {
                Dispatcher.get().onConfigVerChange(upgradeEntity.newCv);
                Dispatcher.get().onConfigChange(changedKeys);
            }
            UpdateToDateManager.get().updateConfigStatus(true);
            UpdateToDateManager.get().updateConfigStatusCurrentProcess(true);
            Dispatcher.get().onConfigUpdateStatEvent("require_update", "update_success");
        } catch (Throwable t2) {
            Logger.error(TAG, "Fail to save to localFile." + t2.getMessage());
            ConfigReportUpdate.reportSaveFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, t2.getMessage(), upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
            upgradeEntity.downgradeType = "downgrade_type_save_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.SaveToLocalFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), t2.getMessage());
        }
    }

    /**
     * Use differential upgrade or full upgrade according to the configuration version
     */
    private String buildUrl(String localCv, String newCv, boolean usingDiff) {
        // Chooses host and parameter style: the HTJ env returns early with path style, otherwise
        // the flow-control switch picks the backup host with query style or the live host with
        // path style. Example: diff from a to b on the live host appends app_config/a/b/1.
        String url;
        // The HTJ env skips the bottom-file check below and uses the usingDiff value as given.
        if (RemoteConfig.instance().isHtjDevEnv()) {
            return buildParamsOnPath(HTJ_CDN_HOST, localCv, newCv, usingDiff);
        }

        // Changes only the local copy of the flag, which picks the template; the caller's entity
        // keeps its own value.
        if (GrayUtils.openTriggerFullUpdate() && usingDiff) {
            usingDiff = LocalConfigFile.get().hasDataBottomFile();
        }

        // Remote switch to the backup CDN host, which takes query parameters
        boolean useBackupHost = RemoteConfig.instance().isFlowControl(AB_LIVE_CDN_SWITCH_TO_BACKUP, false);
        String diffBaseUrl = useBackupHost ? LIVE_CDN_HOST_BACKUP : LIVE_CDN_HOST;
        if (useBackupHost) {
            url = buildParamsOnQuery(diffBaseUrl, localCv, newCv, usingDiff);
        } else {
            url = buildParamsOnPath(diffBaseUrl, localCv, newCv, usingDiff);
        }
        return url;
    }

    /**
     * Fills the diff path template with local cv, new cv and "1", or the full template with new cv
     * and "1".
     */
    private String buildParamsOnPath(String baseUrl, String localCv, String newCv, boolean usingDiff) {
        if (usingDiff) {
            return baseUrl + String.format(DIFF_URL_TEMPLATE, localCv, newCv, "1");
        } else {
            return baseUrl + String.format(FULL_URL_TEMPLATE, newCv, "1");
        }
    }

    /**
     * Same values as buildParamsOnPath, placed in query parameters for the backup host.
     */
    private String buildParamsOnQuery(String baseUrl, String localCv, String newCv, boolean usingDiff) {
        if (usingDiff) {
            return baseUrl + String.format(DIFF_URL_BACKUP_TEMPLATE, localCv, newCv, "1");
        } else {
            return baseUrl + String.format(FULL_URL_BACKUP_TEMPLATE, newCv, "1");
        }
    }
}
