/*
 * Sets up the native reporter and keeps its sending strategy in step with app state, network type
 * and remote config. init runs doInit under a class lock. doInit loads the config, lets
 * CrashChecker veto startup and loads the native library. It then installs the callback that
 * builds each batch's payload for ReportRequestManager, prepares a per-process storage directory
 * and registers for network changes. refreshStrategy pushes count, interval, start delay and
 * background allow interval to the native side at the end of setup, on each network change and on
 * each config update.
 */
package com.valdanor.pinduoduo.pmm.b;

import android.app.PddActivityThread;
import android.util.Pair;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.basiccomponent.connectivity.ConnectivityListener;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.pmm.a.PmmReportConfig;
import com.valdanor.pinduoduo.pmm.request.ReportRequestManager;
import com.valdanor.pinduoduo.pmm.utils.FileSizeUtil;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.report.cmt.CmtReportNativeCallback;
import com.valdanor.pinduoduo.report.cmt.CmtReporter;
import com.valdanor.pinduoduo.reportdata.ReportDataMaker;
import com.valdanor.pinduoduo.storage.StorageType;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

public class CmtReportManager implements PmmReportConfig.ConfigChangeListener {

    /**
     * Set only at the very end of doInit, so an early return leaves init returning false and lets
     * a later call try again.
     */
    private boolean initialized = false;

    /**
     * Turned false by a failed crash check; after that, init returns false without retrying.
     */
    private boolean enabled = true;

    /**
     * True while the native reporter is frozen because setup happened in the background. It is
     * cleared by the first refresh in the foreground.
     */
    private boolean frozen = false;

    public boolean abTestEnabled = false;


    /**
     * Registered at the end of a complete doInit; every network change recomputes the strategy.
     */
    private final ConnectivityListener networkListener = new ConnectivityListener() {
        @Override
        public void onNetworkChanged() {
            refreshStrategy();
        }
    };

    @Override
    public void onConfigUpdated() {
        refreshStrategy();
    }

    private static volatile CmtReportManager instance;

    /**
     * Taken from PMMReport on the first doInit that gets past the crash check, then kept for
     * retries.
     */
    private SoLoader soLoader;

    public static CmtReportManager getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    public boolean init() {
        if (initialized) return true;
        if (!enabled) return false;
        try {
            // Only UnsatisfiedLinkError is caught here; other throwables reach the caller.
            doInit();
        } catch (UnsatisfiedLinkError e) {
            Logger2.e("PddReport.PddReportManager", "init throw:" + e);
        }
        return initialized;
    }

    /**
     * Whether the native reporter is loaded and set up, so records can go to it.
     */
    public boolean isSoLoaded() {
        return initialized;
    }

