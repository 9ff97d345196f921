/*
 * Starts the upgrade and patch SDK on an IO thread: init posts initUpgradeSdk, which installs the
 * config-switch host and builds an UpgradeManager. The manager gets an app upgrade handler, a
 * patch task under the Tinker code and one under the EFIX code, then a patch check is requested.
 * Downloaded Tinker-code patches are applied, and rollbacks run on a further IO task. Upgrade
 * prompts pass through onUpgradeShow, which dispatches the event, adjusts the silent flag or the
 * Force/Normal label, and reports events 2 to 4. Install intents get a media store, provider or
 * file URI depending on SDK level.
 */
package com.valdanor.startup.initTask;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.melvetor.android.common.util.NetworkUtils;
import com.android.efix.load.EfixPatchManager;
import com.tencent.mars.xlog.PLog;
import com.valdanor.app_upgrade.AppUpgradeImpl;
import com.valdanor.app_upgrade.DialogStyle;
import com.valdanor.app_upgrade.InstallHandler;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.basiccomponent.iris.ConfigSwitch;
import com.valdanor.basiccomponent.iris.IrisConfigManager;
import com.valdanor.basiccomponent.iris.env.IrisDownloader;
import com.valdanor.basiccomponent.iris.env.IrisHost;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.utils.AppUpgradeEventHandler;
import com.valdanor.foundation.uikit.utils.DeliverUpgradeProvider;
import com.valdanor.foundation.uikit.utils.FileUriUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.patch.PatchListener;
import com.valdanor.pinduoduo.patch.PatchType;
import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.volantis.report.PatchAction;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.volantis.UpgradeManager;
import com.valdanor.pinduoduo.volantis.VolantisConfig;
import com.valdanor.pinduoduo.volantis.kenit.KenitPatchManager;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.core.log.Logger2;

