/*
 * Drives the kenit patch lifecycle for the base handler. On startup, onReset checks the previous
 * load, counts failures and reports the load result once per patch file. The download hooks record
 * the incoming version in ShareKenitInternals and stateStore, and reportPatchComplete either
 * promotes the patching version to the installed version or counts an install failure. Load and
 * install failures keep separate JSON retry records, so repeated failures of one version can be
 * limited by config. Two flags gate these paths: upgrading suppresses load-failure handling and
 * reporting, and installed makes handleLoadFailed return early and getPatchStorage report
 * InstallOk.
 */
package com.valdanor.pinduoduo.volantis.kenit;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.patch.PatchStorage;
import com.valdanor.pinduoduo.patch.PatchType;
import com.valdanor.pinduoduo.volantis.report.PatchAction;
import com.valdanor.pinduoduo.patch.CommonPatchHandler;
import com.valdanor.pinduoduo.patch2.PatchCommitIdProvider;
import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.volantis.report2.PatchEventReporter;
import com.valdanor.pinduoduo.volantis.report2.PatchFlowKibanaReporter;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.kenithelper.util.PatchLoadEventHelper;
import com.valdanor.pinduoduo.volantis.manager.PatchManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import xmg.mobilebase.kenit.lib.util.KenitUtil;
import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;
import xmg.mobilebase.kenit.loader.shareutil.ShareLoadReport;

/**
 * Handles kenit patches under the TINKER patch type. Version state is kept in stateStore and
 * lasts across restarts. The upgrading and installed flags live only in memory and start over in
 * each process.
 */
public class KenitPatchManager extends CommonPatchHandler {
    private static final String TAG = "Upgrade.VolantisKenitPatch";

    private static KenitPatchManager instance;

    /**
     * Set by setInstallEnabled; while true, onReset skips load-failure handling and the
     * load-changed report.
     */
    private boolean upgrading;
    /**
     * Set only after a successful install in reportPatchComplete.
     */
    private boolean installed = false;
    /**
     * Its own instance rather than PatchStateStore.getInstance(); both open the same named store,
     * so they read the same keys.
     */
    public final PatchStateStore stateStore = new PatchStateStore();

    private KenitPatchManager(Context context) {
        super(context);
    }

