/*
 * Runs the whole upgrade flow from one process-wide instance. checkUpgrade and checkUpgradeManual
 * ask the HTTP client for an AppUpgradeInfo and persist its subType and internalNo. A silent
 * upgrade is then submitted as a Wi-Fi-only download; any other upgrade goes to the upgrade dialog
 * on the main thread. handleAppDownloadComplete either installs the package or shows the dialog,
 * and showPendingUpgrade shows a dialog that was stored while no activity was recorded. At each
 * step the UpgradeListener can take over by returning true from onAppUpgradeEvent, and the shared
 * fields activityRef, pendingInfo and pendingParams link the asynchronous callbacks to the current
 * page.
 */
package com.valdanor.app_upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.upgrade.download.DownloadManager;
import com.valdanor.pinduoduo.upgrade.download.DownloadManager.DownloadTask;
import com.valdanor.pinduoduo.upgrade.download.DownloadTaskImpl;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.upgrade.util.EventReporter;
import com.valdanor.pinduoduo.upgrade.util.FileMd5Util;
import com.valdanor.app_upgrade.request.AppUpgradeHttpClient;
import com.valdanor.app_upgrade.request.AppUpgradeReporter;
import com.valdanor.app_upgrade.request.ReportEvent;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.ui.UpgradeViewHolder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AppUpgradeImpl implements AppUpgrade {
    private final Context context;
    private final DownloadManager downloadManager;
    /**
     * The field is volatile so that the double-checked locking in getInstance never publishes a
     * partly built instance.
     */
    private volatile static AppUpgradeImpl instance;
    // 记录最新的 Activity
    private WeakReference<Activity> activityRef;
    /**
     * 记录静默下载完成的 UpgradeInfo，onResume 时弹窗提示
     */
    private AppUpgradeInfo pendingInfo;
    /**
     * 页面事件上报统计信息
     */
    private Map<String, String> pendingParams;
    /**
     * 请求参数集合
     */
    private Map<String, Object> requestParams;
    /**
     * 是否开启流控
     */
    private boolean flowControlEnabled = AbTestManager.getAbTest().isFlowControl("ab_upgrade_lastReqInternalNo_5580", false);
    /**
     * 外部应用设置的弹窗样式
     */
    private DialogStyle dialogStyle;
    /**
     * 外部应用设置的 安装handler，用于自定义安装过程
     */
    private InstallHandler installHandler;
    /**
     * 外部设置的 监听器，用于升级事件前的处理，如统计数据，更新UI等。
     */
    private UpgradeListener listener;
    /**
     * 本地数据持久化工具类
     */
    UpgradeConfig upgradeStore = new UpgradeConfig();

    /**
     * The DownloadTaskImpl is created once, so every check and install shares the same download
     * manager and the same download ids.
     */
    private AppUpgradeImpl(Context context) {
        this.context = context;
        downloadManager = new DownloadTaskImpl(context);
    }

    /**
     * Only the first call's context is used. Later calls return the existing instance and ignore
     * their argument.
     */
    public static AppUpgradeImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (AppUpgradeImpl.class) {
                if (instance == null) {
                    instance = new AppUpgradeImpl(context);
                }
            }
        }
        return instance;
    }

    /**
     * 移除记录的状态
     */
    @Override
    public void onInstallComplete(boolean installSuccess) {
        // On success, the installed versionCode is compared with the build number that installApp
        // recorded. For example, if buildNo 500 was stored and 500 is now installed, the marker is
        // cleared and "install ok" is reported exactly once. If 499 is installed instead, nothing
        // is reported and the marker stays.
        if (installSuccess) {
            try {
                PackageManager pm = getContext().getPackageManager();
                String packageName = getContext().getPackageName();
                PackageInfo self = pm.getPackageInfo(packageName, 0);
                int currentVer = self.versionCode;
                // Only when flow control is off does a finished install forget the last request
                // internalNo.
                if (!flowControlEnabled) {
                    upgradeStore.clearLastReqInternalNo();
                }
                upgradeStore.setAppVersion(currentVer);
                if (upgradeStore.getInstallingAppVersion() == currentVer) {
                    upgradeStore.clearInstallingAppVersion();
                    Map<String, String> tags = new HashMap<>();
                    tags.put("current_version", currentVer + "");
                    tags.put("tag", "appUpgradeReport");
                    EventReporter.report(10295L, null, tags, null, null);
                    AppUpgradeReporter.getInstance(context).reportInstallOk(currentVer);
                    Logger2.i("Upgrade.PDDAppUpgradeImpl", "upgrade install ok");
                }
                Logger2.i("Upgrade.PDDAppUpgradeImpl", "应用升级");
            } catch (Exception e) {
                // Lookup failures are swallowed here so that finishDownload and the picture
                // download below still run.
                e.printStackTrace();
            }
        }
        // This runs for both successful and failed installs and always uses the stored download
        // id.
        downloadManager.finishDownload(installSuccess, upgradeStore.getDownloadId());
        PictureDownloader.downloadPicture(context);
    }

    Context getContext() {
        return context;
    }

    @Override
    public void setListener(UpgradeListener upgradeListener) {
        listener = upgradeListener;
    }

    /**
     * A package is installed only if its MD5 matches info.md5 and its versionCode is not lower
     * than the running app's. If either check fails, the file is marked for deletion at VM exit
     * rather than deleted now, and the method returns. A null info.md5 throws here, which ends in
     * the catch block's toast.
     */
    private void installApp(DownloadTask downloadTask, AppUpgradeInfo info) {
        try {
            File file = new File(downloadTask.path);
            if (!info.md5.equalsIgnoreCase(FileMd5Util.md5(file))) {
                Logger2.i("Upgrade.PDDAppUpgradeImpl", "intall app md5 error");
                file.deleteOnExit();
                return;
            }
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(downloadTask.path,
                    PackageManager.GET_ACTIVITIES);
            PackageInfo currentPackageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // An equal versionCode passes this check. An archive that PackageManager cannot parse
            // gives null and is rejected.
            if (packageInfo == null || packageInfo.versionCode < currentPackageInfo.versionCode) {
                file.deleteOnExit();
                Logger2.i("Upgrade.PDDAppUpgradeImpl", "versionCode error");
                return;
            }
            Logger2.i("Upgrade.PDDAppUpgradeImpl",
                    "upgrade begin installApp buildNo" + info.buildNo);
            AppUpgradeReporter.getInstance(context).report(ReportEvent.InstallBegin, info);
            // The buildNo is stored before the installer starts so that onInstallComplete can
            // match it against the version that ends up installed.
            upgradeStore.setInstallingAppVersion(info.buildNo);
            File realFile = new File(downloadTask.path);
            Logger2.i("Upgrade.PDDAppUpgradeImpl",
                    "upgrade Info.fileName：" + downloadTask.path + "  , downloadInfo.totalBytes:" + downloadTask.totalBytes + "  , real file totalBytes:" + realFile.length());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The handler is called in addition to the default start below, not instead of it. It
            // receives the intent before FLAG_ACTIVITY_NEW_TASK is added. Without one, the intent
            // carries the package file's own URI.
            if (installHandler != null)
                installHandler.install(context, intent, "application/vnd.android.package-archive", realFile, false);
            else
                intent.setDataAndType(Uri.fromFile(realFile), "application/vnd.android.package-archive");
            // Below API 24 the installer reads the file through a file URI, so the file is made
            // world-readable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // 低版本系统下让安装程序可以读取该安装包
                realFile.setReadable(true, false);
            }
            // NEW_TASK is required because the singleton's context is not necessarily an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SensitiveApiGuard.startActivitySafe(context, intent);
        } catch (Exception e) {
            // Any failure in the checks or in starting the installer ends here. The toast is shown
            // on whichever thread called installApp.
            Toast.makeText(context, R.string.start_activity_error, Toast.LENGTH_SHORT).show();
            Logger2.e("Upgrade.PDDAppUpgradeImpl",
                    "install app error: " + SafeCollections.getStackTraceString(e));
        }
    }

    /**
     * 具体执行升级时返回
     */
    void handleAppDownloadComplete(final boolean success, final AppUpgradeInfo info,
                                   final DownloadTask task) {
        Logger2.i("Upgrade.PDDAppUpgradeImpl", "upgrade handleAppDownloadComplete, success:" + success);
        // A failed download is only logged. No listener event or dialog follows.
        if (!success) {
            return;
        }
        // Event code 5 lets the listener take over a finished download before any install or
        // dialog happens.
        if (notifyUpgradeEvent(5, info, null)) {
            return;
        }
        // The rest of the work is posted to the main thread because it may build a dialog or start
        // an activity. A silent upgrade waits for the user, while any other upgrade installs
        // immediately.
        ThreadPool.getInstance().newMainHandler(ThreadBiz.Upgrade).post(
                "PDDAppUpgradeImpl#handleAppDownloadComplete", new Runnable() {
                    @Override
                    public void run() {
                        if (info.isSilenceEnabled()) {
                            showOrStorePending(info, task);
                        } else {
                            installApp(task, info);
                        }
                    }
                });
    }

    /**
     * 点击弹窗
     */
    private void onAlertClick(AppUpgradeInfo info, boolean isCancel, Map<String, String> eventMap) {
        Logger2.i("Upgrade.PDDAppUpgradeImpl", "upgrade onAlertClick");
        // The listener's return value is ignored here, so the listener can observe a click or a
        // cancel but cannot stop what follows it.
        AppUpgradeReporter.getInstance(context).report(
                isCancel ? ReportEvent.AlertCancel : ReportEvent.AlertClick, info);
        notifyUpgradeEvent(isCancel ? 4 : 3, info, eventMap);
    }

    /**
     * 显示升级弹窗
     */
    private void showUpgradeDialog(Activity activity, final AppUpgradeInfo info, DownloadTask downloadTask, final Map<String, String> eventMap) {
        // A dialog is never attached to a finishing or destroyed activity.
        if (activity.isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return;
        }
        final UpgradeConfig store = UpgradeConfig.getInstance();
        // A negative alertPeriod never shows the dialog, and zero always shows it. A positive
        // value is multiplied by 60 and added to the last alert time. For example, with last 1000
        // and period 10, the dialog is blocked until serverTime reaches 1600.
        if (info.alertPeriod < 0) {
            // 不弹窗
            return;
        } else if (info.alertPeriod > 0) {
            // alertPeriod 为弹窗间隔
            if (store.getLastAlertTime() + info.alertPeriod * 60 > info.serverTime) {
                return;
            }
        }
        // The alert time is recorded before the listener is asked, so a listener that takes over
        // still restarts the alert period.
        store.setLastAlertTime(info.serverTime);
        // Event code 2 stops the dialog only for non-manual upgrades. A manual check always shows
        // its dialog after the listener has been notified.
        if (notifyUpgradeEvent(2, info, eventMap) && !info.isManualUpgrade()) {
            return;
        }

        final UpgradeViewHolder holder = new UpgradeViewHolder(activity, info);
        // A DialogStyle value of -1 means "not set" and leaves the holder's default.
        if (dialogStyle != null) {
            if (dialogStyle.getWidth() != -1) {
                holder.setPictureResource(dialogStyle.getWidth());
            }
            if (dialogStyle.getHeight() != -1) {
                holder.setInstallButtonBackground(dialogStyle.getHeight());
            }
        }

        final Dialog dialog = new Dialog(activity, R.style.Theme_Transparent);
        dialog.setContentView(holder.getRootView());
        dialog.show();

        // This one-shot layout listener caps the dialog at 65% of the screen height and sets its
        // width to 85.3% of the screen width. On a 1080×1920 display that gives a maximum height
        // of 1248 and a width of 921.
        holder.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed before the window is resized so that the new
                        // layout does not trigger it again.
                        holder.getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int rootOriginHeight = holder.getRootView().getMeasuredHeight();
                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams layoutParams = window.getAttributes();
                        WindowManager wm = activity.getWindowManager();
                        DisplayMetrics metrics = new DisplayMetrics();
                        SafeSystemCalls.safeGetMetrics(wm.getDefaultDisplay(), metrics);
                        int maxWidth = metrics.widthPixels;
                        int maxHeight = (int) (metrics.heightPixels * 0.65);
                        if (rootOriginHeight > maxHeight) {
                            layoutParams.height = maxHeight;
                        } else {
                            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        }
                        layoutParams.width = (int) (maxWidth * 0.853);
                        window.setAttributes(layoutParams);
                        window.setBackgroundDrawableResource(android.R.color.transparent);
                    }
                });

        /*
         * 弹窗成功后，将 pendingInfo 置空，防止该弹窗再次弹出。
         */
        pendingInfo = null;
        Logger2.i("Upgrade.PDDAppUpgradeImpl", "upgrade doShowAppUpgrade");
        AppUpgradeReporter.getInstance(activity).report(ReportEvent.AlertShow, info);
        // 强制升级时没有关闭按钮或点击取消
        if (SafeCollections.safeEqualsIgnoreCase("Force", info.upgradeType)) {
            holder.hideExtraViews();
            dialog.setCancelable(false);
        } else {
            holder.setCloseClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    onAlertClick(info, true, eventMap);
                }
            });
        }
        // Without a task passed in, the task is looked up by the download id stored in
        // UpgradeConfig.
        DownloadTask downTask = downloadTask;
        if (downTask == null) {
            DownloadManager dm = downloadManager;
            downTask = dm.getTask(store.getDownloadId());
        }
        final DownloadTask currentTask = downTask;
        // If a downloaded package exists, the button installs it. Otherwise the click starts a
        // prompted download.
        if (currentTask != null && currentTask.downloaded) {
            holder.setInstallText();
            holder.setInstallClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger2.i("Upgrade.PDDAppUpgradeImpl", "已经存在安装包");

                    onAlertClick(info, false, eventMap);
                    if (!SafeCollections.safeEquals("Force", info.upgradeType)) {
                        dialog.dismiss();
                    }
                    // check md5
                    if (!TextUtils.isEmpty(info.md5)
                            && SafeCollections.safeEqualsIgnoreCase(info.md5, FileMd5Util.md5(new File(currentTask.path)))) {
                        installApp(currentTask, info);
                    } else {
                        Logger2.i("Upgrade.PDDAppUpgradeImpl", "md5 error");
                        downloadManager.cancelDownloads(new String[]{store.getDownloadId()});
                        startPromptDownload(info);
                    }
                }
            });
        } else {
            holder.setInstallClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAlertClick(info, false, eventMap);
                    if (!SafeCollections.safeEquals("Force", info.upgradeType)) {
                        dialog.dismiss();
                    }
                    startPromptDownload(info);
                }
            });
        }
    }

    /**
     * 在后台开始下载并提示用户
     */
    private void startPromptDownload(final AppUpgradeInfo info) {
        // The download is submitted on an IO thread with wifiOnly set to false, unlike silent
        // downloads. The toast shows immediately on the calling thread.
        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "PDDAppUpgradeImpl#startPromptDownload", new Runnable() {
            @Override
            public void run() {
                startDownload(info, false);
            }
        });
        Toast.makeText(context, R.string.strUpgradeStartDownload, Toast.LENGTH_SHORT).show();
    }

    /**
     * Upgrade 事件通知
     */
    private boolean notifyUpgradeEvent(int event, AppUpgradeInfo info, Map<String, String> eventReportAttributes) {
        // With no listener, every event returns false and the default flow continues.
        return listener != null
                && listener.onAppUpgradeEvent(event, info, eventReportAttributes);
    }

    /**
     * 展示或者记录待展示的升级弹窗。
     * <p>
     * 若记录的 Activity 仍存在则直接弹窗；否则记录该 UpgradeInfo，待下次 onResume 时再弹窗。
     */
    private void showOrStorePending(AppUpgradeInfo info, DownloadTask downloadTask) {
        // activityRef is set only by showPendingUpgrade when nothing is pending, and clear() drops
        // it. The matching pendingParams become the dialog's event attributes.
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                showUpgradeDialog(activity, info, downloadTask, pendingParams);
                return;
            }
        }
        // A newer info overwrites an older pending one, so only the latest upgrade waits for the
        // next showPendingUpgrade.
        pendingInfo = info;
    }

    @Override
    public void checkUpgrade(boolean activeCheck) {
        // The last stored internalNo is sent with each request.
        AppUpgradeHttpClient.getInstance().requestUpgrade(activeCheck, requestParams, new QuickCall.Callback<AppUpgradeInfo>() {
            @Override
            public void onFailure(IOException e) {
                // A transport failure only sends event code -1, and its result is ignored.
                notifyUpgradeEvent(-1, null, null);
            }

            @Override
            public void onResponse(Response<AppUpgradeInfo> response) {
                // If the listener does not handle an unsuccessful response, the method still reads
                // the body. A null body then falls into the "already latest" branch below.
                if (!response.isSuccessful()) {
                    // 请求失败的case（http code 不成功等）
                    Logger2.i("Upgrade.PDDAppUpgradeImpl", "upgrade onResponse not successful:" + response.toString());
                    if (notifyUpgradeEvent(-1, null, null)) {
                        return;
                    }
                }
                final AppUpgradeInfo upgradeInfo = response.body();
                // 最新版本的buildNo 小于 当前手机上app版本
                if (upgradeInfo == null || upgradeInfo.buildNo <= 0 || upgradeInfo.buildNo < upgradeStore.getAppVersion()) {
                    notifyUpgradeEvent(1, null, null);
                    // 已经是最新版本
                    return;
                }
                Logger2.i("Upgrade.PDDAppUpgradeImpl", upgradeInfo.toString());
                // The internalNo is stored before the listener is asked, so the next request
                // carries it even if the listener takes over.
                upgradeStore.setLastReqInternalNo(upgradeInfo.internalNo);
                saveUpgradeInfo(upgradeInfo);

                if (notifyUpgradeEvent(1, upgradeInfo, null)) {
                    return;
                }

                // A silent download is submitted Wi-Fi-only from the callback thread. Any other
                // upgrade is routed to the main thread for a dialog.
                if (upgradeInfo.isSilenceEnabled()) {
                    startDownload(upgradeInfo, true);
                } else {
                    ThreadPool.getInstance().newMainHandler(ThreadBiz.Upgrade).post(
                            "PDDAppUpgradeImpl#doCheckAppUpgrade", new Runnable() {
                                @Override
                                public void run() {
                                    showOrStorePending(upgradeInfo, null);
                                }
                            });
                }
            }
        }, upgradeStore.getLastReqInternalNo());
    }

    @Override
    public boolean showPendingUpgrade(Activity activity, Map<String, String> eventReportAttributes) {
        // When nothing is pending, this only records the page for later and returns false. When
        // something is pending, activityRef is left unchanged. pendingInfo is cleared only after a
        // dialog is actually shown, so a dialog blocked by alertPeriod stays pending and this
        // method keeps returning true.
        if (pendingInfo == null) {
            activityRef = new WeakReference<Activity>(activity);
            pendingParams = eventReportAttributes;
            return false;
        }
        showUpgradeDialog(activity, pendingInfo, null, eventReportAttributes);
        return true;
    }

    @Override
    public void checkUpgradeManual(final AppUpgradeHost host, final Map<String, String> eventReportAttributes) {
        // The "checking" toast is cancelled on every response. On failure it is cancelled only
        // when the listener does not handle event code -1.
        final Toast toast = Toast.makeText(context, R.string.strToastCheckingUpgrade, Toast.LENGTH_SHORT);
        toast.show();
        AppUpgradeHttpClient.getInstance().requestUpgrade(true, requestParams, new QuickCall.Callback<AppUpgradeInfo>() {
            @Override
            public void onFailure(IOException e) {
                Logger2.e("Upgrade.PDDAppUpgradeImpl", "upgrade checkAppUpgradeManual onFailure:" + e.getMessage());
                if (notifyUpgradeEvent(-1, null, eventReportAttributes)) {
                    return;
                }
                toast.cancel();
                Activity activity = host.getActivity();
                // The activity is read first, but the toast is shown only while the host is still
                // usable.
                if (!host.isUnavailable()) {
                    Toast.makeText(activity, R.string.strToastCheckUpgradeError, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onResponse(Response<AppUpgradeInfo> response) {
                toast.cancel();
                // Unlike checkUpgrade, an unsuccessful response always stops here after event code
                // -1.
                if (!response.isSuccessful()) {
                    //请求失败的case（http code 不成功等）
                    Logger2.i("Upgrade.PDDAppUpgradeImpl", "upgrade onResponse not successful:" + response.toString());
                    notifyUpgradeEvent(-1, null, eventReportAttributes);
                    return;
                }
                AppUpgradeInfo upgradeInfo = response.body();
                Activity activity = host.getActivity();
                if (upgradeInfo == null || upgradeInfo.buildNo <= 0 || upgradeInfo.buildNo < upgradeStore.getAppVersion()) {
                    // 已经是最新版本
                    if (notifyUpgradeEvent(1, null, eventReportAttributes)) {
                        return;
                    }
                    Logger2.i("Upgrade.PDDAppUpgradeImpl", "upgrade already latest version");
                    if (!host.isUnavailable()) {
                        Toast.makeText(activity, R.string.strToastYourAreTheLatestVersion, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                upgradeStore.setLastReqInternalNo(upgradeInfo.internalNo);
                // 本次返回的升级信息中，alertPeriod 强制设为0（无静默升级弹窗时间间隔）； silence 强制设为 Never（无升级应用包下载和安装静默升级）；UpgradeType 为手动升级
                upgradeInfo.alertPeriod = 0;
                upgradeInfo.silence = "Never";
                upgradeInfo.upgradeType = "Manual";
                // 持久化升级信息的 subType 与 internalNo
                saveUpgradeInfo(upgradeInfo);
                Logger2.i("Upgrade.PDDAppUpgradeImpl", "upgrade new version found, info.buildNo:" + upgradeInfo.buildNo);
                if (notifyUpgradeEvent(1, upgradeInfo, eventReportAttributes)) {
                    return;
                }
                // Even with an available host, showUpgradeDialog can still skip the dialog if the
                // activity is finishing or the listener takes over a non-manual upgrade.
                if (!host.isUnavailable()) {
                    showUpgradeDialog(activity, upgradeInfo, null, eventReportAttributes);
                }
            }
        }, upgradeStore.getLastReqInternalNo());
    }

    @Override
    public void setDialogStyle(DialogStyle dialogStyle) {
        this.dialogStyle = dialogStyle;
    }

    @Override
    public void setInstallHandler(InstallHandler installHandler) {
        this.installHandler = installHandler;
    }

    /**
     * 移除记录的activity
     */
    @Override
    public void clear() {
        // pendingInfo survives this call, so a stored upgrade is still shown on the next
        // showPendingUpgrade.
        activityRef = null;
        pendingParams = null;
    }

    private void saveUpgradeInfo(AppUpgradeInfo info) {
        upgradeStore.setUpgradeSubType(info.subType);
        upgradeStore.setUpgradeInternalNo(info.internalNo);
    }

    /**
     * wifiOnly is true for silent downloads from checkUpgrade and false for downloads the user
     * starts from the dialog.
     */
    private void startDownload(AppUpgradeInfo upgradeInfo, boolean wifiOnly) {
        AppIrisInfoFacade applicationInfo = new AppIrisInfoFacade(context, this, upgradeInfo);
        downloadManager.submit(applicationInfo, wifiOnly);
    }
}