import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeInitTask implements InitTask {
    /**
     * Runs inside the IO task posted by init. The host is installed first, then the download
     * service is pointed at ConfigSwitch, and only then is the manager built.
     */
    private void initUpgradeSdk(final Context context) {
        // Host rules: enabled only on a mobile network, and logging only while the app is in the
        // foreground. Every URL and type is rejected, every path is accepted, and no Iris config
        // or downloader is supplied. The HTTP client and URL skipping fall back to the interface
        // defaults.
        ConfigSwitch.init(new IrisHost() {
            @Override
            public boolean isEnabled() {
                return NetworkUtils.isMobileNetwork(PddActivityThread.getApplication());
            }

            @Override
            public OkHttpClient getHttpClient() {
                return IrisHost.super.getHttpClient();
            }

            @Override
            public boolean shouldSkipUrl(String url) {
                return IrisHost.super.shouldSkipUrl(url);
            }

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public boolean isLogEnabled() {
                return Foundation.instance().appTools().isForeground();
            }

            @Override
            public boolean isUrlAllowed(String url) {
                return false;
            }

            @Override
            public boolean isPathAllowed(String path) {
                return true;
            }

            @Override
            public boolean isTypeAllowed(String type) {
                return false;
            }

            @Override
            public IrisConfigManager.IrisConfig getIrisConfig() {
                return null;
            }

            @Override
            public IrisDownloader getDownloader() {
                return null;
            }
        });
        IrisDownloadService.getInstance().setCallerManagerClass(ConfigSwitch.class);

        // Only the download and rollback callbacks do anything; patch actions and upgrade info are
        // ignored.
        PatchListener patchListener = new PatchListener() {
            @Override
            public void onPatchAction(PatchAction patchAction) {
            }

            @Override
            public void onPatchDownload(String path, long cost) {
                Logger2.info("Pdd.UpgradeInitTask", "onPatchDownload");
                // Hands the downloaded patch file path straight to the patch helper, using the
                // captured application context.
                KenitHelper.applyPatch(context, path);
            }

            @Override
            public void onUpgradeInfo(PatchUpgradeInfo upgradeInfo) {

            }

            @Override
            public void onRollBackPatch() {
                // Rollback is posted to an IO task, so the callback does not wait for the patch to
                // be removed.
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "UpgradeInitTask#onRollBackPatch", new Runnable() {
                    @Override
                    public void run() {
                        Logger2.info("Pdd.UpgradeInitTask", "onRollBackPatch");
                        KenitHelper.rollbackPatch(context);
                    }
                });
            }
        };

        // Configuration is chained in order: the app upgrade impl with onUpgradeShow as show hook,
        // a dialog style and the install handler. Then comes a patch task keyed by the Tinker code
        // with patchListener, and one keyed by the EFIX code with no listener.
        final UpgradeManager upgradeManager = UpgradeManager.getInstance(context).initWithConfig(new VolantisConfig().setUpgradeManager(AppUpgradeImpl.getInstance(context), (type, appUpgradeInfo, configParams) -> onUpgradeShow(type, appUpgradeInfo, configParams), new DialogStyle().setWidth(R.drawable.deliver_logo).setHeight(R.drawable.bg_red_btn), createUpgradeCallback()).addPatchTask(Integer.valueOf(PatchType.TINKER.code), KenitPatchManager.getInstance(context), patchListener, null).addPatchTask(Integer.valueOf(PatchType.EFIX.code), EfixPatchManager.getInstance(context), null, null));
        // The patch check is triggered on the same IO thread right after the manager is
        // configured.
        upgradeManager.checkPatchUpgrade();
    }

    /**
     * Show hook for each upgrade event; it logs and dispatches the event before any other step.
     * Event 1 with info sets the static silent flag, and event 2 with info relabels upgradeType
     * from the isManual flag. Any non-null info is then reported, and the hook returns false in
     * every case.
     */
    private static boolean onUpgradeShow(int event, AppUpgradeInfo appUpgradeInfo, Map configParams) {
        PLog.i("Pdd.UpgradeInitTask", "UpgradeShow event=%s,appUpgradeInfo=%s", event, (appUpgradeInfo == null) ? "null" : appUpgradeInfo.toString());
        AppUpgradeEventHandler.getInstance().dispatchUpgradeEvent(event, appUpgradeInfo);

        if (event == 1 && appUpgradeInfo != null) {
            // The static silent flag is only ever set here, never cleared.
            AppUpgradeEventHandler.isSilent = true;
        }

        if (event == 2 && appUpgradeInfo != null) {
            PLog.i("Pdd.UpgradeInitTask", "UpgradeShow isfore:" + AppUpgradeEventHandler.getInstance().isManual);
            // A manual check labels the prompt Force, which reportUpgradeShow then maps to
            // the force alert code (eventCodeA).
            appUpgradeInfo.upgradeType = AppUpgradeEventHandler.getInstance().isManual ? "Force" : "Normal";
        }
        // Null info skips reporting, because the report reads upgradeType and version from it.
        if (appUpgradeInfo != null)
            reportUpgradeShow(event, appUpgradeInfo);
        return false;
    }

    @Override
    public void init(final Application application) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "UpgradeInitTask#init", new Runnable() {
            @Override
            public void run() {
                initUpgradeSdk(application.getApplicationContext());
            }
        });
    }

    /**
     * The install handler delegates to setInstallIntentData, which sets the intent's URI flags,
     * data URI and MIME type.
     */
    private InstallHandler createUpgradeCallback() {
        return new InstallHandler() {
            @Override
            public void install(Context activity, Intent intent, String type, File file, boolean isUpgrade) {
                UpgradeInitTask.setInstallIntentData(activity, intent, type, file, isUpgrade);
            }
        };
    }

    /**
     * URI flags are added before the data is set, and the type string is used unchanged as the
     * MIME type.
     */
    private static void setInstallIntentData(Context activity, Intent intent, String type, File file, boolean isUpgrade) {
        FileUriUtils.addUriFlags(intent, true, isUpgrade);
        intent.setDataAndType(getInstallUri(activity, file), type);
    }

    private static Uri getInstallUri(Context context, File file) {
        // Above Android 9 a media store path is mapped to its content URI by the trailing id
        if (file != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.P && isMediaStoreUri(SafeCollections.getPath(file))) {
            Uri tempUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(tempUri, SafeIndexUtils.safeSubstring(SafeCollections.getPath(file), SafeCollections.lastIndexOf(SafeCollections.getPath(file), "/") + 1));
        } else {
            // Other paths, or API 24 to 28, resolve through the upgrade provider; below API 24 a
            // plain file URI is used.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getProviderUri(context, file) : Uri.fromFile(file);
        }
    }

    private static boolean isMediaStoreUri(String path) {
        // A plain substring match, so the segment may appear anywhere in the path.
        return path.contains("media/external/images/media");
    }

    private static Uri getProviderUri(Context context, File targetFile) {
        // Resolves the file through the upgrade provider under a fixed authority string.
        return DeliverUpgradeProvider.getUriForFile(context, "com.valdanor.deliver.upgrade.provider", targetFile);
    }

    /**
     * Reports only events 2, 3 and 4; other events just log. alert_use is eventCodeA when
     * upgradeType is exactly Force and eventCodeB otherwise. Events 3 and 4 also carry action 3 or
     * 1, and report_params holds the local and new version. Example: event 4 labelled Normal sends
     * alert_use eventCodeB with action 1.
     */
    public static void reportUpgradeShow(int event, AppUpgradeInfo appUpgradeInfo) {
        PLog.i("Pdd.UpgradeInitTask", "UpgradeShow 1stat and 2report for frequency control");
        if (event == 2 || event == 3 || event == 4) {
            JSONObject jsonObject = new JSONObject();
            JSONObject params = new JSONObject();
            // A JSON failure is only printed, and whatever was filled in before it is still
            // posted.
            try {
                int eventCode;
                if (SafeCollections.safeEquals("Force", appUpgradeInfo.upgradeType)) {
                    eventCode = AppUpgradeEventHandler.eventCodeA;
                } else {
                    eventCode = AppUpgradeEventHandler.eventCodeB;
                }

                if (event == 2) {
                    jsonObject.put("alert_use", eventCode);
                    params.put("local_version", AppBuildInfo.getVersionName());
                    params.put("new_version", appUpgradeInfo.version);
                    PLog.i("Pdd.UpgradeInitTask", "EVENT_ALERT_SHOW alert_use: " + eventCode);
                } else {
                    jsonObject.put("alert_use", eventCode);
                    jsonObject.put("action", (event == 3) ? 3 : 1);
                    params.put("local_version", AppBuildInfo.getVersionName());
                    params.put("new_version", appUpgradeInfo.version);
                }
                jsonObject.put("report_params", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The response feeds logs only: raw failures log the message, and parsed results log
            // the error code when an entity came back.
            HttpUtils.postJsonBody("/api/logistics_roubaix/alert/read", null, jsonObject.toString(), new ParsedCallback<BaseHttpEntity>() {
                @Override
                public void onRawResult(int errorCode, String errorMsg) {
                    PLog.e("Pdd.UpgradeInitTask", "read errorMsg: " + errorMsg);
                }

                @Override
                public void onResult(int httpCode, BaseHttpEntity data) {
                    if (data != null) {
                        PLog.i("Pdd.UpgradeInitTask", "response code: " + data.errorCode);
                    }
                }
            });
        }
    }
}