    private void doInit() {
        if (initialized) return;
        synchronized (CmtReportManager.class) {
            // Second check under the lock, so concurrent callers set up only once.
            if (initialized) return;
            // Registers this manager, so remote config changes call onConfigUpdated and then
            // refreshStrategy.
            PmmReportConfig.getInstance().init(this);
            enabled = CrashChecker.getInstance().check();
            if (! enabled) return;

            if (soLoader == null) {
                soLoader = PMMReport.getInstance().getSoLoader();
            }

            // A failed load returns with initialized still false and enabled still true, so init
            // can try again.
            if (!soLoader.loadLibrary("cmtreport")) {
                return;
            }

            abTestEnabled = AbTestManager.getAbTest().isFlowControl("ab_pmm_network_strategy_715", false);
            if (abTestEnabled) {
                CmtReporter.setAb(true);
            }
            CmtReporter.setCallback(new CmtReportNativeCallback() {
                @Override
                public void makeReportDataAndSend(String path, ByteBuffer[] byteBuffers, int count, long reportId, String extra) {
                    String infoBlock = null;
                    Object block = null;
                    try {
                        // ReportDataMaker gets first claim on a path; PMMReport handles only the
                        // paths it recognises. Any other path leaves both blocks null.
                        if (ReportDataMaker.getInstance().canHandle(path) || ReportDataMaker.getInstance().canHandleExtra(path)) {
                            block = ReportDataMaker.getInstance().makeReportData(path, byteBuffers, reportId, extra);
                        } else if (PMMReport.getInstance().isPmmApi(path)) {
                            Pair<Object, String> result = PMMReport.getInstance().makeReportData(path, byteBuffers, count, reportId, extra);
                            if (result != null) {
                                block = result.first;
                                infoBlock = result.second;
                            }
                        }
                    } catch (Throwable e) {
                        reportException("makeReportData", e);
                    }
                    // Runs for every batch, with a null block when no builder matched or building
                    // threw.
                    ReportRequestManager.getInstance().report(reportId, path, block, infoBlock);
                }
            });
            String version = String.valueOf(PMMReport.getInstance().getAppVersion());
            if (!EmptyCheck.isEmpty(version)) {
                setClientVersion(version);
            }

            // Starting in the background freezes the native reporter. frozen then makes
            // refreshStrategy use the background count and interval until a refresh in the
            // foreground.
            if (PMMReport.getInstance().isOnBackground()) {
                CmtReporter.cmtFreeze();
                frozen = true;
                Logger2.i("PddReport.PddReportManager", "init onBackground, cmtFreeze");
            }
            // Runs after the freeze decision, so the first strategy already uses the background
            // values when started in the background.
            refreshStrategy();

            File dirFile;
            try {
                dirFile = StorageUtils.getFilesDir(NewBaseApplication.getContext(), StorageType.CMT);
                if (dirFile == null) {
                    Logger2.d("PddReport.PddReportManager", "dirFile == null");
                    return;
                }
            } catch (Exception e) {
                Logger2.e( "PddReport.PddReportManager", "getFilesDir occur exception: %s",
                        e.toString());
                return;
            }
            if (! SafeCollections.exists(dirFile)) {
                dirFile.mkdirs();
            }
            // Each process gets its own subdirectory named after its process name.
            dirFile = new File(dirFile.getAbsolutePath() + "/" + currentProcessName() + "/");
            if (! SafeCollections.exists(dirFile)) {
                dirFile.mkdirs();
            }
            String dirFilePath = dirFile.getAbsolutePath();
            try {
                // Directory size in MB, from dividing twice by 1024. Example: 150 MB against a
                // limit of 100 enables expiry with the configured expiry and cache count (86400
                // and 300 by default).
                float cmtDirSize = (float) (FileSizeUtil.getFileSize(dirFile) / 1024.0 / 1024.0);
                int limit = PmmReportConfig.getInstance().getStorageSizeLimit();
                Logger2.i("PddReport.PddReportManager", "cmtDirSize:%s MB, storageSizeLimit:%d MB",
                        new DecimalFormat("##0.00").format(cmtDirSize), limit);
                if (cmtDirSize > limit) {
                    CmtReporter.setStorageExpires(true, PmmReportConfig.getInstance().getStorageExpires(), PmmReportConfig.getInstance().getCacheReportCount());
                }
            } catch (Throwable e) {
                Logger2.e("PddReport.PddReportManager", "setStorageExpires throw " + SafeCollections.getStackTraceString(e));
            }
            // Called after the storage expiry decision, so the native side starts with that
            // setting in place.
            initNative(dirFilePath);
            NetworkUtils.addNetworkListener(networkListener);
            Logger2.i( "PddReport.PddReportManager", "init CmtReporterSuccess, file : %s", dirFilePath);
            initialized = true;
        }
    }

