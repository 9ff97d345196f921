/*
 * Routes a tap to an outside target. Each path first opens a deep link with an ACTION_VIEW intent;
 * when that throws ActivityNotFoundException, it falls back to a WeChat mini program, a download
 * prompt, or a URL through UrlRouter. jumpByType picks the path from a numeric type. Except in
 * jumpToPddOrMiniProgram, a failed direct open is reported through reportJumpFrom. Every download
 * fallback ends in jumpToBrowserPddDownload, which shows a dialog only for a FragmentActivity and
 * never when from is "advertisement". Errors from starting intents are caught and logged, not
 * thrown to callers.
 */
package com.valdanor.foundation.basekit.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

public class JumpOutUtils {

    public static boolean jumpEnabled;

    /**
     * Dispatches on type: 10 opens wechatDeep through UrlRouter; 20 tries wechatDeep and then the
     * download prompt; 40 tries wechatDeep and then opens param through UrlRouter; 50 tries
     * wechatDeep and then the configured mini program at path param; 60 tries wechatDeep and then
     * the mini program whose user name is url, at path param. Type 0 and unknown types do nothing.
     * For example, type 60 with url "a" and param "p" launches mini program "a" at page "p" when
     * the deep link cannot be resolved.
     */
    public static void jumpByType(int type, String wechatDeep, String param, String url,
                                  Context context, String from) {
        switch (type) {
            case 0:
                break;
            case 10:
                Safe.ifPresent(wechatDeep, sz -> jumpToUrl(context, sz));
                break;
            case 20:
                jumpToPddOrFallback(context, wechatDeep, from);
                break;
            case 40:
                jumpToPddApp(context, wechatDeep, param, from);
                break;
            case 50:
                forwardUrl(context, wechatDeep, param, from);
                break;
            case 60:
                jumpToPddOrMiniApp(context, wechatDeep, url, param, from);
                break;
            default:
                break;
        }
    }

    private static void jumpToUrl(Context context, String url) {
        UrlRouter.getInstance().open(context, url);
    }