    /**
     * Double-checked lazy creation; the context from the first call is kept and later context
     * arguments are ignored.
     */
    public static KenitPatchManager getInstance(Context context) {
        if (instance == null) {
            synchronized(KenitPatchManager.class) {
                if (instance == null) {
                    instance = new KenitPatchManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected PatchType getPatchType() {
        return PatchType.TINKER;
    }

    @Override
    public void onReset() {
        // 补丁是否安装成功
        boolean kenitApplySuccess = KenitHelper.isApplySuccess();
        int code = KenitHelper.getLoadCode();
        // Any of these four load codes skips the whole check, including failure handling and both
        // reports.
        if (code != -11 && code != -2 && code != -3 && code != -4) {
            Logger.info(TAG, "[checkPatch] kenitPatchVersion: %s || kenitApplySuccess: %s || code: %s || isUpgrade: %s", stateStore.getPatchVersion(),
                    kenitApplySuccess, code, upgrading);
            // 本次加载补丁失败，记录失败信息
            if (!kenitApplySuccess && stateStore.getPatchVersion() > 0 && !upgrading) {
                // 做补丁异常处理逻辑
                handleLoadFailed(stateStore.getPatchVersion());
            }

            String patchFileMD5 = KenitHelper.getPatchFileMd5();
            if (!upgrading) {
                // 上报tinker补丁加载信息
                PatchFlowKibanaReporter.reportLoadFailedChanged(stateStore, kenitApplySuccess, PatchCommitIdProvider.getInstance(context).getCommitId(), code);
            }

            // 补丁文件MD5为空
            if (TextUtils.isEmpty(patchFileMD5)) {
                Logger.debug(TAG, "[checkPatch] patchFileMD5 is empty, return");
                return;
            }

            // 补丁上报过直接return
            if (TextUtils.equals(patchFileMD5, stateStore.getPatchFileMd5())) {
                Logger.debug(TAG, "[checkPatch] patchFileMD5 already reported, return");
                return;
            }

            // The LoadOk/LoadFail result is reported against the patching version, and then the
            // md5 is stored. That way the same patch file is not reported again on the next
            // onReset, while a new file with a different md5 triggers a fresh report.
            Map<String, String> props = new HashMap<>();
            SafeCollections.put(props, "loadCode", String.valueOf(code));
            reportPatchAction(kenitApplySuccess ? PatchAction.LoadOk : PatchAction.LoadFail,
                    stateStore.getPatchingVersion(), null, props);

            stateStore.setPatchFileMd5(patchFileMD5);
        }
    }

    @Override
    protected void setInstallEnabled(boolean upgrading) {
        // Starting an upgrade wipes the installed, load and patching versions and the
        // install-retry record, so the new patch starts from zero; the load-retry record is left
        // as is.
        this.upgrading = upgrading;
        if (upgrading) {
            stateStore.clearPatchVersion();
            stateStore.clearPatchLoadVersion();
            stateStore.clearTinkerRetryInfo();
            stateStore.clearPatchingVersion();
        }

        PatchFlowKibanaReporter.reportKillProcess();

        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "VolantisKenitPatch#init", new Runnable() {
            @Override
            public void run() {
                PatchFlowKibanaReporter.reportAndClearCount(context);
                // Runs on an IO thread. When the kenit layer reports no patch version yet but has
                // a download version above 0, a real_load_ref load report is sent for that
                // download version.
                if (ShareKenitInternals.getPatchVersion(context) == 0) {
                    final int downloadPatchVersion = ShareKenitInternals.getDownloadPatchVersion(context);
                    if (downloadPatchVersion > 0) {
                        ShareLoadReport.loadReport(context, "real_load_ref", downloadPatchVersion, null);
                        Logger.info(TAG, "[initPatch] loadReport ref patchVersion: %d", downloadPatchVersion);
                    }
                }
            }
        });
        // 设置页面已就绪
        ShareKenitInternals.setPageReady(true);
        // A missing key leaves the sample rate untouched. A non-numeric value makes
        // Integer.parseInt throw, which is caught and logged so the rest of setup still finishes.
        try {
            final String kenitSampleRateStr = ConfigServiceProxy.getInstance().getConfiguration("upgrade.patchLoadSampleRate", null);
            if (kenitSampleRateStr != null) {
                ShareKenitInternals.setPatchLoadSampleRate(context, Integer.parseInt(kenitSampleRateStr));
            }
        } catch (Exception e) {
            Logger.error(TAG, "[init] parse patch load sample rate error!", e);
        }
    }

    @Override
    public long getPatchVersion() {
        return stateStore.getPatchVersion();
    }

    @Override
    protected boolean isIntercepted() {
        return KenitUtil.shouldIntercept(context);
    }

    @Override
    protected void onConfigReported(PatchUpgradeInfo remotePatch) {
        PatchFlowKibanaReporter.reportTinkerReadConfig(remotePatch);
    }

    @Override
    protected void onPatchVersionLoaded(long patchVersion) {
        // Whatever version is passed in, the stored installed version becomes 0 and the patching
        // version is cleared before the helper is reset.
        stateStore.setPatchVersion(0);
        stateStore.clearPatchingVersion();
        // 初始化补丁状态重置
        KenitHelper.reset(context);
    }

    @Override
    protected void onDownloadPrepare(PatchUpgradeInfo remotePatch) {
        // Writes the remote patch's sequence, version and process scope into the kenit layer
        // before the download starts. The version is cast to int, and applyProcess 0 is passed as
        // true for the apply-all-process flag keyed by md5.
        ShareKenitInternals.setPatchSeqWithSharedPreferences(context, remotePatch.patchSeq);
        ShareKenitInternals.setDownloadPatchVersion(context, (int) remotePatch.patchVersion);
        ShareKenitInternals.setApplyAllProcessWithSharedPreferences(context, remotePatch.md5, remotePatch.applyProcess == 0);
        PatchManager.getInstance().savePatchInfo(String.valueOf(remotePatch.trigger));
    }

    @Override
    protected void onDownloadBegin(PatchUpgradeInfo remotePatch) {
        PatchLoadEventHelper.reportDownloadBegin();
    }

    @Override
    protected void onPatchFileReady(PatchUpgradeInfo remotePatch, String patchFilePath) {
        // The patching version recorded here is the one reportPatchComplete later reads and
        // promotes. The mark version makes onPatchAction treat a matching InstallBegin as real use
        // until reportPatchComplete resets it to 0.
        if (stateStore.getPatchingVersion() != remotePatch.patchVersion) {
            stateStore.setPatchingVersion(remotePatch.patchVersion);
        }
        PatchLoadEventHelper.reportInstallBegin();
        reportAction(PatchAction.InstallBegin, remotePatch.patchVersion);
        stateStore.setMarkPatchVersion(remotePatch.patchVersion);

        PatchManager.getInstance().savePatchInfo(patchFilePath);
    }

    @Override
    protected void onDownloadError(PatchUpgradeInfo remotePatch, String error) {
        PatchLoadEventHelper.reportDownloadError(error);
    }

    @Override
    protected void onPatchAction(PatchAction action, long patchVersion) {
        long markPatchVersion = stateStore.getMarkPatchVersion();
        // isRealUse is true only for InstallBegin when a non-zero mark equals the action's
        // version: mark 12 with InstallBegin for 12 gives true, while mark 0 or mark 11 gives
        // false.
        boolean isRealUse = PatchAction.InstallBegin == action && markPatchVersion > 0 && (markPatchVersion == patchVersion);
        PatchEventReporter.reportPatchEvent(context, action, patchVersion, enabled, isRealUse);
    }

    @Override
    protected long getLoadStartTime() {
        return KenitHelper.getLoadStartTime();
    }

    @Override
    protected long getLoadEndTime() {
        return KenitHelper.getLoadEndTime();
    }

    @Override
    protected PatchStorage getPatchStorage() {
        // An install in this process takes priority and reports InstallOk; otherwise a successful
        // load reports LoadOk; with neither, null is returned. Both cases use the stored patch
        // version.
        if (installed) {
            return new PatchStorage(stateStore.getPatchVersion(), PatchAction.InstallOk);
        }

        if (KenitHelper.isApplySuccess()) {
            return new PatchStorage(stateStore.getPatchVersion(), PatchAction.LoadOk);
        }

        return null;
    }

    public void reportPatchComplete(final boolean success, final QuickCall.Callback<Void> callback,
                                    final Map<String, String> props) {
        // Runs on an IO thread, so the caller returns before any state changes.
        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "VolantisKenitPatch#patchComplete", new Runnable() {
            @Override
            public void run() {
                long patchingVersion = stateStore.getPatchingVersion();
                Logger.info(TAG, "patch apply result: %s || patchingVersion: %s", success, patchingVersion);

                // On success the patching version becomes the installed version in both stateStore
                // and the kenit layer, and installed makes later load-failure checks in this
                // process return early; on failure the install retry record is updated.
                if (success) {
                    stateStore.setPatchVersion(patchingVersion);
                    ShareKenitInternals.setPatchVersion(context, patchingVersion);
                    installed = true;
                } else {
                    handleInstallFailed(patchingVersion);
                }
                reportPatchAction(success ? PatchAction.InstallOk : PatchAction.InstallFail,
                        patchingVersion, callback, props);
                // Clearing the mark ends the window in which InstallBegin counts as real use.
                stateStore.setMarkPatchVersion(0);

                onInstallFinish(success);
            }
        });
    }

    /**
     * 处理加载补丁失败时的异常逻辑
     */
    private void handleLoadFailed(long patchVersion) {
        Logger.info(TAG, "[handleTinkerLoadFailed] patch load failed!");

        if (installed) {
            Logger.info(TAG, "[handleTinkerLoadFailed] kenit install success, just return");
            return;
        }

        // The load-failure retry record is a JSON string like {"patchVersion":12,"failedCount":2}.
        // The first failure, or a failure of a different version, starts the count at 1 and resets
        // the stored patch version to 0.
        try {
            //第一次失败
            String retryInfo = stateStore.getTinkerLoadRetryInfo();
            // The literal text "null" is treated like a missing or empty record.
            if (TextUtils.isEmpty(retryInfo) || "null".equals(retryInfo)) {
                JSONObject info = new JSONObject();
                info.put("patchVersion", patchVersion);
                info.put("failedCount", 1);
                stateStore.setTinkerLoadRetryInfo(info.toString());
                Logger.info(TAG, "[handleTinkerLoadFailed] patch load failed first time, reset patch version");
                stateStore.setPatchVersion(0);
                return;
            }

            //不是第一次失败，更新patchVersion和失败次数
            JSONObject json = new JSONObject(retryInfo);
            if (patchVersion != json.optLong("patchVersion", 0)) {
                json.put("patchVersion", patchVersion);
                json.put("failedCount", 1);
                stateStore.setTinkerLoadRetryInfo(json.toString());
                stateStore.setPatchVersion(0);
                Logger.info(TAG, "[handleTinkerLoadFailed] patch load failed but version changed, reset patch version");
                return;
            }

            // For a repeated failure of the same version, the count grows and the stored version
            // is reset to 0 only while the count stays below the configured limit, with "5" given
            // as the default. With a limit of 5, failures 2 to 4 reset it, and from the fifth on
            // it is kept.
            int failedCount = json.optInt("failedCount", 0) + 1;
            json.put("failedCount", failedCount);
            Logger.info(TAG, "[handleTinkerLoadFailed] patch load failed number of times: %s", failedCount);
            stateStore.setTinkerLoadRetryInfo(json.toString());

            int patchLoadRetryCount = NumberParser.parseInt(
                    ConfigServiceProxy.getInstance().getConfiguration("upgrade.tinkerLoadRetryCount", "5"), 5);
            if (failedCount < patchLoadRetryCount) {
                Logger.info(TAG, "[handleTinkerLoadFailed] reset patch version");
                stateStore.setPatchVersion(0);
            }
        } catch (Exception e) {
            Logger.error(TAG, "[handleTinkerLoadFailed] error", e);
        }
    }

    /**
     * Install-failure counterpart of handleLoadFailed, with its own record. The first failure or a
     * version change sets the count to 1 and leaves the stored patch version alone.
     */
    private void handleInstallFailed(long patchVersion) {
        try {
            //第一次失败
            String retryInfo = stateStore.getTinkerRetryInfo();
            if (TextUtils.isEmpty(retryInfo) || "null".equals(retryInfo)) {
                Logger.info(TAG, "[handleInstallTinkerFailed] patch load failed first time!");
                JSONObject info = new JSONObject();
                info.put("patchVersion", patchVersion);
                info.put("failedCount", 1);
                stateStore.setTinkerRetryInfo(info.toString());
                return;
            }

            //不是第一次失败，更新patchVersion和失败次数
            JSONObject json = new JSONObject(retryInfo);
            if (patchVersion != json.optLong("patchVersion", 0)) {
                Logger.info(TAG, "[handleInstallTinkerFailed] patch version changed, reset failed count");
                json.put("patchVersion", patchVersion);
                json.put("failedCount", 1);
                stateStore.setTinkerRetryInfo(json.toString());
                return;
            }

            int failedCount = json.optInt("failedCount", 0) + 1;
            json.put("failedCount", failedCount);
            Logger.info(TAG, "[handleInstallTinkerFailed] patch failed count: %s", failedCount);
            stateStore.setTinkerRetryInfo(json.toString());

            int tinkerRetryCount = NumberParser.parseInt(
                    ConfigServiceProxy.getInstance().getConfiguration("upgrade.tinkerRetryCount", "5"), 5);
            // The failed version is written as the stored patch version only once the count
            // exceeds the limit: with a limit of 5 this happens on the sixth consecutive failure
            // of that version and on every one after.
            if (failedCount > tinkerRetryCount) {
                Logger.info(TAG, "[handleInstallTinkerFailed] patch apply count is out of limit!");
                stateStore.setPatchVersion(patchVersion);
            }
        } catch (Exception e) {
            Logger.error(TAG, "[handleInstallTinkerFailed] error", e);
        }
    }

}
