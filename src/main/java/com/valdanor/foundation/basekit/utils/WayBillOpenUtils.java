/*
 * Shows a dialog that, when its button is tapped, asks the server to open a waybill account and
 * reports the outcome. The click sends the request, logs a click event when a page id is given,
 * and dismisses the dialog at once. The response then arrives later through the HTTP callback.
 */
package com.valdanor.foundation.basekit.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.entity.OpenWayBillEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.HomeCommonShowDialogV2;
import com.valdanor.pinduoduo.event.EventTracker;
import com.valdanor.router.Router;

import java.util.HashMap;

public class WayBillOpenUtils {
    /**
     * from is forwarded to the follow-up page. elSn controls whether the click is tracked.
     * callback runs after any non-null parsed response.
     */
    public static void showOpenWayBillDialog(Context context, FragmentManager fm, String elSn, int from, OpenCallback callback) {
        HomeCommonShowDialogV2 openWayBillDialog = new HomeCommonShowDialogV2();
        openWayBillDialog.setImageResId(R.drawable.to_open);
        openWayBillDialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts an empty body map. The dialog is dismissed right after this call, so the
                // reply is handled after the dialog has closed.
                HttpUtils.postWithBody("/api/logistics_roubaix/waybill/account/open", null, new HashMap<>(), new ParsedCallback<OpenWayBillEntity>() {
                    @Override
                    public void onResult(int code, OpenWayBillEntity response) {
                        if (response == null) {
                            return;
                        }
                        // A successful reply with status code 20 is the only case that routes to
                        // "perfect_info_page" and stores 1 as the station waybill flag. Any other
                        // reply shows a toast with the status text, or with errorMsg when the
                        // reply failed.
                        if (response.success && response.data.waybillStatusCode == 20) {
                            ToastUtil.showTextInContext(context, response.data.waybillStatusDesc);
                            Bundle bundle = new Bundle();
                            bundle.putInt("from", from);
                            Router.build("perfect_info_page")
                                    .with(bundle)
                                    .go(context);
                            UserPrefs.setStationWaybillOpen(1);
                        } else {
                            ToastUtil.showText(response.success ? response.data.waybillStatusDesc : response.errorMsg);
                        }
                        if (callback != null) {
                            callback.invoke();
                        }
                    }

                    @Override
                    public void onRawResult(int code, String response) {
                        ToastUtil.showText("网络异常，请稍后重试");
                    }
                });

                if (!TextUtils.isEmpty(elSn)) {
                    // Sent only for a non-empty elSn, with a fixed page_el_sn value.
                    EventTracker.newBuilder().eventType("click").append("page_sn", String.valueOf(elSn)).append("page_el_sn", "5536397").track();
                }
                openWayBillDialog.dismiss();
            }
        });
        openWayBillDialog.show(fm, "WayBillOpenUtils");
    }

    public interface OpenCallback {
        void invoke();
    }
}
