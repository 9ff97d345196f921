/*
 * Process-wide coordinator for app upgrades and patch updates. initWithConfig takes effect once:
 * it picks the Tinker and EFix handlers out of the config's patch tasks, then checks whether the
 * app's internal number differs from the stored one and resumes both handlers with that result.
 * checkPatchUpgrade later runs on an IO thread, resets the handlers, requests patch info with
 * their current versions and hands at most one returned entry to the matching handler. The
 * remaining public methods forward to the configured AppUpgrade when one is set.
 */
package com.valdanor.pinduoduo.volantis;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.valdanor.app_upgrade.AppUpgrade;
import com.valdanor.app_upgrade.AppUpgradeHost;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.patch2.PatchCommitIdProvider;
import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.patch.CommonPatchHandler;
import com.valdanor.pinduoduo.patch.PatchType;
import com.valdanor.pinduoduo.volantis.report.PatchStage;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.volantis.config.UpgradeConfig;
import com.valdanor.pinduoduo.volantis.http.PatchRequester;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpgradeManager {

    private static volatile UpgradeManager instance;

    private Context context;
    private VolantisConfig config;
    private CommonPatchHandler tinkerPatchHandler;
    private CommonPatchHandler efixPatchHandler;
    private AppUpgrade upgradeCallback;
    private Map<String, Object> params;
    private boolean initialized;

    /**
     * Double-checked locking on the volatile instance; the application context is stored so the
     * singleton never holds an Activity, and the context passed on later calls is ignored.
     */
    public static UpgradeManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UpgradeManager.class) {
                if (instance == null) {
                    instance = new UpgradeManager(context instanceof Application ? context : context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    UpgradeConfig upgradeService;

    private UpgradeManager(Context context) {
        this.context = context;
        upgradeService = UpgradeConfig.getInstance();
    }

    /**
     * Runs only on the first call: later calls return this unchanged even with a different config,
     * so the handlers and upgrade callback cannot be replaced.
     */
    public UpgradeManager initWithConfig(VolantisConfig config) {
        if (initialized) {
            return this;
        }
        initialized = true;
        this.config = config;

        if (config != null) {
            // The patch task keys match the info.type values handled in checkPatchUpgrade.
            tinkerPatchHandler = SafeCollections.get(config.getPatchTasks(), PatchType.TINKER.code);
            efixPatchHandler = SafeCollections.get(config.getPatchTasks(), PatchType.EFIX.code);
            upgradeCallback = config.getUpgradeManager();
        }

        // Runs synchronously on the calling thread, so the handlers' resumePatch calls happen
        // during initialization.
        checkAppUpgrade();

        return this;
    }

    private void checkAppUpgrade() {
        try {
            // For example, stored 100 and current 101 counts as an upgrade: 101 is stored and both
            // handlers resume with true, while equal numbers resume them with false.
            long currentInternalNo = Foundation.instance().appTools().internalNo();
            long lastInternalNo = upgradeService.getCurrentInternalNo();
            boolean isAppUpgrade = currentInternalNo != lastInternalNo;
            // The listener hears the result before the new number is stored; if config is null
            // this line throws NullPointerException, which the RuntimeException handler below
            // logs, so no handler is resumed.
            if (config.getUpgradeListener() != null) {
                config.getUpgradeListener().onUpgradeFinished(isAppUpgrade);
            }
            Logger2.info("Upgrade.Volantis", "isAppUpgrade:%s, lastInternalNo:%s, currentInternalNo:%s", isAppUpgrade, lastInternalNo, currentInternalNo);
            if (isAppUpgrade) {
                // Storing the number means the next start of the same build reports no upgrade.
                upgradeService.setCurrentInternalNo(currentInternalNo);
                updateUpgradeState(true);
                if (null != upgradeCallback) {
                    upgradeCallback.onInstallComplete(true);
                }
            } else {
                updateUpgradeState(false);
                if (null != upgradeCallback) {
                    upgradeCallback.onInstallComplete(false);
                }
            }

        } catch (RuntimeException e) {
            Logger2.error("Upgrade.Volantis", "[initVolantis] init error", e);
            e.printStackTrace();
        }
    }

    private void updateUpgradeState(boolean isAppUpgrade) {
        if (null != tinkerPatchHandler) {
            tinkerPatchHandler.resumePatch(isAppUpgrade);
        }
        if (null != efixPatchHandler) {
            efixPatchHandler.resumePatch(isAppUpgrade);
        }
    }


    public void checkPatchUpgrade() {

        // Nothing happens before initWithConfig has set a config, or when no patch tasks were
        // added.
        if (null == config) {
            return;
        }
        if (config.getPatchTasks() == null || config.getPatchTasks().isEmpty()) {
            return;
        }
        ThreadPool
                .getInstance()
                .ioTask(ThreadBiz.Upgrade, "Volantis#checkPatchUpgrade", new Runnable() {

                    @Override
                    public void run() {
                        // Resets both handlers before their versions are read below; failures
                        // there are swallowed so the request still goes out.
                        checkPatchApplyStatus();

                        String commitId = PatchCommitIdProvider.getInstance(context).getCommitId();
                        // A missing handler reports version 0 to the server.
                        long tinkerVersion = tinkerPatchHandler != null ? tinkerPatchHandler.getPatchVersion() : 0;
                        long patchVersion = efixPatchHandler != null ? efixPatchHandler.getPatchVersion() : 0;
                        PatchRequester.getInstance().requestPatchUpgrade(commitId, tinkerVersion, patchVersion, params, new QuickCall.Callback<List<PatchUpgradeInfo>>() {

                            @Override
                            public void onFailure(IOException e) {
                                Logger2.error("Upgrade.Volantis", "[checkPatchUpgrade] failed!", e);
                                // Request failures are reported only through the Tinker handler,
                                // via reportStage.
                                reportStage(PatchStage.FAILED);
                            }

                            @Override
                            public void onResponse(Response<List<PatchUpgradeInfo>> response) {
                                if (!response.isSuccessful()) {
                                    Logger2.error("Upgrade.Volantis", "[checkPatchUpgrade] unsuccessful!");
                                    reportStage(PatchStage.FAILED);
                                    return;
                                }

                                List<PatchUpgradeInfo> infoList = response.body();
                                if (infoList == null) {
                                    Logger2.error("Upgrade.Volantis", "[checkPatchUpgrade] data is null!");
                                    // A successful response with no body is reported as DATA_NULL
                                    // rather than FAILED.
                                    reportStage(PatchStage.DATA_NULL);
                                    return;
                                }

                                Logger2.info("Upgrade.Volantis", "[checkPatchUpgrade] response: %s", infoList);

                                // Entries are scanned in server order; the first non-null entry
                                // whose type has a registered handler is dispatched and the loop
                                // stops, so at most one patch is handled per check. For example,
                                // [EFIX, TINKER] with both handlers set handles only the EFIX
                                // entry, and entries whose type has no handler are skipped.
                                Iterator iterator = SafeCollections.iterator(infoList);
                                while (iterator.hasNext()) {
                                    PatchUpgradeInfo info = (PatchUpgradeInfo) iterator.next();
                                    if (null == info) {
                                        continue;
                                    }

                                    if (info.type == PatchType.TINKER.code && null != tinkerPatchHandler) {
                                        tinkerPatchHandler.handlePatch(info);
                                        break;
                                    } else if (info.type == PatchType.EFIX.code && null != efixPatchHandler) {
                                        efixPatchHandler.handlePatch(info);
                                        break;
                                    }
                                }
                            }
                        });
                    }
                });
    }


    /**
     * Only the Tinker handler hears request outcomes, always with 0 as the second argument;
     * without a Tinker handler the stage is dropped.
     */
    private void reportStage(PatchStage patchStage) {
        if (null != tinkerPatchHandler) {
            tinkerPatchHandler.onPatchRequestResult(patchStage, 0);
        }
    }

    private void checkPatchApplyStatus() {
        Logger2.info("Upgrade.Volantis", "[startCheckPatch] check patch apply status");

        try {

            if (null != tinkerPatchHandler) {
                tinkerPatchHandler.onReset();
            }

            if (null != efixPatchHandler) {
                efixPatchHandler.onReset();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards checkUpgrade(false) to the upgrade callback; like the methods below, it does
     * nothing when none was configured.
     */
    public void dismissUpgrade() {
        if (null != upgradeCallback) {
            upgradeCallback.checkUpgrade(false);
        }

    }

    public void showUpgrade(Activity activity) {
        if (null != upgradeCallback) {
            // Wraps the activity in a new AppUpgradeHost and passes null as the second argument.
            upgradeCallback.checkUpgradeManual(new AppUpgradeHost(activity), null);
        }
    }

    public boolean tryShowUpgrade(Activity activity, Map<String, String> popTracker) {
        if (null != upgradeCallback) {
            return upgradeCallback.showPendingUpgrade(activity, popTracker);
        }

        // False when no upgrade callback is configured.
        return false;
    }

    public void startUpgrade() {
        if (null != upgradeCallback) {
            upgradeCallback.clear();
        }
    }

}
