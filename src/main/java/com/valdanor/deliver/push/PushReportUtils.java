/*
 * Sends the push vendor name and device token, together with the Wi-Fi name and MAC, to the
 * reportDeviceInfo endpoint as a JSON body. On first launch the send is deferred: a delayed task
 * calls back into reportDeviceInfo one second later, which checks the same conditions again. Calls
 * made while logged out are dropped without retry. The HTTP callbacks only log the outcome.
 */
package com.valdanor.deliver.push;

import android.app.PddActivityThread;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;
import android.util.Log;

import com.android.efix.PatchProxy;
import com.android.efix.PatchInvoker;
import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.utils.LoginCheckUtil;
import com.valdanor.foundation.basekit.utils.NetworkUtils;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReportUtils {
    public static PatchInvoker patchRedirect;

    /**
     * 上传token和设备相关信息、
     */
    public static void reportDeviceInfo(String brand, String token) {
        if (PatchProxy.proxy(new Object[]{brand, token}, null, patchRedirect, true, 2016).isSupported) {
            return;
        }
        Log.e("PushReportUtils", "PushReportUtils report");
        // While the first-launch check holds, each call re-posts itself through
        // reportDeviceInfoDelayed with a 1000 ms delay. The report therefore keeps moving back in
        // one-second steps until that check turns false.
        if (KvStore.isFirstLaunch(PddActivityThread.getApplication())) {
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PushReportUtils#report", () -> reportDeviceInfoDelayed(brand,token), 1000L);
            return;
        }
        // Checked only after the first-launch branch. A logged-out call is dropped, and nothing
        // schedules it again.
        if (!LoginCheckUtil.isLoggedIn()) {
            PLog.i("PushReportUtils", "unlogin return");
            return;
        }
        WifiInfo wifiInfo = NetworkUtils.getWifiInfo();
        PLog.i("PushReportUtils", "report token=" + token);
        JSONObject param = new JSONObject();
        try {
            // A null or empty brand or token becomes an empty string, so both keys are present in
            // the body even then.
            param.put("manufacturer", TextUtils.isEmpty(brand) ? "" : brand);
            param.put("device_token", TextUtils.isEmpty(token) ? "" : token);
            param.put("wifi_name", NetworkUtils.getSsid());
            // Without Wi-Fi info the MAC is sent as an empty string. The SSID is sent as
            // NetworkUtils returns it.
            param.put("wifi_mac", wifiInfo == null ? "" : SensitiveApiGuard.getMacAddress(wifiInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PLog.i("PushReportUtils", "request:" + param.toString());
        HttpUtils.postJsonBody("/api/logistics_roubaix/user/reportDeviceInfo", "",
                param.toString(), new ParsedCallback<BaseHttpEntity>() {
                    public PatchInvoker patchRedirect;

                    @Override
                    public void onResult(int httpCode, BaseHttpEntity result) {
                        if (PatchProxy.proxy(new Object[]{httpCode,result}, this, patchRedirect, false,
                                1988).isSupported) {
                            return;
                        }
                        // A null result or success == false is logged with errorMsg. Neither
                        // outcome triggers a retry.
                        if (result != null && result.success) {
                            PLog.i("PushReportUtils", "success token:%s", token);
                        } else {
                            PLog.i("PushReportUtils", result == null ? "result is null" : result.errorMsg);
                        }
                    }

                    @Override
                    public void onRawResult(int httpCode, String errorStr) {
                        if (PatchProxy.proxy(new Object[]{httpCode,errorStr}, this, patchRedirect, false,
                                1992).isSupported) {
                            return;
                        }
                        // Logs the raw error text only.
                        PLog.i("PushReportUtils", errorStr);
                    }
                });
    }

    /**
     * Target of the delayed task. It re-enters reportDeviceInfo, so the first-launch and login
     * checks run again at that later time.
     */
    private static void reportDeviceInfoDelayed(String brand,String token) {
        if (PatchProxy.proxy(new Object[]{brand,token}, null, patchRedirect, true, 2019).isSupported) {
            return;
        }
        PushReportUtils.reportDeviceInfo(brand,token);
    }
}