    /**
     * Background or frozen selects the background count and interval; a refresh in the
     * foreground lifts the freeze first. A peak-period hit replaces initDelay. Wi-Fi and mobile
     * each have their own background allow interval.
     */
    private void refreshStrategy() {
        int count, interval, initDelay;
        // The freeze is lifted before values are chosen, so a refresh in the foreground picks the
        // foreground count and interval in the same call.
        if (frozen && !PMMReport.getInstance().isOnBackground()) {
            CmtReporter.cmtUnFreeze(true);
            frozen = false;
        }
        // Example: started in the background, frozen gives the background count and interval (30
        // and 7200 with the built-in JSON), even if the app state changes before the next refresh.
        if (frozen || PMMReport.getInstance().isOnBackground()) {
            count = PmmReportConfig.getInstance().getBackgroundReportCount();
            interval = PmmReportConfig.getInstance().getBackgroundReportInterval();
        } else {
            count = PmmReportConfig.getInstance().getReportCount();
            interval = PmmReportConfig.getInstance().getReportInterval();
        }
        initDelay = PmmReportConfig.getInstance().getInitDelay();
        // A hit replaces the configured init delay with a random delay from the matching window.
        Pair<Boolean, Integer> pair = PmmReportConfig.getInstance().getPeakPeriodDelay();
        if (NullUnboxGuard.unboxBoolean(pair.first)) {
            initDelay = NullUnboxGuard.unboxInteger(pair.second);
            Logger2.i("PddReport.PddReportManager", "hitPeakPeriod, initDelay: " + initDelay);
        }
        int backgroundAllowInterval;
        // Any connection that is not Wi-Fi, including none, uses the mobile interval.
        if (NetworkUtils.isWifi(NewBaseApplication.getContext())) {
            backgroundAllowInterval = PmmReportConfig.getInstance().getBackgroundAllowIntervalWifi();
        } else {
            backgroundAllowInterval = PmmReportConfig.getInstance().getBackgroundAllowIntervalMobile();
        }
        // Retried once on UnsatisfiedLinkError. If the retry fails too, it is only logged, and the
        // native side keeps its previous strategy.
        try {
            CmtReporter.setReportStrategy(count, interval, initDelay, backgroundAllowInterval);
        }catch (UnsatisfiedLinkError e) {
            Logger2.e("PddReport.PddReportManager", "try once more, CmtReportSetReportStrategy, e:%s", e.toString());
            try {
                CmtReporter.setReportStrategy(count, interval, initDelay, backgroundAllowInterval);
            }catch (UnsatisfiedLinkError e2) {
                Logger2.e("PddReport.PddReportManager", "try once more end, CmtReportSetReportStrategy, e2:%s", e2.toString());
            }
        }
        Logger2.i("PddReport.PddReportManager", "CmtReportSetReportStrategy, count:%d, interval:%d, delay:%d" +
                        ", backgroundAllowInterval:%d, isFreeze:%b", count, interval, initDelay, backgroundAllowInterval,
                frozen);
    }

    /**
     * Sends the step name and exception text to the event tracker, so failures while building a
     * payload are recorded without interrupting the send.
     */
    private void reportException(String methodName, Throwable e) {
        EventTracker.builder()
                .module(30200)
                .errorCode(-3)
                .errorMsg( methodName + " has occur exception, exception : " + e)
                .track();
    }

    /**
     * Same single-retry pattern as refreshStrategy; a second failure is only logged.
     */
    private void setClientVersion(String version) {
        try {
            CmtReporter.setClientVersion(version);
        }catch (UnsatisfiedLinkError e) {
            Logger2.e("PddReport.PddReportManager", "try once more, CmtReporterSetClientVersion, e:%s", e.toString());
            try {
                CmtReporter.setClientVersion(version);
            }catch (UnsatisfiedLinkError e2) {
                Logger2.e("PddReport.PddReportManager", "try once more end, CmtReporterSetClientVersion, e2:%s", e2.toString());
            }
        }
    }

    /**
     * Same single-retry pattern; initialized is still set afterwards even if both attempts fail.
     */
    private void initNative(String dirFilePath) {
        try {
            CmtReporter.init(dirFilePath);
        }catch (UnsatisfiedLinkError e) {
            Logger2.e("PddReport.PddReportManager", "try once more, CmtReporterInit, e:%s", e.toString());
            try {
                CmtReporter.init(dirFilePath);
            }catch (UnsatisfiedLinkError e2) {
                Logger2.e("PddReport.PddReportManager", "try once more end, CmtReporterInit, e2:%s", e2.toString());
            }
        }
    }

    /**
     * Used as the storage subdirectory name, which keeps processes from sharing one directory.
     */
    private static String currentProcessName() {
        return PddActivityThread.currentProcessName();
    }

    private static class SingletonHolder {
        static final CmtReportManager instance = new CmtReportManager();
    }
}
