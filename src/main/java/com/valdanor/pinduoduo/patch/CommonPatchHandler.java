/*
 * Drives one patch update from received metadata to a downloaded file, and leaves install and
 * storage to subclasses through abstract hooks. handlePatch checks interception. startHandlePatch
 * then handles clear requests, invalid versions and the A/B check before it starts an Iris
 * download through the DownloadManager, and it falls back to a direct QuickCall download when that
 * download cannot start. Both download paths end in onDownloadSuccess or onDownloadFailed, which
 * show debug toasts and call the subclass hooks and the PatchListener. When the server reports
 * missing data or a failure, or the config service reports a change, a locally read config is fed
 * back into handlePatch. Every reported action passes through reportPatchAction, which adds load
 * times and patch type before it notifies the reporter and the listeners.
 */
package com.valdanor.pinduoduo.patch;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.env.AppEnv;
import com.valdanor.pinduoduo.patch.PatchListener;
import com.valdanor.pinduoduo.volantis.PatchState;
import com.valdanor.pinduoduo.patch.PatchStorage;
import com.valdanor.pinduoduo.patch.PatchType;
import com.valdanor.pinduoduo.upgrade.config.TinkerConfigReader;
import com.valdanor.pinduoduo.patch.download.DownloadManager;
import com.valdanor.pinduoduo.patch.download.DownloadTaskImpl;
import com.valdanor.pinduoduo.patch.model.PatchExperiment;
import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.volantis.report.PatchAction;
import com.valdanor.pinduoduo.volantis.report.PatchReportManager;
import com.valdanor.pinduoduo.volantis.report.PatchStage;
import com.valdanor.pinduoduo.upgrade.callback.UpgradeCallback;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class CommonPatchHandler {

    private static final String TAG = "Patch.CommonPatchHandler";
    private static final String CONFIG_DELAY_READ_TIME = "upgrade.delay_read_config_time";
    protected final Context context;
    protected boolean enabled = true;
    private PatchListener listener;
    private UpgradeCallback installListener;
    /**
     * Set just before a download starts in startHandlePatch, and this class never sets it back to
     * false, so later metadata of any version is ignored for the life of this instance.
     */
    private boolean patchHandling = false;
    /**
     * Copied from the debug flag of the latest metadata; toasts also need AppEnv support to be
     * enabled, see canShowToast.
     */
    private boolean showToast = false;
    private final boolean readConfigEnabled;
    private final boolean tinkerCommandEnabled;
    private final PatchReportManager reporter;
    private final DownloadManager downloadManager;
    private final PatchState patchState;

    public CommonPatchHandler(Context context) {
        this.context = context;
        // Both A/B flags are read once here, so a change to them only affects handlers created
        // afterwards.
        readConfigEnabled = AbTestManager.getAbTest().isFlowControl("ab_upgrade_read_config_521", true);
        tinkerCommandEnabled = AbTestManager.getAbTest().isFlowControl("ab_tinker_patch_command_5500", false);
        reporter = new PatchReportManager(context);
        downloadManager = new DownloadTaskImpl(context);
        patchState = PatchState.getInstance();
    }

    public final void setListener(PatchListener listener) {
        this.listener = listener;
    }

    public final void setInstallListener(UpgradeCallback installListener) {
        this.installListener = installListener;
    }

    /**
     * Order matters here: install is switched on first, then the download under the saved patch
     * path resumes, then the install listener gets a supplier of the storage, and the config
     * listener is registered last.
     */
    public final void resumePatch(boolean showToast) {
        setInstallEnabled(showToast);
        downloadManager.resumeDownload(showToast, patchState.getPatchPath());
        notifyInstallListener();
        if (tinkerCommandEnabled && installListener != null) {
            installListener.onUpgradeFound(getPatchType());
        }
        registerConfigListener();
    }


    /**
     * begin handle patch
     */
    public void handlePatch(PatchUpgradeInfo patchMetaInfo) {
        Logger.i(TAG, "[handlePatch] patch meta info received: %s", patchMetaInfo);
        if (patchMetaInfo == null) {
            return;
        }
        if (listener != null) {
            listener.onUpgradeInfo(patchMetaInfo);
        }
        // Set before the interception check, so the "patch running" toast already follows this
        // metadata's debug flag.
        showToast = patchMetaInfo.isDebug;
        if (isIntercepted()) {
            Logger.i(TAG, "[handlePatch] has intercept patch handle, just return.");
            if (canShowToast()) {
                showToastAsync("补丁正在执行中，请稍候");
            }
            return;
        }
        startHandlePatch(patchMetaInfo);
    }

    private void startHandlePatch(PatchUpgradeInfo patchMetaInfo) {
        Logger.i(TAG, "[startHandlePatch] start handle patch meta info: %s", patchMetaInfo);
        // A clear request is reported with version 0 and only rolls back when it names the version
        // now loaded; for example, a clear for version 12 while 11 is loaded does nothing further.
        if (patchMetaInfo.clearFlag) {
            onPatchRequestResult(PatchStage.CLEAR_PATCH, 0);
            if (getPatchVersion() != patchMetaInfo.patchVersion) {
                return;
            }
            if (listener != null) {
                listener.onRollBackPatch();
            }
            reportAction(PatchAction.PatchClear, getPatchVersion());
            onPatchVersionLoaded(patchMetaInfo.patchVersion);
            return;
        }
        // Reporting DATA_NULL makes onPatchRequestResult try the locally read config.
        if (patchMetaInfo.patchVersion <= 0) {
            Logger.i(TAG, "[startHandlePatch] invalid patch version!");
            onPatchRequestResult(PatchStage.DATA_NULL, 0);
            return;
        }

        if (patchHandling) {
            Logger.i(TAG, "[startHandlePatch] patch had handled, just return");
            return;
        }
        // checkExperiment returns 1 to continue, 2 to skip and 3 to roll back.
        int expResult = checkExperiment(patchMetaInfo.abResult);
        if (expResult == 2) {
            Logger.i(TAG, "[startHandlePatch] not hit ab exp for patch:%d", patchMetaInfo.patchVersion);
            return;
        }
        if (expResult == 3) {
            // Rollback only acts when a patch is loaded (version above 0); the loaded version is
            // reported as cleared and the incoming version is passed to onPatchVersionLoaded.
            if (patchState.getPatchVersion() > 0) {
                Logger.i(TAG, "[startHandlePatch] invoke callback onRollBackPatch()");
                onPatchRequestResult(PatchStage.CLEAR_PATCH, 0);
                if (listener != null) {
                    listener.onRollBackPatch();
                }
                reportAction(PatchAction.PatchClear, patchState.getPatchVersion());
                onPatchVersionLoaded(patchMetaInfo.patchVersion);
            }
            return;
        }
        // Marked before the download starts, so a second call that arrives during the download
        // returns early at the check above.
        patchHandling = true;
        onPatchRequestResult(PatchStage.SUCCESS, patchMetaInfo.patchVersion);
        Logger.i(TAG, "[startHandlePatch] start download patch.info by iris");
        onDownloadPrepare(patchMetaInfo);
        IrisDownloadTask downloadTask = new IrisDownloadTask(this, patchMetaInfo);
        // A false result means the Iris task was not started; the QuickCall fallback then does its
        // own begin notification and reporting.
        if (!downloadManager.startDownload(downloadTask)) {
            Logger.i(TAG, "[startHandlePatch] iris download failed, start download patch.info by quickCall");
            downloadPatchDirect(patchMetaInfo);
        }
    }

    /**
     * Accepts the config only if it was built for this app's internal number and carries a version
     * newer than the loaded one, for example version 7 over a loaded 6. It then re-enters
     * handlePatch, so the interception and A/B checks still apply.
     */
    private void readPatchConfig() {
        Logger.i(TAG, "[readPatchConfig] start");
        if (!readConfigEnabled) {
            Logger.i(TAG, "[readPatchConfig] enable is false!");
            return;
        }
        PatchUpgradeInfo info = TinkerConfigReader.readTinkerConfig();
        if (info == null) {
            Logger.i(TAG, "[readPatchConfig] config is null!");
            return;
        }
        if (!SafeCollections.equal(String.valueOf(Foundation.instance().appTools().internalNo()), info.internalNo)) {
            Logger.i(TAG, "[readPatchConfig] internalNo match failed!");
            return;
        }
        if (info.patchVersion <= getPatchVersion()) {
            Logger.i(TAG, "[readPatchConfig] invalid patch version!");
            return;
        }

        // The config goes to onConfigReported only when the report flag is on and no interception
        // is active; handlePatch runs either way.
        if (AbTestManager.getAbTest().isFlowControl("ab_read_config_reporter_524", true) && !isIntercepted()) {
            onConfigReported(info);
        }
        handlePatch(info);
    }

    public final void onPatchRequestResult(PatchStage patchLoadStage, long patchVersion) {
        // Every request result is reported, including version 0 for clear requests and for missing
        // data.
        reporter.reportVersion(patchVersion);
        // Only DATA_NULL and FAILED fall back to the config; SUCCESS and CLEAR_PATCH do not.
        if (patchLoadStage == PatchStage.DATA_NULL || patchLoadStage == PatchStage.FAILED) {
            Logger.i(TAG, "[patchRequestResult] fetch patch data failed, try to read config");
            readPatchConfig();
        }
    }

    /**
     * 直接下载补丁
     */
    void downloadPatchDirect(PatchUpgradeInfo patchMetaInfo) {
        Logger.i(TAG, "[downloadPatchDirect] start download by quickCall");
        notifyDownloadBegin(patchMetaInfo);
        reportAction(PatchAction.DownloadBegin, patchMetaInfo.patchVersion);
        File tmpFile;
        try {
            // The temp file is created in the default temp directory; if it cannot be created, the
            // failure is shown and reported and no request is sent.
            tmpFile = File.createTempFile("volantis_patch", ".apk");
        } catch (IOException e) {
            onDownloadFailed(patchMetaInfo, e.getClass().getSimpleName());
            HashMap<String, String> failInfo = new HashMap<>();
            SafeCollections.put(failInfo, "downloadType", "QuickCallPatch");
            reportPatchAction(PatchAction.DownloadFail, patchMetaInfo.patchVersion, null, failInfo);
            Logger.e(TAG, "[downloadPatchDirect] create tmp file error: %s", e);
            return;
        }
        QuickCall.ofSDK(patchMetaInfo.url)
                .build()
                .download(tmpFile, new QuickCall.DownloadCallback() {
                    @Override
                    public void onProgressChanged(long current, long total) {

                    }

                    @Override
                    public void onSuccess(File result) {
                        Logger.i(TAG, "[downloadPatchDirect] download success!");
                        HashMap<String, String> successInfo = new HashMap<>();
                        SafeCollections.put(successInfo, "downloadType", "QuickCallPatch");
                        reportPatchAction(PatchAction.DownloadOk, patchMetaInfo.patchVersion, null, successInfo);
                        // From here the downloaded file follows the same path as an Iris download.
                        onDownloadSuccess(patchMetaInfo, result.getAbsolutePath());
                    }

                    @Override
                    public void onFailure(IOException e) {
                        Logger.e(TAG, "[downloadPatchDirect] download failed: %s", e);
                        // The partial file is deleted on failure; on success it is kept, because
                        // its path is handed to the subclass.
                        tmpFile.delete();
                        onDownloadFailed(patchMetaInfo, e.getClass().getSimpleName());
                        HashMap<String, String> failInfo = new HashMap<>();
                        SafeCollections.put(failInfo, "downloadType", "QuickCallPatch");
                        SafeCollections.put(failInfo, "errorMsg", e.getMessage());
                        reportPatchAction(PatchAction.DownloadFail, patchMetaInfo.patchVersion, null, failInfo);
                    }
                });
    }

    final void notifyDownloadBegin(PatchUpgradeInfo patchMetaInfo) {
        if (canShowToast()) {
            showToastAsync("补丁开始下载");
        }
        onDownloadBegin(patchMetaInfo);
    }

    final void onDownloadSuccess(PatchUpgradeInfo patchMetaInfo, String patchFilePath) {
        // A null or empty path returns silently, with no toast, no onPatchFileReady and no
        // listener call.
        if (patchFilePath == null || TextUtils.isEmpty(patchFilePath)) {
            return;
        }
        if (canShowToast()) {
            String msg = "补丁下载成功，开始安装";
            // Tinker patches on Android 9 (API 28) or lower get a message that asks the user to
            // move the app to the background.
            if (PatchType.TINKER.equals(getPatchType()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                msg = "补丁下载成功，设备版本较低，请将应用退回后台等待补丁安装";
            }
            showToastAsync(msg);
        }
        // The subclass hook runs before the listener hears of the download.
        onPatchFileReady(patchMetaInfo, patchFilePath);
        if (listener != null) {
            listener.onPatchDownload(patchFilePath, patchMetaInfo.patchVersion);
        }
    }

    final void onDownloadFailed(PatchUpgradeInfo patchMetaInfo, String failCause) {
        if (canShowToast()) {
            showToastAsync("补丁下载失败");
        }
        onDownloadError(patchMetaInfo, failCause);
    }

    protected void onInstallFinish(boolean success) {
        try {
            // The download task is keyed by the saved patch path; a failure here is only logged,
            // so the toast below still shows.
            downloadManager.removeTasks(new String[]{patchState.getPatchPath()});
        } catch (Exception e) {
            Logger.e(TAG, "[onInstallFinish] remove download task error", e);
        }
        if (canShowToast()) {
            showToastAsync(success ? "补丁安装成功，重启应用生效" : "补丁安装失败");
        }
    }

    public final void reportAction(PatchAction patchAction, long patchVersion) {
        reportPatchAction(patchAction, patchVersion, null, null);
    }

    public final void reportPatchAction(final PatchAction patchAction, final long patchVersion,
                                        final QuickCall.Callback<Void> callback, Map<String, String> callInfo) {
        Logger.i(TAG, "[reportPatchAction] action: %s, patch version: %s", patchAction.code, patchVersion);
        Map<String, String> reqInfo;
        // A caller's map is filled in place, so the keys added below also appear in that map
        // afterwards.
        if (callInfo == null) {
            reqInfo = new HashMap<>();
        } else {
            reqInfo = callInfo;
        }
        // The base getters return 0, so both times are 0 unless a subclass overrides them.
        SafeCollections.put(reqInfo, "patch_load_start_time", String.valueOf(getLoadStartTime()));
        SafeCollections.put(reqInfo, "patch_load_end_time", String.valueOf(getLoadEndTime()));
        SafeCollections.put(reqInfo, "patch_type", String.valueOf(getPatchType().code));

        // The reporter runs first, then the subclass hook, then the PatchListener.
        reporter.report(patchAction, patchVersion, callback, reqInfo);
        onPatchAction(patchAction, patchVersion);
        if (listener != null) {
            listener.onPatchAction(patchAction);
        }
        if (installListener != null) {
            // The install listener only hears of LoadOk and InstallOk; no other action is
            // forwarded to it.
            switch (patchAction) {
                case LoadOk:
                    installListener.onDownloadProgress(PatchAction.LoadOk, getPatchType(), patchVersion);
                    break;
                case InstallOk:
                    installListener.onDownloadProgress(PatchAction.InstallOk, getPatchType(), patchVersion);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The path is stored in the shared PatchState singleton, so resumePatch and onInstallFinish
     * read it back later.
     */
    void savePatchPath(String patchFilePath) {
        patchState.setPatchPath(patchFilePath);
    }

    String getPatchPath() {
        return patchState.getPatchPath();
    }

    private boolean canShowToast() {
        return showToast && AppEnv.isSupportEnabled();
    }

    /**
     * Toasts are posted to the UI thread because callers, such as the IO task in
     * IrisDownloadCallback, can run on other threads; empty text is dropped.
     */
    private void showToastAsync(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.Upgrade, "Patch#showToast", () ->
                showToast(msg)
        );
    }

    private void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps the metadata's A/B settings to 1 (proceed), 2 (skip) or 3 (roll back), and a missing
     * experiment or key proceeds. The local A/B tag is parsed as the variant id; when it is empty
     * or not a number, hitVid is used instead. Hit ids are checked before rollback ids, so an id
     * in both lists proceeds. For example, tag "5" with hitVids [5] gives 1, with only
     * rollbackVids [5] and rollback enabled gives 3, and gives 2 otherwise.
     */
    private static int checkExperiment(PatchExperiment patchExperiment) {
        if (patchExperiment == null) {
            //若Ab为空，则兜底返回命中
            return 1;
        }
        String exp = patchExperiment.expKey;
        if (TextUtils.isEmpty(exp)) {
            //若实验为空，则兜底返回命中
            return 1;
        }
        String fullTag = AbTestManager.getAbTest().getTag(exp);
        long vid;
        if (TextUtils.isEmpty(fullTag)) {
            Logger.i(TAG, "parseExp, empty vid for %s", exp);
            vid = patchExperiment.hitVid;
        } else {
            try {
                vid = Long.parseLong(fullTag);
            } catch (NumberFormatException e) {
                Logger.w(TAG, "parseExp, parse vid failed, tag: %s", fullTag);
                vid = patchExperiment.hitVid;
            }
        }

        // A mismatch is only logged; the lists below decide the result.
        if (vid != patchExperiment.hitVid) {
            Logger.w(TAG, "parseExp, vid not match, vid: %s, hitVid: %s", vid, patchExperiment.hitVid);
        }
        if (patchExperiment.hitVids != null && patchExperiment.hitVids.contains(vid)) {
            return 1;
        }
        if (patchExperiment.rollbackVids != null && patchExperiment.rollbackVids.contains(vid)
                && patchExperiment.rollbackEnabled) {
            return 3;
        }
        return 2;
    }

    private void notifyInstallListener() {
        if (installListener == null) {
            return;
        }
        // Passes a method reference, so the storage is only fetched when the listener invokes it.
        installListener.onUpgradeFailed(getPatchType(), this::getPatchStorage);
    }

    private void registerConfigListener() {
        if (!readConfigEnabled) {
            Logger.i(TAG, "[registerPatchConfigChange] enable is false!");
            return;
        }
        Logger.i(TAG, "[registerPatchConfigChange] start");
        // Any config change, whatever its key, schedules a re-read.
        ConfigServiceProxy.getInstance().registerConfigStatListener((key, value) -> handleConfigChanged(key, value));
    }

    private void handleConfigChanged(String key, String value) {
        try {
            String configTime = ConfigServiceProxy.getInstance().getConfiguration(CONFIG_DELAY_READ_TIME, String.valueOf(30 * 60 * 1000));
            // The delay is random between 0 and the configured milliseconds. With the default of
            // 1800000 ms (30 minutes), Math.random() times 1800001 truncates to a value from 0
            // through 1800000. A non-numeric config falls back to that default.
            int delayTime = (int) (Math.random() * (NumberParser.parseInt(configTime, 30 * 60 * 1000) + 1));
            Logger.i(TAG, "[handleConfigChanged] patch config changed, delay time: %s ms", delayTime);
            ThreadPool.getInstance().scheduleTask(ThreadBiz.Upgrade, "Patch#handleConfigChanged", () -> {
                readPatchConfig();
            }, delayTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.e(TAG, "[handleConfigChanged] error", e);
        }
    }

    public void onReset() {
    }


    /**
     * 是否被拦截下载
     */
    protected boolean isIntercepted() {
        // Subclasses return true to block new patch handling; the base class never blocks.
        return false;
    }

    /**
     * 获取补丁类型
     */
    protected abstract PatchType getPatchType();

    protected abstract PatchStorage getPatchStorage();

    /**
     * 加载时间
     */
    protected long getLoadStartTime() {
        return 0L;
    }

    protected long getLoadEndTime() {
        return 0L;
    }

    /**
     * Compared with incoming versions for clear requests and config reads.
     */
    public abstract long getPatchVersion();

    protected abstract void onPatchVersionLoaded(long patchVersion);

    protected abstract void onPatchFileReady(PatchUpgradeInfo patchMetaInfo, String patchFilePath);

    /**
     * Called from resumePatch with its showToast argument.
     */
    protected abstract void setInstallEnabled(boolean enable);

    protected void onConfigReported(PatchUpgradeInfo patchMetaInfo) {

    }

    protected void onDownloadPrepare(PatchUpgradeInfo patchMetaInfo) {

    }

    protected void onPatchAction(PatchAction patchAction, long patchVersion) {

    }

    protected void onDownloadBegin(PatchUpgradeInfo patchMetaInfo) {

    }

    protected void onDownloadError(PatchUpgradeInfo patchMetaInfo, String errorMsg) {

    }
}
