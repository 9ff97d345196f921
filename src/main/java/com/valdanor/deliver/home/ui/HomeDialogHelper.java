/*
 * Asks a server endpoint which home-screen alert to show and turns the reply into one of four
 * dialogs, picked by alert_type, for the fragment it was built with. showHomeDialog starts each
 * round. It first checks the sign dialog from the last round, then sends the request with the
 * silent-upgrade flag. Its callback checks the fragment and a download-redirect switch before
 * anything is shown. After a type 1, 2 or 3 alert has been handled, markAlertRead reports it back
 * to the server.
 */
package com.valdanor.deliver.home.ui;

import android.app.PddActivityThread;
import android.util.Log;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.entity.DialogResponse;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.utils.AppUpgradeEventHandler;
import com.valdanor.foundation.basekit.utils.JumpOutUtils;
import com.valdanor.foundation.basekit.utils.WayBillOpenUtils;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.dialog.HomeCommonShowDialog;
import com.valdanor.foundation.uikit.dialog.HomeSignDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.volantis.UpgradeManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeDialogHelper {

    /**
     * Only type 3 alerts keep their dialog here, so the next round can tell whether it is still on
     * screen.
     */
    private HomeSignDialog signDialog;
    private BaseFragment homeFragment;

    /**
     * The fragment supplies the fragment manager and activity for every dialog, and the callback
     * reads it again when the reply arrives.
     */
    public HomeDialogHelper(BaseFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    public void showHomeDialog() {
        // A new request is made unless the old sign dialog is still showing and not being removed.
        // If it was dismissed, for example, its dialog no longer reports isShowing, so the
        // reference is dropped and a fresh alert is fetched.
        if (signDialog != null && (signDialog.getDialog() != null && signDialog.getDialog().isShowing())
                && !signDialog.isRemoving()) {
            PLog.i("HomeDialogHelper", "mHomeSignDialog is showing");
            return;
        } else {
            signDialog = null;
        }

        HashMap<String, String> params = new HashMap<>();
        // The flag is sent as "1" when AppUpgradeEventHandler.isSilent is true, otherwise "0".
        SafeCollections.put(params, "have_new_version", AppUpgradeEventHandler.isSilent ? "1" : "0");

        PLog.i("HomeDialogHelper", "requestDialog, upgradeShow new_version=%s", AppUpgradeEventHandler.isSilent);
        HttpUtils.getWithParams("/api/logistics_roubaix/home/alert", null, params, new ParsedCallback<DialogResponse>() {
            @Override
            public void onResult(int code, DialogResponse response) {
                // These checks come before the reply is read. A null or hidden fragment, or the
                // redirect case, ends the callback with no dialog and no read mark.
                if (homeFragment == null) {
                    PLog.i("HomeDialogHelper", "mHomeFragment null return");
                    return;
                } else if (homeFragment.isHidden()) {
                    PLog.i("HomeDialogHelper", "is hidden return");
                    return;
                } else if (AbTestManager.getBoolean("ab_only_show_splash_downloadpdd_51100", true) && JumpOutUtils.jumpEnabled) {
                    showSplashFallback();
                    return;
                }

                if (response != null && response.data != null) {
                    PLog.i("HomeDialogHelper", "DialogResponse, alert_type: " + response.data.alert_type + ", alert_use: " + response.data.alert_use);
                    final DialogResponse.DialogData data = response.data;

                    if (data.alert_type == 1) {
                        // This fixed page_sn replaces whatever the server sent. It is passed on to
                        // the waybill-open dialog if the button is pressed.
                        data.page_sn = "92946";
                        HomeCommonShowDialog dialog = new HomeCommonShowDialog();
                        // A custom button action is attached only when jump_url equals
                        // "perfect_info_page". Other type 1 dialogs keep the dialog's own button
                        // handling.
                        if (SafeCollections.safeEquals("perfect_info_page", (Object) data.jump_url)) {
                            dialog.setOnButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (homeFragment == null) return;
                                    // While station waybill is not open, the button opens the
                                    // waybill dialog instead of routing to jump_url. The home-data
                                    // refresh callback is passed only when the fragment is a
                                    // HomeFragment, and null otherwise.
                                    if (!UserPrefs.isStationWaybillOpen()) {
                                        WayBillOpenUtils.OpenCallback callback = null;
                                        if (homeFragment instanceof HomeFragment) {
                                            callback = () -> refreshHomeData();
                                        }
                                        WayBillOpenUtils.showOpenWayBillDialog(homeFragment.getContext(), homeFragment.getFragmentManager(), data.page_sn, 0, callback);
                                    } else {
                                        UrlRouter.getInstance().open(homeFragment.getActivity(), data.jump_url);
                                    }
                                }

                                private void refreshHomeData() {
                                    ((HomeFragment) homeFragment).requestHomeData();
                                }
                            });
                        }
                        dialog.showFromManager(homeFragment.getFragmentManager(), data);
                    } else if (data.alert_type == 2) {
                        showAlertDialog(data.content);
                    } else if (data.alert_type == 3) {
                        signDialog = new HomeSignDialog();
                        signDialog.setDialogData(data);
                        // A failed show is logged and the alert is not marked read. signDialog
                        // stays set, and the next showHomeDialog sees it as not showing.
                        try {
                            signDialog.show(homeFragment.getFragmentManager(), null);
                        } catch (Exception e) {
                            PLog.e("HomeDialogHelper", Log.getStackTraceString(e));
                            return;
                        }
                    } else if (data.alert_type == 4) {
                        PLog.i("HomeDialogHelper", "UpgradeShow alert_use=%s", data.alert_use);
                        // isManual becomes true only when alert_use equals manualAlertUse. The
                        // upgrade prompt is dismissed before it is shown again, so the earlier
                        // prompt is not left up.
                        AppUpgradeEventHandler.isManual = data.alert_use == AppUpgradeEventHandler.manualAlertUse;

                        UpgradeManager.getInstance(PddActivityThread.getApplication()).dismissUpgrade();
                        UpgradeManager.getInstance(PddActivityThread.getApplication()).showUpgrade(homeFragment.getActivity());
                    }

                    // 这次弹窗结束, 请求接口标记已读。
                    if (data.alert_type != 4) {
                        markAlertRead(data.alert_use);
                    }
                }
            }

            @Override
            public void onRawResult(int statusCode, String response) {
                // Every raw-result callback goes to the download fallback, with no dialog and no
                // read mark.
                showSplashFallback();
            }

            private void showSplashFallback() {
                PLog.w("HomeDialogHelper", "showSplashDownloadPdd");
                // The jump runs only while jumpEnabled is set, and the flag is then cleared. A
                // second call before the flag is set again does nothing but log.
                if (JumpOutUtils.jumpEnabled)
                    JumpOutUtils.jumpToPddDownload(homeFragment.getContext(), "show_splash_download_pdd");
                JumpOutUtils.jumpEnabled = false;
            }
        });
    }

    /**
     * 显示普通Alert dialog
     */
    public void showAlertDialog(String content) {
        // Nothing is shown if the fragment or its activity is gone.
        if (homeFragment != null && homeFragment.getActivity() != null) {
            DialogUtil.showAlertDialogDefault(homeFragment.getActivity(), 0, content, "", "", "知道了", new CommonAlertDialog.ButtonListener() {
                @Override
                public void onLeftClick(View view) {
                }
            });
        }
    }

    /**
     * 标记已读
     *
     * @param alertUse 标记已读的ID
     */
    private void markAlertRead(int alertUse) {
        // If put fails, the exception is only printed and an empty JSON body is posted anyway.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("alert_use", alertUse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both callbacks are empty, so a failed read mark is not retried here.
        HttpUtils.postJsonBody("/api/logistics_roubaix/alert/read", null, jsonObject.toString(), new ParsedCallback<BaseHttpEntity>() {
            @Override
            public void onResult(int code, BaseHttpEntity response) {
            }

            @Override
            public void onRawResult(int statusCode, String response) {
            }
        });
    }
}
