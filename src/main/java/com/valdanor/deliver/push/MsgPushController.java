/*
 * Picks one vendor push channel from the device's ROM and drives it through setup, token binding,
 * unbinding and notification-click handling. Each method first asks the patch invoker in
 * patchRedirect whether it handles the call, and returns early if so. The vendor checks run in a
 * fixed order (Oppo, Vivo, Honor support, then EMUI), so a device matching several takes the first
 * branch that matches. Tokens from the vendor paths come back through reportToken, which hands
 * them with the ROM name to PushReportUtils. routePushIntent and isFromNotification read the click
 * intent in the layout each vendor uses.
 */
package com.valdanor.deliver.push;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.efix.PatchProxy;
import com.android.efix.PatchInvoker;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.push.honor.HonorPushInitializer;
import com.valdanor.deliver.push.honor.HonorPushUtil;
import com.valdanor.deliver.push.huawei.HuaWeiPushUtils;
import com.valdanor.deliver.push.oppo.OppoInitTask;
import com.valdanor.deliver.push.vivo.VivoInitTask;
import com.valdanor.deliver.push.xiaomi.XiaoMiPushInitializer;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.utils.PushOsUtil;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

import org.json.JSONObject;

public class MsgPushController {
    /**
     * Patch invoker consulted at the start of each method here. When its result reports
     * isSupported, the method body is skipped.
     */
    public static PatchInvoker patchRedirect;

