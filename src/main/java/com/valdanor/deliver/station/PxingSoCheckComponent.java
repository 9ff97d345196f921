/*
 * Makes sure the pxing_android native library is fetched and loaded before scanning, showing a
 * loading tip, a five-second timeout and a retry dialog when the fetch fails or stalls. startCheck
 * must be called first: it records the start time, schedules loadTimeoutTask and calls
 * loadPxingSo, whose callback either cancels the timeout and finishes or opens showRetryDialog.
 * The dialog's buttons rerun loadPxingSo and record the choice in dialogAction, while loadStatus,
 * readyTime and dialogShown accumulate across callbacks. release cancels the pending timeout and
 * sends one report built from that state and the shared ScanSession.
 */
package com.valdanor.deliver.station;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.dynamicso.DySoLoadUtil;
import com.valdanor.foundation.basekit.dynamicso.DySoReportUtil;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.CommonConfirmDialog;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Arrays;
import java.util.HashMap;

public class PxingSoCheckComponent {
    private BaseActivity activity; // 所属上下文
    private ScanSession soInfo; // 当前输出的动态so信息

    private CommonConfirmDialog confirmDialog; // 弹窗
    private boolean dialogActive = false; // 弹窗是否存活
    /**
     * Moves from no_callback to ready or fail in loadPxingSo's callbacks; a later result
     * overwrites an earlier one, so the report shows the last outcome.
     */
    private String loadStatus = "no_callback"; // 加载状态
    private long loadStartTime = 0L;
    /**
     * Set only on the first successful load, so the reported cost measures time to the first
     * success even after retries.
     */
    private long readyTime = 0L;

    /**
     * True only once the dialog was actually shown; dialogActive, by contrast, is set even when a
     * finishing activity skips showing it.
     */
    private boolean dialogShown = false;
    /**
     * 弹窗触发的操作
     * retry：重试；
     * cancel：取消；
     * close：直接关闭弹窗；
     * do_nothing：弹窗没出现；
     */
    private String dialogAction = "do_nothing";

    public PxingSoCheckComponent(BaseActivity activiy, ScanSession soInfo) {
        this.activity = activiy;
        this.soInfo = soInfo;
    }

    public void startCheck() {
        loadStartTime = TimeStamp.getRealLocalTimeV2();
        activity.showTipWithOptions("组件包加载中...", true, new String[]{ProgressStyle.BLACK.styleName});

        // 5秒加载时间runnable
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", loadTimeoutTask, 5000L);
        // Both branches cancel loadTimeoutTask so the timeout cannot open the dialog after a
        // result has arrived; if the timeout fired first, showRetryDialog's null check stops a
        // second dialog.
        loadPxingSo(new DynamicSOTask.SoFetchCallback() {
            @Override
            public void onSoReady(String soName) {
                ThreadPool.getInstance().removeUiTask(loadTimeoutTask);
                activity.hideTip();
                handlePxingReady();
            }

            @Override
            public void onSoFail(String soName, String reason) {
                ThreadPool.getInstance().removeUiTask(loadTimeoutTask);
                activity.hideTip();
                showRetryDialog("失败");
            }
        });

    }

    /**
     * pxing下载失败重试弹窗信息
     */
    private String dialogTitle = "温馨提示";
    private String dialogMsg = "升级到最新组件包";
    private String dialogConfirm = "马上重试";
    private String dialogCancel = "暂不扫码";