    /**
     * 尝试直接跳转到目标应用，如果失败，则打开 bottomUrl。
     *
     * @param packageName 跳转链接
     * @param bottomUrl   跳转失败时打开的链接
     */
    public static void jumpToPddApp(Context context, String packageName, String bottomUrl, String from) {
        // All three values are required, even though bottomUrl is only used on the fallback path;
        // if any of them is missing, the method logs and returns without opening anything.
        if (context == null || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(bottomUrl)) {
            PLog.e("JumpOutUtils", "--splash--, jumpToPdd fail, error params.");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
            SensitiveApiGuard.startActivitySafe(context, intent);
        } catch (ActivityNotFoundException e) {
            reportJumpFrom(from);
            PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(e));
            UrlRouter.getInstance().open(context, bottomUrl);
        } catch (Exception e) {
            PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(e));
        }
    }

    /**
     * Returns true only when the download prompt path is taken, that is when WeChat is missing or
     * the mini program request throws. It returns false for bad parameters, for a deep link that
     * started, for a sent mini program request and for other exceptions, so false does not mean
     * failure.
     */
    public static boolean forwardUrl(Context context, String packageName, String bottomUrl, String from) {
        PLog.i("JumpOutUtils", "forwardUrl:%s, bottomUrl:%s, from:%s", packageName, bottomUrl, from);
        if (context == null || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(bottomUrl)) {
            PLog.e("JumpOutUtils", "--splash--, jumpToPdd fail, error params.");
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
            SensitiveApiGuard.startActivitySafe(context, intent);
        } catch (ActivityNotFoundException e) {
            reportJumpFrom(from);
            PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(e));
            try {
                // 打开小程序
                IWXAPI iWXAPI= WXAPIFactory.createWXAPI(context, WeChatConfig.getAppId());
                // Without WeChat installed, the download prompt replaces the mini program launch,
                // and the method reports true.
                if (!iWXAPI.isWXAppInstalled()) {
                    jumpToPddDownload(context, from);
                    PLog.e("JumpOutUtils", "--splash--, wechat not install");
                    return true;
                }
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                // The mini program id comes from WeChatConfig, and bottomUrl is reused as the page
                // path inside it; miniprogramType 0 is the SDK's release type.
                req.userName = WeChatConfig.getMiniProgramId();
                req.path = bottomUrl;
                req.miniprogramType = 0;
                iWXAPI.sendReq(req);
            } catch (Exception ex) {
                PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(ex));
                // 下载
                jumpToPddDownload(context, from);
                return true;
            }
        } catch (Exception e) {
            PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * 尝试直接跳转到目标应用，如果失败，则尝试跳转微信小程序。
     *
     * @param packageUrl  跳转链接
     * @param miniProgram 微信小程序路径
     * @param callback    回调函数
     */
    public static void jumpToPddOrMiniProgram(Context context, String packageUrl, String miniProgram, String from,
                                              Consumer2<String> callback) {
        // Invalid arguments return before anything is tried, so the callback is never invoked in
        // that case.
        if (context == null || TextUtils.isEmpty(packageUrl) || TextUtils.isEmpty(miniProgram)) {
            PLog.e("JumpOutUtils", "jumpToPdd fail, error params.");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageUrl));
            SensitiveApiGuard.startActivitySafe(context, intent);
            // Through Safe.ifPresent, the callback receives "10" once the deep link intent has
            // started without throwing.
            Safe.ifPresent(callback, JumpOutUtils::acceptFailureCode10);
        } catch (ActivityNotFoundException e) {
            PLog.e("JumpOutUtils", Log.getStackTraceString(e));
            try {
                // 打开小程序
                IWXAPI iWXAPI = WXAPIFactory.createWXAPI(context, WeChatConfig.getAppId());
                if (!iWXAPI.isWXAppInstalled()) {
                    // The wrapper ignores the code it receives and hands the caller's callback
                    // "30" instead. That happens only when the user taps the download button,
                    // since the dialog notifies only on that button.
                    jumpToBrowserPddDownload(context, new Consumer2<String>() {
                        @Override
                        public void accept(String s) {
                            onCodeReceived(s);
                        }

                        public void onCodeReceived(String code) {
                            Safe.ifPresent(callback, JumpOutUtils::notifyWithCode30);
                        }
                    }, from);
                    PLog.e("JumpOutUtils", "wechat not install");
                    return;
                }
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = WeChatConfig.getMiniProgramId();
                req.path = miniProgram;
                req.miniprogramType = 0;
                iWXAPI.sendReq(req);
                // The boolean result of sendReq is ignored, so "20" means the request was handed
                // to the SDK, not that the mini program opened.
                Safe.ifPresent(callback, JumpOutUtils::acceptFailureCode20);
            } catch (Exception ex) {
                PLog.e("JumpOutUtils", Log.getStackTraceString(ex));
                // 下载
                jumpToBrowserPddDownload(context, new Consumer2<String>() {
                    @Override
                    public void accept(String s) {
                        onCodeReceived(s);
                    }

                    public void onCodeReceived(String code) {
                        Safe.ifPresent(callback, JumpOutUtils::notifyWithCode30);
                    }
                }, from);
            }
        } catch (Exception e) {
            PLog.e("JumpOutUtils", Log.getStackTraceString(e));
            // Any other exception from the direct open also goes to the download prompt here,
            // whereas forwardUrl and jumpToPddOrMiniApp only log it.
            jumpToBrowserPddDownload(context, new Consumer2<String>() {
                @Override
                public void accept(String s) {
                    onCodeReceived(s);
                }

                public void onCodeReceived(String code) {
                    Safe.ifPresent(callback, JumpOutUtils::notifyWithCode30);
                }
            }, from);
        }
    }

    /**
     * These helpers fix the codes sent to callers of jumpToPddOrMiniProgram: "10" for a direct
     * open, "20" for a sent mini program request, and "30" when download is chosen.
     */
    private static void acceptFailureCode10(Consumer2 callback) {
        callback.accept("10");
    }

    private static void acceptFailureCode20(Consumer2 callback) {
        callback.accept("20");
    }

    private static void notifyWithCode30(Consumer2 callback) {
        callback.accept("30");
    }


    /**
     * 尝试直接跳转到目标应用，如果失败，则跳转到指定微信小程序。
     *
     * @param packageName  跳转链接
     * @param miniUserName 微信小程序id
     * @param from         来源
     */
    public static boolean jumpToPddOrMiniApp(Context context, String packageName, String miniUserName, String miniPagePath, String from) {
        if (context == null || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(miniUserName)
                || TextUtils.isEmpty(miniPagePath)) {
            PLog.e("JumpOutUtils", "--splash--, jumpToPddOrArbitraryWechatAppLet jumpToPdd fail, error params.");
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
            SensitiveApiGuard.startActivitySafe(context, intent);
        } catch (ActivityNotFoundException e) {
            reportJumpFrom(from);
            PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(e));
            try {
                // 打开小程序
                IWXAPI iWXAPI = WXAPIFactory.createWXAPI(context, WeChatConfig.getAppId());
                if (!iWXAPI.isWXAppInstalled()) {
                    jumpToPddDownload(context, from);
                    PLog.e("JumpOutUtils", "--splash--, wechat not install");
                    return true;
                }
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = miniUserName;
                req.path = miniPagePath;
                req.miniprogramType = 0;
                iWXAPI.sendReq(req);
            } catch (Exception ex) {
                PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(ex));
                // 下载
                jumpToPddDownload(context, from);
                return true;
            }
        } catch (Exception e) {
            PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * 尝试直接跳转到目标应用，如果失败，则提示下载。
     *
     * @param context 上下文
     * @param from    来源
     */
    public static boolean jumpToPddOrFallback(Context context, String param, String from) {
        if (context == null || TextUtils.isEmpty(param)) {
            PLog.e("JumpOutUtils", "--splash--, jumpToPdd fail, error params.");
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
            SensitiveApiGuard.startActivitySafe(context, intent);
        } catch (ActivityNotFoundException e) {
            reportJumpFrom(from);
            PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(e));
            // 下载
            jumpToPddDownload(context, from);
            return true;
        } catch (Exception e) {
            PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * 判断是否为广告跳转，广告跳转直接略过下载提示。
     */
    public static boolean isAdvertisement(String param) {
        // TextUtils.equals treats null as unequal to the literal, so a null from never counts as
        // an advertisement.
        return TextUtils.equals(param, "advertisement");
    }

    /**
     * Passes no callback, so the caller is not told whether the user chose to download.
     */
    public static void jumpToPddDownload(Context context, String from) {
        jumpToBrowserPddDownload(context, null, from);
    }

    /**
     * Nothing is shown when context is not a FragmentActivity, because the dialog needs one, and
     * callers get no signal in that case.
     */
    public static void jumpToBrowserPddDownload(final Context context, final Consumer2<String> callback, String from) {
        if (isAdvertisement(from)) {
            PLog.w("JumpOutUtils", "jumpToBrowserPddDownload from splash ad, return");
            return;
        }
        if (context instanceof FragmentActivity) {
            DialogUtil.showAlertDialog((FragmentActivity) context,
                    0,
                    "下载优选app，即可享受福利",
                    "",
                    "放弃福利",
                    "立即下载",
                    4,
                    new CommonAlertDialog.ButtonListener() {
                        @Override
                        public void onLeftClick(View v) {
                            CommonAlertDialog.ButtonListener.super.onLeftClick(v);
                        }

                        // Only the right button opens the fixed download page through openUrlView
                        // and then notifies the callback with an empty string; the left button
                        // keeps the listener's default behaviour and notifies nobody.
                        @Override
                        public void onRightClick(View v) {
                            CommonAlertDialog.ButtonListener.super.onRightClick(v);
                            openUrlView(context, "https://api.mall.example/api/app/channel/app_main_guanwang");
                            Safe.ifPresent(callback, JumpOutUtils::notifyEmpty);
                        }
                    },
                    true);
        }
    }

    private static void notifyEmpty(Consumer2 callback) {
        callback.accept("");
    }

    /**
     * Unlike the deep-link methods, any exception here, including ActivityNotFoundException, is
     * only logged, so a device with no app for the URL fails silently.
     */
    public static void openUrlView(Context context,String url){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            SensitiveApiGuard.startActivitySafe(context,intent);
        }catch (Exception e){
            PLog.e("JumpOutUtils", "--splash--, " + Log.getStackTraceString(e));
        }
    }

    /**
     * Reports scene "1" and the given from as event parameters, with an empty extras map.
     */
    public static void reportJumpFrom(String from) {
        HashMap<String, String> extras = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params,"scene","1");
        SafeCollections.put(params,"from",from);
        PmmReportUtil.reportEvent(91276, params, extras);
    }
}