    public static void initPush(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, null, patchRedirect, true, 1982).isSupported) {
            return;
        }
        PLog.i("MsgPushController", "pushInit, brand: " + RomOsUtil.getRomName());
        if (RomOsUtil.isOppo()) {
            OppoInitTask.initPush(context);
        } else if (RomOsUtil.isVivo()) {
            Log.i("MsgPushController", "is vivo");
            VivoInitTask.initPush(context);
        } else if (PushOsUtil.isHonorPushSupported()) {
            HonorPushInitializer.initHonor(context);
        } else if (!RomOsUtil.isEmui()) {
            XiaoMiPushInitializer.init(context);
        }
    }

    /**
     * 绑定推送
     */
    public static void bindPush(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, null, patchRedirect, true, 1997).isSupported) {
            return;
        }
        // Same branch order as initPush, except that EMUI gets its own Huawei branch, and only
        // devices matching none of the four checks go to Xiaomi.
        if (RomOsUtil.isOppo()) {
            OppoInitTask.reportRegisterId(context);
        } else if (RomOsUtil.isVivo()) {
            VivoInitTask.reportRegisterId(context);
        } else if (PushOsUtil.isHonorPushSupported()) {
            HonorPushInitializer.fetchPushToken(context);
        } else if (RomOsUtil.isEmui()) {
            HuaWeiPushUtils.initPush(context);
        } else {
            XiaoMiPushInitializer.reportRegId(context);
        }
    }

    /**
     * 上传手机相关信息以及设备token
     */
    public static void reportToken(String token) {
        if (PatchProxy.proxy(new Object[]{token}, null, patchRedirect, true, 2009).isSupported) {
            return;
        }
        // The brand sent is PushOsUtil's ROM name, not RomOsUtil's. A null or empty token is still
        // forwarded, and PushReportUtils turns it into an empty string.
        PushReportUtils.reportDeviceInfo(PushOsUtil.getRomName(), token);
    }

    /**
     * 解除绑定推送
     */
    public static void unbindPush() {
        if (PatchProxy.proxy(null, patchRedirect, true, 2010).isSupported) {
            return;
        }
        PLog.e("MsgPushController", "unBind, brand: " + RomOsUtil.getRomName());
        // Only Honor-capable and EMUI devices make a call here. On Oppo, Vivo and Xiaomi this
        // method only logs.
        if (PushOsUtil.isHonorPushSupported()) {
            HonorPushUtil.unbindPush();
        } else if (RomOsUtil.isEmui()) {
            // Uses the application from PddActivityThread because no Context is passed in.
            HuaWeiPushUtils.deleteToken(PddActivityThread.getApplication());
        }
    }

    /**
     * 消息跳转
     */
    public static void routePushIntent(Intent intent, Context context, String token) {
        if (PatchProxy.proxy(new Object[]{intent, context, token}, null, patchRedirect, true,
                2011).isSupported) {
            return;
        }
        // Stays null unless a vendor branch extracts one. The arrival report at the end fires only
        // when it ends up non-empty.
        String url = null;
        if (intent == null) {
            PLog.e("MsgPushController", "intent is null");
            return;
        }
        if (RomOsUtil.isXiaomi()) {
            // Xiaomi delivers the payload as a MiPushMessage under key_message. Its content is a
            // JSON object carrying a url field.
            Object object = intent.getExtras().get("key_message");
            if (object != null) {
                MiPushMessage miPushMessage = (MiPushMessage) object;
                String content = miPushMessage.getContent();
                PLog.i("MsgPushController", "xiaomi push content" + content);
                try {
                    JSONObject json = new JSONObject(content);
                    // optString yields an empty string when url is missing, so open is still
                    // called but no arrival event is reported. A JSON parse error leaves url null
                    // and skips both. If open itself throws, url is already set, so the event is
                    // still reported.
                    url = json.optString("url");
                    UrlRouter.getInstance().open(context, url);
                } catch (Exception e) {
                    PLog.e("MsgPushController", Log.getStackTraceString(e));
                }
            }
        } else if (RomOsUtil.isOppo() || RomOsUtil.isVivo()) {
            //oppo/vivo
            Bundle extras = intent.getExtras();
            // Oppo and Vivo put url directly in the intent extras. A value that is present but
            // empty is still passed to open.
            if (extras != null && extras.containsKey("url")) {
                url = extras.getString("url");
                PLog.i("MsgPushController", "oppo push url" + url);
                UrlRouter.getInstance().open(context, url);
            }
        } else if (PushOsUtil.isHonorPushSupported() || RomOsUtil.isEmui()) {
            // Honor and EMUI read url as a plain string extra and only open it when it is
            // non-empty.
            url = intent.getStringExtra("url");
            PLog.i("MsgPushController", "huawei push intent  url:" + url);
            if (!TextUtils.isEmpty(url)) {
                UrlRouter.getInstance().open(context,url);
            }
        }
        PLog.i("MsgPushController", "pushRouter rom: " + RomOsUtil.getRomName() + ", url: " + url);
        // Example: a Vivo click whose extras hold a non-empty url opens it, then reports
        // push_arrive with that url and the caller's token.
        if (!TextUtils.isEmpty(url)) {
            PmmReportUtil.reportPushEvent("push_arrive", url, token);
        }
    }

    /**
     * 当前的消息是不是从通知栏触发
     */
    public static boolean isFromNotification(Intent intent) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{intent}, null, patchRedirect, true, 2022);
        if (patchResult.isSupported) {
            // A patched result must be a Boolean; the cast unboxes it.
            return (Boolean) patchResult.result;
        }
        if (intent == null) {
            return false;
        }
        if (RomOsUtil.isXiaomi()) {
            Object object = intent.getExtras().get("key_message");
            if (object != null) {
                MiPushMessage miPushMessage = (MiPushMessage) object;
                String content = miPushMessage.getContent();
                PLog.i("MsgPushController", "xiaomi push content" + content);
                try {
                    JSONObject json = new JSONObject(content);
                    // optBoolean returns false when the key is missing. A parse failure is logged
                    // and falls through to the false at the end.
                    return json.optBoolean("fromNotification");
                } catch (Exception e) {
                    Logger2.i("MsgPushController", "fromNotification", e);
                }
            }
        } else if (RomOsUtil.isOppo() || RomOsUtil.isVivo() || PushOsUtil.isHonorPushSupported() || RomOsUtil.isEmui()) {
            PLog.i("MsgPushController", "isFromNotification: " + intent.getStringExtra("fromNotification"));
            // Case-sensitive match: only the exact string "true" counts, so a missing extra or
            // "TRUE" gives false.
            return TextUtils.equals("true", intent.getStringExtra("fromNotification"));
        }
        // Reached for other ROMs, for Xiaomi intents without key_message, and for Xiaomi content
        // that failed to parse.
        return false;
    }

    public static void initHms(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, null, patchRedirect, true, 2024).isSupported) {
            return;
        }
        // Exact, case-sensitive comparison with "huawei"; any other ROM name skips the call below.
        if (TextUtils.equals(PushOsUtil.getRomName(), "huawei")) {
            Logger2.i("MsgPushController", "init hms sdk");
            com.huawei.hms.aaid.c.a_2.b(context);
        }
    }
}
