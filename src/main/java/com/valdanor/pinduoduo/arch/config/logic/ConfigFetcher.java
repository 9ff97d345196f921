/*
 * Fetches newer remote configuration versions (cv) and applies them, through one fetcher shared by
 * the whole process. enqueueIncomingCv screens an announced cv on the caller's thread and hands it
 * to the executor. processIncomingCv checks it again and builds an UpgradeEntity, which doExecute
 * passes through download, signature check, decryption, gunzip, and then either a diff patch or a
 * direct save. Every stage writes its timings and any downgrade reason onto that shared entity and
 * reports start, success and failure through ConfigReportUpdater. A failed diff attempt is retried
 * once as a full download, and a FrozenUpgradeException from the full path puts the cv into the
 * FrozenCvTracker, after which isUpgradeableCv rejects it.
 */
package com.valdanor.pinduoduo.arch.config.logic;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.CvvManager;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.exception.RetryStrategy;
import com.valdanor.pinduoduo.arch.config.http.ConfigHttpResult;
import com.valdanor.pinduoduo.arch.config.http.ConfigHttpSwitch;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.RemoteConfigUtil;
import com.valdanor.pinduoduo.arch.config.internal.report.ConfigReportUpdater;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.provider.ConfigProvider;
import com.valdanor.pinduoduo.arch.config.storage.LocalConfigStoreImpl;
import com.valdanor.pinduoduo.arch.config.util.CvParser;
import com.valdanor.pinduoduo.arch.config.util.DecryptInterceptor;
import com.valdanor.pinduoduo.arch.config.util.GzipDecompressInterceptor;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.config.util.SafeModeUtil;
import com.valdanor.pinduoduo.arch.config.util.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.http.exception.HttpStatusException;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import xmg.mobilebase.patch.Patch;

/**
 * 负责获取新配置的类
 *
 *  <li>1. 下载增量更变</li>
 *  <li>2. 全量更新</li>
 */
class ConfigFetcher {

    /**
     * 日志TAG
     */
    private static final String TAG = "PinRC.MFetcher";

    /**
     * Holds cvs whose upgrade ended in a FrozenUpgradeException. isUpgradeableCv consults it,
     * processIncomingCv calls handleFrozenCv on it before each attempt and recordFailure after a
     * frozen failure, and downloadConfig reports its current frozen time.
     */
    private FrozenCvTracker cvBlacklist = new FrozenCvTracker();