    /**
     * 重新尝试下载；
     * 重试/取消分别进行打点；
     */
    private void showRetryDialog(String status) {
        // At most one dialog exists per component: confirmDialog is never cleared, so a later
        // trigger, such as a failure after the timeout already fired, only logs.
        if (confirmDialog != null) {
            PLog.i("PxingSoCheckComponent", "has showPxingSoDialog");
            return;
        }

        PLog.i("PxingSoCheckComponent", "tryShowPxingSoDialog");
        // Marks the dialog as pending so handlePxingReady knows to dismiss it when a load later
        // succeeds.
        dialogActive = true;
        confirmDialog = new CommonConfirmDialog();
        // setTexts takes the cancel text before the confirm text.
        confirmDialog.setTexts(dialogTitle, dialogMsg + status, dialogCancel, dialogConfirm);
        confirmDialog.setButtonListener(new CommonConfirmDialog.ButtonCallback() {
            private long lastClickTime;

            @Override
            public boolean onConfirm() {
                // The retry choice is recorded before the debounce check, so even an ignored
                // double tap counts as retry.
                dialogAction = "retry";
                long now = System.currentTimeMillis();
                // Debounces taps within 2000 ms: with lastClickTime 10000, a tap at 11500 is
                // ignored and one at 12100 starts a new fetch; the initial zero lets the first tap
                // through.
                if (now - lastClickTime < 2000L) {
                    return false;
                }
                lastClickTime = now;
                ToastUtil.showTextInContext((Context) activity, "下载中，请稍等");
                // On success handlePxingReady sees dialogActive still true and dismisses the
                // dialog with a toast; on failure only the tip is hidden and the dialog stays open
                // for another try.
                loadPxingSo(new DynamicSOTask.SoFetchCallback() {
                    @Override
                    public void onSoReady(String soName) {
                        ThreadPool.getInstance().removeUiTask(loadTimeoutTask);
                        activity.hideTip();
                        handlePxingReady();
                    }

                    @Override
                    public void onSoFail(String soName, String reason) {
                        ThreadPool.getInstance().removeUiTask(loadTimeoutTask);
                        activity.hideTip();
                    }
                });

                return false;
            }

            @Override
            public boolean onCancel() {
                ToastUtil.showTextInContext((Context) activity, "试试手动输入搜索");
                dialogAction = "cancel";
                return true;
            }

            @Override
            public void onClose() {
                ToastUtil.showTextInContext((Context) activity, "试试手动输入搜索");
            }
        });
        confirmDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal also follows a retry success or the cancel button, so only a dismissal
                // with no recorded button choice is counted as close.
                if (TextUtils.equals(dialogAction, "retry") || TextUtils.equals(dialogAction, "cancel"))
                    return; // 弹窗重试/取消，不修改
                dialogAction = "close";
            }
        });

        // The dialog and its listeners are built before this check, so on a finishing page
        // confirmDialog stays set, dialogShown stays false and no later dialog appears.
        if (activity.isDestroyed() || activity.isFinishing()) {
            PLog.w("PxingSoCheckComponent", "page gone, do not show so check dialog");
            return;
        }
        dialogShown = true;
        confirmDialog.show(activity.getSupportFragmentManager(), "checkPxingSo");
    }


    /**
     * 拉取pxing组件包，结果回调给callback
     */
    private void loadPxingSo(DynamicSOTask.SoFetchCallback callback) {
        // Results for any other name are ignored, so only pxing_android changes loadStatus or
        // reaches the caller's callback.
        DySoLoadUtil.checkAndFetchSo(Arrays.asList("pxing_android"), new DynamicSOTask.SoFetchCallback() {
            @Override
            public void onSoReady(final String soName) {
                if (TextUtils.equals(soName, "pxing_android")) {
                    PLog.i("PxingSoCheckComponent", "warning, load pxing so onReady");
                    try {
                        // A load failure here is logged and reported but does not turn the result
                        // into a failure: the callback below still receives onSoReady.
                        PddSoLoader.loadLibrary(PddActivityThread.getApplication(), "pxing_android");
                    } catch (Throwable e) {
                        PLog.e("PxingSoCheckComponent", "onReadyError:pxing_android", e);
                        DySoReportUtil.reportApplyFailure("pxing_android", SafeCollections.stackTraceOf(e), 30);
                    }
                    // loadStatus and readyTime are updated in the same lambda that invokes the
                    // caller's callback, so status and callback change together.
                    Safe.ifPresentOnUi(callback, callback1 -> {
                        loadStatus = "ready";
                        if (readyTime == 0L) readyTime = TimeStamp.getRealLocalTimeV2();
                        callback1.onSoReady(soName);
                    });
                }
            }

            @Override
            public void onSoFail(final String soName, final String reason) {
                if (TextUtils.equals(soName, "pxing_android")) {
                    PLog.e("PxingSoCheckComponent", "warning, load pxing so onFailed: " + reason);
                    Safe.ifPresentOnUi(callback, c -> {
                        loadStatus = "fail";
                        c.onSoFail(soName, reason);
                    });
                }
            }
        });
    }

    /**
     * 加载超时runnable，超时则关闭loading，弹出重试弹窗
     */
    private Runnable loadTimeoutTask = new Runnable() {
        // Scheduled by startCheck with a 5000 ms delay; the field holds one instance so every
        // removeUiTask call targets the same pending task.
        @Override
        public void run() {

                PLog.i("PxingSoCheckComponent", "loading runnable timeout, do hideLoading");
                activity.hideTip();
                showRetryDialog("超时");
        }
    };

    /**
     * 加载成功后提供notice并关闭弹窗
     */
    private void handlePxingReady() {
        PLog.i("PxingSoCheckComponent", "handlePxingOnReady");

        // A first load that succeeds before any dialog does nothing here; a success after the
        // timeout or failure dialog opened shows a toast and closes it, and resetting the flag
        // keeps this to once.
        if (dialogActive) {
            dialogActive = false;
            ToastUtil.showTextInContext((Context) activity, "扫码组件加载成功");
            dismissLoadDialog("onready");
        }
    }

    /**
     * 关闭弹窗
     */
    private void dismissLoadDialog(String src) {
        // The dialog may never have been created, or the page may be ending; in those cases
        // dismissing is skipped and only logged with the caller's source tag.
        if (confirmDialog == null || activity.isFinishing() || activity.isDestroyed()) {
            PLog.w("PxingSoCheckComponent", "tryDismissLoadPxingDialog found error: " + src);
            return;
        }
        try {
            confirmDialog.dismissAllowingStateLoss();
        } catch (Exception e) {
            PLog.e("PxingSoCheckComponent", Log.getStackTraceString(e));
        }
        PLog.w("PxingSoCheckComponent", "tryDismissLoadPxingDialog success: " + src);
    }


    public void release() {
        ThreadPool.getInstance().removeUiTask(loadTimeoutTask); // 取消超时任务
        reportResult(); // 打点上报最终的信息
    }

    private void reportResult() {
        // Cost is readyTime minus loadStartTime only for a ready status, e.g. 3400 - 1000 = 2400;
        // fail or no_callback report -1.
        long cost = TextUtils.equals(loadStatus, "ready") ? readyTime - loadStartTime : -1;
        // These three writes overwrite the shared ScanSession with exit-time values just before
        // reportApplyInfo reads them.
        soInfo.cameraActive = PddSoLoader.checkSoReady(activity, "pxing_android"); // 当前状态
        soInfo.lastResult = PddSoLoader.getDynamicSoPath("pxing_android"); // 路径
        soInfo.lastCode = loadStatus;

        reportApplyInfo(cost, dialogShown, dialogAction, soInfo);
    }


    // 给外边提供状态
    public String getLoadStatus() {
        return loadStatus;
    }


    // 上报模块
    public static void reportApplyInfo(long cost, boolean dialogShow, String userDialogOp, ScanSession soInfo) {
        // Builds one string map from the session and the dialog outcome, an empty second map, and
        // a long map holding only the cost, then hands all three to DySoReportUtil.
        HashMap<String, String> stringMap = new HashMap<>();
        SafeCollections.put(stringMap, "event", "dyso_apply_info");
        SafeCollections.put(stringMap, "so_name", soInfo.soName);
        SafeCollections.put(stringMap, "so_path", soInfo.lastResult);
        // soLoaded is reported as the page-entry state and cameraActive, written by reportResult,
        // as the page-exit state.
        SafeCollections.put(stringMap, "dyso_exist_when_page_enter", String.valueOf(soInfo.soLoaded));
        SafeCollections.put(stringMap, "dyso_exist_when_page_exit", String.valueOf(soInfo.cameraActive));
        SafeCollections.put(stringMap, "so_apply_status", soInfo.applyStatus);
        SafeCollections.put(stringMap, "dialog_show", String.valueOf(dialogShow));
        SafeCollections.put(stringMap, "dialog_op", userDialogOp);
        SafeCollections.put(stringMap, "so_status_when_exit", soInfo.lastCode);
        SafeCollections.put(stringMap, "has_scan_result", String.valueOf(soInfo.resultFound));
        SafeCollections.put(stringMap, "biz_scene", soInfo.scanSource);
        HashMap<String, String> stringStringHashMap = new HashMap<>();
        HashMap<String, Long> longHashMap = new HashMap<>();
        SafeCollections.put(longHashMap, "apply_so_cost", cost);
        DySoReportUtil.reportWithDeviceInfo(stringMap, stringStringHashMap, longHashMap);
    }
}