    /**
     * Runs the fetch tasks. enqueueIncomingCv calls cancelWaitingTasks on it before every submit,
     * so work is queued only here and never runs on the caller's thread.
     */
    private SmartExecutor executor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.MangoFetcher);

    /**
     * Prepended to the value from configCdnHost(), which buildDownloadUrl treats as a bare host
     * without a scheme.
     */
    private static final String HTTPS_SCHEME = "https://";

    private static final String CCDN_HOST = "https://ccdn.store.example";

    /**
     * Host for every download while isHtjDevEnv() is true. It is always paired with the path-style
     * app_config URLs built by buildFullUrl.
     */
    private static final String DL_TEST_HOST = "https://dl-test.assets.example";

    /**
     * Used when configCdnHost() returns an empty string. It is paired with the query-style diff
     * and fulldose paths.
     */
    private static final String CFG_HOST = "https://cfg.assets.example";

    private static final String CDN_HOST_SWITCH_KEY = "ab_switch_config_cdn_host_0520";

    /**
     * Path-style diff URL. The placeholders are old cv, new cv and security version, and
     * buildFullUrl always passes "1" for the security version.
     */
    private static final String APP_CONFIG_FULLPATH = "/mobile-config-api/app_config/%s/%s/%s";

    /**
     * Path-style full URL. The placeholders are the target cv and the security version.
     */
    private static final String APP_CONFIG_SHORTPATH = "/mobile-config-api/app_config/%s/%s";

    /**
     * Query-style diff URL used by buildDiffUrl. The placeholders are old cv, new cv and security
     * version.
     */
    private static final String DIFF_PATH = "/api/one/mobile_config/diff?old_cv=%s&new_cv=%s&sec_version=%s";

    /**
     * Query-style full URL used by buildDiffUrl. The placeholders are the target cv and the
     * security version.
     */
    private static final String FULLDOSE_PATH = "/api/one/mobile_config/fulldose?cv=%s&sec_version=%s";

    /**
     * Created once in the constructor around the file config_update_lock_file. doExecute takes it
     * with createProcessLock before it reads the local cv and releases it on its early return,
     * before the diff fallback, before rethrowing a frozen failure, and at its end.
     */
    private FileLockHelper updateLock;

    /**
     * 单例
     */
    private static volatile ConfigFetcher INSTANCE;

    private ConfigFetcher() {
        updateLock = new FileLockHelper("config_update_lock_file");
    }

    /**
     * Double-checked locking on the class object. The volatile field makes a fully constructed
     * fetcher visible to threads that pass the first, unlocked null check.
     */
    public static ConfigFetcher get() {
        if (INSTANCE == null) {
            synchronized (ConfigFetcher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ConfigFetcher();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 根据传入的newCv与本地CV进行比较，如果newCv较新，返回true;
     * 如果newCv比本地CV旧或者等于本地CV，则返回false
     *
     * @param newCv 新配置CV
     * @return 判断结果
     */
    private boolean isUpgradeableCv(String newCv) {
        if (newCv == null) {
            return false;
        }

        // A cv that CvParser rejects is never upgradeable, whatever the local state.
        if (!CvParser.isValidCv(newCv)) {
            return false;
        }

        // A cv recorded after a frozen failure is refused here until the tracker stops listing it,
        // which stops repeated fetches of the same bad version.
        if (cvBlacklist.isBlacklisted(newCv)) {
            Logger.i(TAG, "newCv is in blacklist");
            return false;
        }

        // 与本地配置进行比较
        String localCv = LocalConfigStoreImpl
                .get()
                .getLocalVersion()
                .cv;

        // An identical cv means there is nothing to fetch. This check runs before any parsing of
        // the local cv.
        if (Objects.equals(localCv, newCv)) {
            Logger.d(TAG, "newCv %s equals to localCv %s, won't update", newCv, localCv);
            return false;
        }

        // A version comparison is made only when the local cv passes isValidWithVersion with true.
        // Otherwise any valid, non-blacklisted cv that differs from the local one counts as an
        // upgrade.
        if (CvParser.isValidWithVersion(localCv, true)) {
            CvParser localCvParser = new CvParser(localCv);
            CvParser newCvParser = new CvParser(newCv);
            // The result comes from CvParser.isNewerThan, so a newCv that is older than the local
            // one returns false here even though it differs.
            return newCvParser.isNewerThan(localCvParser);
        }

        return true;
    }

    /**
     * 判断即将要更新的cv是不是本地cv已经实现的cv
     * 如果相等则肯定已经生效，或者输入cv的优先级比系统中已经生效的cv低
     * 则这次更新也无法生效，不应该再去覆盖本地标示flag
     *
     * @param cv 待判断的cv
     * @return 是否已经实现
     */
    private boolean isCvAlreadyApplied(String cv) {
        String localCv = LocalConfigStoreImpl.get().getLocalVersion().cv;
        // With no parseable local cv, nothing is considered applied, so the caller leaves the
        // update flag untouched.
        if (!CvParser.isValidWithVersion(localCv, true)) {
            return false;
        }
        if (Objects.equals(localCv, cv)) {
            return true;
        }

        CvParser localCVParser = new CvParser(localCv);
        CvParser targetCVParser = new CvParser(cv);

        // This returns true when the local cv isNewerThan the incoming one, so an announcement of
        // an older cv also marks config as up to date.
        return localCVParser.isNewerThan(targetCVParser);
    }

    /**
     * 向队列提交下载新增量更变的任务，由独立的的线程处理更变下载
     *
     * @param incomingCv 需要新增量更变的cv
     * @param notifyStat 是否向外部汇报状态
     */
    synchronized void enqueueIncomingCv(Pair<String, String> incomingCv, final boolean notifyStat) {
        // Only the main process and the process MUtils.isTitanProcess() identifies may start a
        // fetch. Any other process logs and returns without a report.
        if (!MUtils.isMainProcess() && !MUtils.isTitanProcess()) {
            Logger.e(TAG, "not support to enqueue in non-Main process or non-longLink process");
            return;
        }

        // 在safeMode期间，不执行配置更新
        if (SafeModeUtil.isSafeMode()) {
            // reportErrorOnce is used here because the safe-mode period can produce many
            // announcements, each of which would otherwise report.
            Logger.e(TAG, "frozen by safe mode, will not update config");
            MReporter.reportErrorOnce(
                    ErrorCode.FrozenBySafeMode.code,
                    "during safe mode time",
                    "config");
            return;
        }

        String newCv = incomingCv.first;

        Logger.d(TAG, "[MFetcher] Try to enqueue IncomingCv: " + newCv);

        // 周知环节收到的cv已经或者理应生效，则标志位仍然置true
        if (isCvAlreadyApplied(newCv)) {
            UpdateToDate.getInstance("config").setUpdated(true);
        }

        // This local cv is read only for the log line and for the cvv change event below.
        // doExecute reads it again under the lock.
        String localCv = LocalConfigStoreImpl
                .get()
                .getLocalVersion()
                .cv;

        if (!isUpgradeableCv(newCv)) {
            Logger.d(TAG, "IncomingCv isn't upgradeable. newCv %s, localCv: %s", newCv, localCv);
            // The not_update stat event is sent only when the caller asked for notifications. The
            // safe-mode and process checks above never send it.
            if (notifyStat) {
                Dispatcher.get().onConfigUpdateStatEvent("not_update", null);
            }
            return;
        }

        Logger.d(TAG, "Perceive new upgradable IncomingCv: " + newCv);
        // Listeners hear about the version change when the cv is accepted, before any download
        // starts, and whether or not that download later succeeds.
        Dispatcher.get().onCvvChangeEvent(
                new CvParser(newCv),
                new CvParser(localCv));

        // Tasks that have not yet started are dropped before the new one is submitted. A task that
        // is already running keeps running and is re-checked by its own isUpgradeableCv calls.
        executor.cancelWaitingTasks();
        executor.execute("RemoteConfig#MFetcher", new Runnable() {
            @Override
            public void run() {
                // The flag is read when the task runs, not when it was queued, so an update
                // finished by an earlier task in the meantime switches this task to normal
                // priority.
                boolean configHasUpdate = UpdateToDate.getInstance("config").isUpdated();
                Logger.i(TAG, "configHasUpdate: %s", configHasUpdate);

                // The thread is raised to urgent-display priority only when config is not yet
                // marked updated and the AB flag is on. The previous priority is captured first
                // and set back once processIncomingCv returns.
                if (!configHasUpdate && AbTestManager.getBoolean("config_enable_priority_when_update_7560", false)) {
                    // Wall-clock millis are used only to log the duration of the attempt, not for
                    // any report.
                    long realtime = System.currentTimeMillis();
                    int curPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());

                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                    processIncomingCv(incomingCv);
                    long costTime = System.currentTimeMillis() - realtime;
                    Logger.i(TAG, "high priority processInComingCv cost time: %s", costTime);
                    android.os.Process.setThreadPriority(curPriority);

                } else {
                    long realtime = System.currentTimeMillis();

                    // This path runs at the executor thread's existing priority and logs its cost
                    // the same way.
                    processIncomingCv(incomingCv);
                    long costTime = System.currentTimeMillis() - realtime;
                    Logger.i(TAG, "normal priority processInComingCv cost time: %s", costTime);

                }
            }
        });
    }

    /**
     * 处理异步配置获取更变的任务
     */
    private void processIncomingCv(Pair<String, String> incomingCv) {
        try {
            String newCv = incomingCv.first;
            Logger.i(TAG, "processInComingCv, cv is " + newCv);

            // The check is repeated on the worker because the local cv or the blacklist may have
            // changed while the task waited. An example is an earlier task that already saved this
            // same cv.
            if (!isUpgradeableCv(newCv)) {
                Logger.d(TAG, "IncomingCv isn't upgradeable.");
                return;
            }

            Logger.i(TAG, "[MFetcher Executor] Retrieve a newCv." + newCv);
            // handleFrozenCv is called on the tracker before every attempt, after the cv has
            // passed the blacklist check in isUpgradeableCv.
            cvBlacklist.handleFrozenCv(newCv);

            // Three start readings are taken: elapsed realtime, this thread's CPU time and the
            // process CPU time. saveNewConfig subtracts each from a matching end reading to report
            // wall, thread-CPU and process-CPU cost.
            final long updateStartTime = SystemClock.elapsedRealtime();
            final long updateStartCpuTime = SystemClock.currentThreadTimeMillis();
            final long updateStartProcessTime = android.os.Process.getElapsedCpuTime();

            final UpgradeEntity upgradeEntity = new UpgradeEntity(
                    newCv,
                    incomingCv.second,
                    updateStartTime,
                    updateStartCpuTime,
                    updateStartProcessTime);
            try {
                // The current wall-clock millis, as a string, becomes the timeStamp. doExecute
                // passes it unchanged to its diff-fallback retry, so both attempts share it.
                doExecute(upgradeEntity, false, String.valueOf(System.currentTimeMillis()));
            } catch (Throwable e) {
                // Only a FrozenUpgradeException is recorded in the tracker. Every throwable,
                // frozen or not, produces the require_update/update_failure stat event.
                if (e instanceof FrozenUpgradeException) {
                    //假如发生异常，则加入CvBlackList,以免触发反复更新的问题
                    cvBlacklist.recordFailure(newCv, (FrozenUpgradeException) e);

                }
                Dispatcher.get().onConfigUpdateStatEvent("require_update", "update_failure");
            }
        } catch (Exception e) {
            // The outer catch covers exceptions raised outside doExecute, for example in the
            // upgradeable check or in handleFrozenCv. These are reported with
            // is_mutil_process_update_support set to "true".
            Logger.e(TAG, "Process FetcherTask fails. " + SafeCollections.getMessage(e));
            Map<String, String> extraMap = new HashMap<>();
            SafeCollections.put(extraMap,
                    "is_mutil_process_update_support", "true");
            MReporter.reportError(ErrorCode.ProcessFetcherTaskException.code,
                    "Process FetcherTask fails. " + SafeCollections.getMessage(e),
                    extraMap);
        }
        Logger.i(TAG, "processInComingCv is finished");
    }

    /**
     * 执行更变的核心逻辑
     *
     * @param entity      待更变实体类
     * @param isDowngrade 是否由增量更变降级而来
     * @param timeStamp   时间戳缓存Key
     */
    private void doExecute(UpgradeEntity entity, boolean isDowngrade, String timeStamp) throws FrozenUpgradeException {
        // 1. 尝试获取文件锁
        updateLock.createProcessLock();

        // 2. 检查本地是否包含CV
        String localCv = LocalConfigStoreImpl
                .get()
                .getLocalVersion()
                .cv;

        // Diff is tried only on the first attempt, only when the local cv is valid and, outside
        // the dev environment, only when a stored data file exists. The
        // fallback call passes isDowngrade as true, so this recursion goes at most one level deep.
        final boolean useDiff = !isDowngrade && CvParser.isValidWithVersion(localCv, false)
                && (RemoteConfig.instance().isHtjDevEnv() || LocalConfigStoreImpl.get().hasDataFile());

        String newCv = entity.newCv;
        // The check is made again once the lock is held, because the local cv read under the lock
        // may now match or be newer than newCv. The lock is released before the early return, and
        // the case is reported with both cvs as an UpdateExceptionError.
        if (!isUpgradeableCv(newCv)) {
            updateLock.releaseLock();
            Logger.i(TAG, "[MFetcher Executor] doExecute won't upgrade due to newCv %s isn't upgradeable.", newCv);

            Map<String, String> extraMap = new HashMap<>();
            SafeCollections.put(extraMap,
                    "remoteCV", newCv);
            SafeCollections.put(extraMap,
                    "localCV", localCv);
            MReporter.reportError(ErrorCode.UpdateExceptionError.code,
                    "doExecute local is new cv",
                    extraMap);
            return;
        }

        // 3. 上报开始更变
        ConfigReportUpdater.reportPerceive(entity.perceiveType);

        Logger.i(TAG, "[MFetcher Executor] doExecute. localCv: %s, newCv: %s, downgradeToFull: %s, useDiff: %s", localCv, newCv, isDowngrade, useDiff);

        // 4. 构建下载URL，并回填至实体变量
        String commitUrl = buildDownloadUrl(localCv, newCv, useDiff);
        // The entity keeps these values, and the stage methods read them back as usingDiff,
        // localCv, newCv and downloadUrl for every report they send.
        entity.set(localCv, newCv, useDiff, timeStamp, isDowngrade, commitUrl);

        // 5. [流水] 下载 -> 解密 -> 解压 -> 存储
        Logger.i(TAG, "[MFetcher] doExecute fetch from url: %s", commitUrl);
        try {
            // Each stage throws on failure, so decryption runs only on a verified download and
            // apply runs only on decrypted bytes.
            ConfigHttpResult result = downloadConfig(entity);
            byte[] decryptedData = decryptConfig(result, entity);
            decompressAndApply(decryptedData, entity);

            // This report is sent only after decompressAndApply returns, which means the new data
            // has been saved.
            ReportUtils.reportConfigTitanUpdate(localCv, newCv);
        } catch (Exception e) {
            boolean isFrozenUpgradeException = e instanceof FrozenUpgradeException;
            if (isFrozenUpgradeException) {
                // isMutilProcessSupport is set on the entity before reportFrozenUpgrade, so that
                // report sees the flag set.
                entity.isMutilProcessSupport = true;
                MReporter.reportFrozenUpgrade((FrozenUpgradeException) e, entity);
            }
            // Any failure on the diff path, frozen or not, leads to one full retry with the same
            // entity and timeStamp. The lock is released first because the recursive call takes it
            // again. A FrozenUpgradeException thrown by that retry leaves this catch block and
            // reaches the caller.
            if (useDiff) {
                //假如diff出错，则尝试全量更新
                Logger.e(TAG, "doExecute Diff-Upgrade fails, downgrade to Full-Upgrade." + SafeCollections.getMessage(e));
                updateLock.releaseLock();
                doExecute(entity, true, timeStamp);
            } else {
                // A non-frozen exception on the full path is only logged. It falls through to the
                // final release, so processIncomingCv sees no failure and sends no update_failure
                // event.
                Logger.e(TAG, "doExecute Full-Upgrade fails." + SafeCollections.getMessage(e));
                if (isFrozenUpgradeException) {
                    updateLock.releaseLock();
                    throw (FrozenUpgradeException) e;
                }
            }
        }

        //解锁成功即意味着成功
        Logger.i(TAG, "doExecuteNew isSuccess: " + updateLock.releaseLock());
    }

    //###############################################################################
    //#                              下载                                            #
    //###############################################################################

    /**
     * 下载配置文件
     */
    private ConfigHttpResult downloadConfig(UpgradeEntity entity) throws FrozenUpgradeException {
        // 当前请求使用的开关状态
        boolean forceUseHttp = ConfigHttpSwitch.isConfigUseSystemCall();
        try {
            long startTime = SystemClock.elapsedRealtime();
            // entity.startTime is an offset from the start of the update, not an absolute time.
            // For example, updateStartTime 1000 and now 1250 give 250 ms.
            entity.startTime = startTime - entity.updateStartTime;

            ConfigReportUpdater.reportDownloadStart(
                    entity.usingDiff,
                    entity.isDegrade,
                    entity.perceiveType,
                    entity.startTime,
                    entity.localCv,
                    entity.newCv,
                    entity.downloadUrl,
                    String.valueOf(cvBlacklist.getCurFrozenTime()),
                    forceUseHttp);

            // forceUseHttp is read once, so the request and every report from this attempt use the
            // same switch value even if it changes midway.
            ConfigHttpResult fetchConfigResult = ConfigHttpSwitch.fetchConfig(entity.downloadUrl, forceUseHttp);

            // A null result and an empty body are turned into IOExceptions. The IOException catch
            // below then reports them as download failures with the SLEEP retry strategy.
            if (fetchConfigResult == null) {
                throw new IOException("fetchConfigResult is null");
            }
            byte[] data = fetchConfigResult.getDate();
            if (data == null || data.length == 0) {
                throw new IOException("receive empty data");
            }
            // The download time covers only the fetch call, measured from the startTime captured
            // above. Reporting of the start is included but verification is not.
            entity.downloadTime = SystemClock.elapsedRealtime() - startTime;
            ConfigReportUpdater.reportDownloadSucc(
                    entity.usingDiff,
                    entity.isDegrade,
                    entity.downloadTime,
                    entity.localCv,
                    entity.newCv,
                    entity.perceiveType,
                    entity.downloadUrl,
                    data.length,
                    forceUseHttp,
                    fetchConfigResult.getRealUsedHost());

            ///
            /// Verify
            ///
            startTime = SystemClock.elapsedRealtime();
            ConfigReportUpdater.reportVerifyStart(
                    entity.usingDiff,
                    entity.isDegrade,
                    entity.localCv,
                    entity.newCv,
                    entity.perceiveType);

            // A signature failure arrives as a FrozenUpgradeException with SignVerifyFailure,
            // which the matching catch below reports as a verify failure.
            SignVerifyInterceptor.verify(fetchConfigResult);
            entity.verifySignTime = SystemClock.elapsedRealtime() - startTime;

            ConfigReportUpdater.reportVerifySucc(
                    entity.usingDiff,
                    entity.isDegrade,
                    entity.verifySignTime,
                    entity.localCv,
                    entity.newCv,
                    entity.perceiveType);

            // The full MD5 is what saveNewConfig checks the final bytes against, and newCvv is
            // stored with the data by saveData. Both come from this verified response.
            entity.set(fetchConfigResult.getFullMD5(),
                    fetchConfigResult.getNewCvv(),
                    fetchConfigResult.getRealUsedHost());
            return fetchConfigResult;
        } catch (HttpStatusException e) {
            // HTTP status errors are reported with the host recorded on the entity, then converted
            // to DownloadFailure with the SLEEP retry strategy.
            String message = e.getMessage();
            Logger.e(TAG, "download error: " + message + " error code: " + e.getErrorCode());
            ConfigReportUpdater.reportDownloadFail(
                    entity.usingDiff,
                    entity.isDegrade,
                    entity.localCv,
                    entity.newCv,
                    message,
                    entity.perceiveType,
                    entity.downloadUrl,
                    forceUseHttp,
                    entity.realUsedHost);

            // The downgrade reason and its time stay on the entity. After a diff failure, the full
            // retry's reportSaveSuccess therefore carries why the diff attempt was abandoned.
            entity.downgradeType = "downgrade_type_download_fail";
            entity.downgradePreTime = SystemClock.elapsedRealtime();
            //中止
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), message);
        } catch (FrozenUpgradeException e) {
            // A FrozenUpgradeException is rethrown unchanged. Only one carrying SignVerifyFailure
            // gets verify-fail reporting and a downgrade reason.
            String message = e.getMessage();

            if (ErrorCode.SignVerifyFailure.equals(e.errorCode)) {
                ConfigReportUpdater.reportVerifyFail(
                        entity.usingDiff,
                        entity.isDegrade,
                        entity.localCv,
                        entity.newCv,
                        message,
                        entity.perceiveType);

                entity.downgradeType = "downgrade_type_verify_sign_fail";
                entity.downgradePreTime = SystemClock.elapsedRealtime();
            }

            //中止
            throw e;
        } catch (IOException e) {
            // Other I/O failures, including the null and empty cases raised above, get the same
            // reporting and conversion as HTTP status errors.
            String message = e.getMessage();
            ConfigReportUpdater.reportDownloadFail(
                    entity.usingDiff,
                    entity.isDegrade,
                    entity.localCv,
                    entity.newCv,
                    message,
                    entity.perceiveType,
                    entity.downloadUrl,
                    forceUseHttp,
                    entity.realUsedHost);

            entity.downgradeType = "downgrade_type_download_fail";
            entity.downgradePreTime = SystemClock.elapsedRealtime();
            //中止
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), message);
        } catch (Throwable e) {
            // Any other throwable is logged and converted to DownloadFailure, but it sends no
            // download-fail report and sets no downgrade reason.
            String message = SafeCollections.getMessage(e);
            Logger.e(TAG, "download error: " + message);
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), message);
        }
    }

    /**
     * 解密下载的数据
     *
     * @param httpResult 下载后的结果
     * @param entity     更新实体类
     * @return 解密的数据
     * @throws FrozenUpgradeException 解密失败
     */
    private byte[] decryptConfig(final ConfigHttpResult httpResult, final UpgradeEntity entity) throws FrozenUpgradeException {
        final long decryptStartTime = SystemClock.elapsedRealtime();

        ConfigReportUpdater.reportDecryptStart(
                entity.usingDiff,
                entity.isDegrade,
                entity.localCv,
                entity.newCv,
                entity.perceiveType);
        // The secret key comes from the same HTTP result as the data. A null return is the only
        // failure signal checked here.
        byte[] decryptedData = DecryptInterceptor.decrypt(httpResult.getDate(), httpResult.getSecretKey());

        if (decryptedData != null) {
            entity.decryptTime = SystemClock.elapsedRealtime() - decryptStartTime;
            ConfigReportUpdater.reportDecryptSucc(
                    entity.usingDiff,
                    entity.isDegrade,
                    entity.decryptTime,
                    entity.localCv,
                    entity.newCv,
                    entity.perceiveType);
        } else {
            Logger.e(TAG, "decrypt error.");
            ConfigReportUpdater.reportDecryptFail(
                    entity.usingDiff,
                    entity.isDegrade,
                    entity.localCv,
                    entity.newCv,
                    "decrypt error: result is null",
                    entity.perceiveType);
            entity.downgradeType = "downgrade_type_decrypt_fail";
            entity.downgradePreTime = SystemClock.elapsedRealtime();
            // Decrypt failures use the SLEEP retry strategy, like download failures.
            throw FrozenUpgradeException.create(ErrorCode.DecryptFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP));
        }
        return decryptedData;
    }

    /**
     * 主要是解压作用
     */
    private byte[] decompressData(final byte[] decryptedData) throws FrozenUpgradeException {
        byte[] data = null;
        try {
            // Any exception from gunzip becomes DeCompressFailure with createNoMore, unlike the
            // SLEEP strategy used for download and decrypt failures.
            data = GzipDecompressInterceptor.gunzip(decryptedData);
        } catch (Exception e) {
            Logger.e(TAG, "unGzip error. " + SafeCollections.getMessage(e));
            throw FrozenUpgradeException.create(ErrorCode.DeCompressFailure,
                    RetryStrategy.createNoMore(), SafeCollections.getMessage(e));
        }

        return data;
    }

    /**
     * 解压 + 构建数据。简而言之既包含了解压，也包含了【非Diff】的构建操作
     *
     * @param decryptedData 解密的数据
     * @param upgradeEntity 更新实体类
     */
    private void decompressAndApply(final byte[] decryptedData, final UpgradeEntity upgradeEntity) throws Exception {
        long decompressStartTime = SystemClock.elapsedRealtime();

        ConfigReportUpdater.reportDecompressStart(
                upgradeEntity.usingDiff,
                upgradeEntity.isDegrade,
                upgradeEntity.localCv,
                upgradeEntity.newCv,
                upgradeEntity.perceiveType);

        byte[] data = null;
        try {
            data = decompressData(decryptedData);

            // The decompression time covers only decompressData, measured from
            // decompressStartTime, and excludes the diff or save step that follows.
            upgradeEntity.decompressTime = SystemClock.elapsedRealtime() - decompressStartTime;
            ConfigReportUpdater.reportDecompressSucc(
                    upgradeEntity.usingDiff,
                    upgradeEntity.isDegrade,
                    upgradeEntity.decompressTime,
                    upgradeEntity.localCv,
                    upgradeEntity.newCv,
                    upgradeEntity.perceiveType);

            // Diff payloads are patched onto the local data before saving. Full payloads are saved
            // as they are.
            if (upgradeEntity.usingDiff) {
                applyDiffPatch(data, upgradeEntity);
            } else {
                saveNewConfig(data, upgradeEntity);
            }
        } catch (Exception e) {

            // Three error codes get a stage report and a downgrade reason here. SaveToLocalFailure
            // is reported inside saveNewConfig, and any other exception is rethrown without extra
            // reporting.
            if (e instanceof FrozenUpgradeException) {
                if (ErrorCode.DeCompressFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdater.reportDecompressFail(
                            upgradeEntity.usingDiff,
                            upgradeEntity.isDegrade,
                            upgradeEntity.localCv,
                            upgradeEntity.newCv,
                            e.getMessage(),
                            upgradeEntity.perceiveType);

                    upgradeEntity.downgradeType = "downgrade_type_decompress_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
                } else if (ErrorCode.PatchFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdater.reportDiffFail(
                            upgradeEntity.usingDiff,
                            upgradeEntity.isDegrade,
                            upgradeEntity.localCv,
                            upgradeEntity.newCv,
                            e.getMessage(),
                            upgradeEntity.perceiveType);

                    upgradeEntity.downgradeType = "downgrade_type_diff_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
                } else if (ErrorCode.Md5VerifyFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdater.reportMd5CheckFail(
                            upgradeEntity.usingDiff,
                            upgradeEntity.isDegrade,
                            upgradeEntity.localCv,
                            upgradeEntity.newCv,
                            e.getMessage(),
                            upgradeEntity.perceiveType);

                    upgradeEntity.downgradeType = "downgrade_type_md5_check_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
                }
            }
            // The original exception is rethrown so that doExecute can choose between the full
            // fallback and propagation.
            throw e;
        }
    }

    /**
     * 对配置进行Diff差分，失败（包括随后的保存失败）均按Patch失败处理
     */
    private void applyDiffPatch(byte[] decompressedData, UpgradeEntity entity) throws Exception {
        byte[] newConfigData = null;
        long diffStartTime = SystemClock.elapsedRealtime();

        ConfigReportUpdater.reportDiffStart(
                entity.usingDiff,
                entity.isDegrade,
                entity.localCv,
                entity.newCv,
                entity.perceiveType);

        // The current local data is the patch base. A null or empty result makes the patch fail
        // with "local data is empty".
        byte[] originLocalConfigData = LocalConfigStoreImpl.get().loadData(true);

        //DIFF
        Logger.i(TAG, "start to process Diff");
        String reason = null;
        // There are three failure reasons: an empty diff, empty local data, or an exception from
        // Patch.apply or the save that follows. Each becomes one PatchFailure.
        if (decompressedData.length > 0) {
            if (originLocalConfigData != null && originLocalConfigData.length > 0) {
                try {
                    // Patch.apply combines the stored bytes with the decompressed diff to rebuild
                    // the full new configuration.
                    newConfigData = Patch.apply(originLocalConfigData, decompressedData);
                    entity.diffTime = SystemClock.elapsedRealtime() - diffStartTime;

                    ConfigReportUpdater.reportDiffSucc(
                            entity.usingDiff,
                            entity.isDegrade,
                            entity.diffTime,
                            entity.localCv,
                            entity.newCv,
                            entity.perceiveType);

                    // saveNewConfig runs inside this try, so an md5 or save failure reaches
                    // decompressAndApply as PatchFailure carrying its message, not under its own
                    // error code.
                    saveNewConfig(newConfigData, entity);
                    return;
                } catch (Throwable e) {
                    reason = "Patch fails." + e.getMessage();
                }
            } else {
                reason = "Patch fails." + "local data is empty";
            }
        } else {
            reason = "Patch fails." + "diff is empty";
        }

        Logger.e(TAG, reason);
        // No retry strategy is passed here, unlike the download, decrypt, decompress and save
        // failures.
        throw FrozenUpgradeException.create(ErrorCode.PatchFailure, reason);
    }

    /**
     * 保存到本地
     */
    private void saveNewConfig(byte[] newConfigData, UpgradeEntity entity) throws FrozenUpgradeException {
        Logger.i(TAG, "start to save newConfigData to local");

        final long startTime = SystemClock.elapsedRealtime();

        ConfigReportUpdater.reportMd5CheckStart(
                entity.usingDiff,
                entity.isDegrade,
                entity.localCv,
                entity.newCv,
                entity.perceiveType);

        // The MD5 is checked on the final bytes, meaning the patched result on the diff path,
        // against the full MD5 sent with the download.
        boolean isMd5Correct = RemoteConfigUtil.verifyMd5(newConfigData, entity.fullMd5);

        if (!isMd5Correct) {
            Logger.e(TAG, "newConfigData md5 verify Fail");
            // This exception is thrown before any save reporting starts, so a bad MD5 never
            // reaches saveData.
            throw FrozenUpgradeException.create(ErrorCode.Md5VerifyFailure, "newConfigData md5 verify Fail");
        }

        final long md5CheckTime = SystemClock.elapsedRealtime() - startTime;

        ConfigReportUpdater.reportMd5CheckSucc(
                entity.usingDiff,
                entity.isDegrade,
                md5CheckTime,
                entity.localCv,
                entity.newCv,
                entity.perceiveType);

        //md5验证通过 才保存配置到本地文件中
        try {
            final long realSaveStartTime = SystemClock.elapsedRealtime();

            ConfigReportUpdater.reportSaveStart(
                    entity.usingDiff,
                    entity.isDegrade,
                    entity.localCv,
                    entity.newCv,
                    entity.perceiveType);

            //回调数据更新 写入本地文件
            ConfigProvider.get().setCacheUpdateStatus(true);
            // The parsed key/value map supplies the changed key names for listeners. It is parsed
            // before saveData, so data that fails to parse is never written.
            Map<String, String> updatedValue = ConfigProvider.get().parse(newConfigData);
            Set<String> keys = updatedValue.keySet();
            MUtils.printUpdatedKeys(TAG, updatedValue, entity.newCv);
            // Data, newCv and newCvv are written together. After this the local version read by
            // isUpgradeableCv reflects newCv.
            LocalConfigStoreImpl.get().saveData(newConfigData, false, entity.newCv, entity.newCvv);

            // cpu metrics
            final long updateCommitTime = SystemClock.elapsedRealtime();
            final long updateEndCpuTime = SystemClock.currentThreadTimeMillis();
            final long updateEndProcessTime = android.os.Process.getElapsedCpuTime();

            // Total wall time runs from the start of the update to the commit. For example,
            // updateStartTime 1000 and updateCommitTime 4000 report 3000 ms, and the CPU figures
            // are computed the same way.
            ConfigReportUpdater.reportSaveSuccess(
                    entity.downloadTime,
                    entity.verifySignTime,
                    entity.decryptTime,
                    entity.decompressTime,
                    entity.diffTime,
                    md5CheckTime,
                    updateCommitTime - realSaveStartTime,
                    entity.usingDiff,
                    entity.isDegrade,
                    updateCommitTime - entity.updateStartTime,
                    updateEndCpuTime - entity.updateStartCpuTime,
                    updateEndProcessTime - entity.updateStartProcessTime,
                    entity.localCv,
                    entity.newCv,
                    entity.downgradeType,
                    entity.downgradePreTime,
                    entity.perceiveType);

            // The time of the last successful update is stored as wall-clock millis in the
            // key-value store.
            Initializer.getMyMMKV().put("updateConfigTime", String.valueOf(System.currentTimeMillis()));

            // flushCvv is called only when CvvManager is not yet ready, right after the first
            // successful save in this state.
            if (!CvvManager.get().isReady()) {
                Logger.i(TAG, "[saveNewConfig] doExecute complete init backup");
                CvvManager.get().flushCvv();
            }

            //本地文件更新成功后通知
            if (keys != null) {
                Dispatcher.get().onConfigVerChange(entity.newCv);
                Dispatcher.get().onConfigChange(keys);
            }

            Logger.i(TAG, "[saveNewConfig] UpdateToDate updateStatus to true");
            // The flag is set here, after a successful save, which makes later tasks in
            // enqueueIncomingCv's runnable take the normal-priority path.
            UpdateToDate.getInstance("config").setUpdated(true);
            Dispatcher.get().onConfigUpdateStatEvent("require_update", "update_success");
        } catch (Throwable e) {
            // Any throwable from parsing, saving or notifying becomes SaveToLocalFailure with the
            // NO_MORE retry strategy.
            Logger.e(TAG, "[saveNewConfig] Fail to save to localFile." + SafeCollections.getMessage(e));

            ConfigReportUpdater.reportSaveFail(
                    entity.usingDiff,
                    entity.isDegrade,
                    SafeCollections.getMessage(e),
                    entity.localCv,
                    entity.newCv,
                    entity.perceiveType);

            entity.downgradeType = "downgrade_type_save_fail";
            entity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.SaveToLocalFailure,
                    RetryStrategy.create(RetryStrategy.StrategyCode.NO_MORE),
                    SafeCollections.getMessage(e));
        }
    }

    /**
     * 构建下载URL
     *
     * @param localCv 本地cv
     * @param newCv   新cv
     * @param useDiff 是否增量下载
     * @return 构建完毕后的Url
     */
    private String buildDownloadUrl(String localCv, String newCv, boolean useDiff) {
        // In the dev environment, useDiff is used as doExecute computed it, which did not require
        // a stored data file there.
        if (RemoteConfig.instance().isHtjDevEnv()) {
            return buildFullUrl(DL_TEST_HOST, localCv, newCv, useDiff);
        } else {
            // 本地没有应用文件的情况下全量下载
            if (useDiff) {
                // Outside dev, diff also requires an existing data file here. Without one, a full
                // URL is built even if doExecute's useDiff was true.
                useDiff = LocalConfigStoreImpl.get().hasDataFile();
            }

            String testUrl = RemoteConfig.getRcProvider().getHost().configCdnHost();
            if (!TextUtils.isEmpty(testUrl)) {
                testUrl = HTTPS_SCHEME + testUrl;
                return buildDiffUrl(testUrl, localCv, newCv, useDiff);
            }
        }

        return buildDiffUrl(CFG_HOST, localCv, newCv, useDiff);
    }

    //###############################################################################
    //#                              工具                                            #
    //###############################################################################

    private String buildFullUrl(String scheme, String localCV, String newCV, boolean isDiffDownload) {
        // The first argument is prepended as the complete host. For example, a diff from OLD to
        // NEW gives host + "/mobile-config-api/app_config/OLD/NEW/1".
        String url;
        if (isDiffDownload) {
            //（scheme）[/mobile-config-api]/app_config/(local cv)/（cv）/（security version）
            url = scheme + SafeFormatUtils.safeFormat(APP_CONFIG_FULLPATH, localCV, newCV, "1");
        } else {
            //（scheme）[/mobile-config-api]/app_config/（remote cv）/（security version）
            url = scheme + SafeFormatUtils.safeFormat(APP_CONFIG_SHORTPATH, newCV, "1");
        }
        return url;
    }

    /**
     * The query-style counterpart of buildFullUrl. For example, a diff from OLD to NEW gives host
     * + "/api/one/mobile_config/diff?old_cv=OLD&new_cv=NEW&sec_version=1".
     */
    private String buildDiffUrl(String scheme, String localCV, String newCV, boolean isDiffDownload) {
        String url;
        if (isDiffDownload) {
            //（scheme） /api/one/mobile_config/diff?old_cv=(local cv)&new_cv=（cv）&sec_version=（security version）
            url = scheme + SafeFormatUtils.safeFormat(DIFF_PATH, localCV, newCV, "1");
        } else {
            //（scheme）/api/one/mobile_config/fulldose?cv=（cv）&sec_version=（security version）
            url = scheme + SafeFormatUtils.safeFormat(FULLDOSE_PATH, newCV, "1");
        }
        return url;
    }
}
