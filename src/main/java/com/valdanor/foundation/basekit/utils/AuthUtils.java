/*
 * Runs a server check of whether the user must pass real-name verification for a numeric scene,
 * then either calls the caller's callback or sends the user to the verification page named in the
 * reply. Both entry points post the same request and handle the reply the same way. checkRealName
 * asks first through a confirm dialog on a FragmentActivity, while checkRealNameWithContext routes
 * straight away from any Context. The callback runs only when the server answers with success,
 * data present and needAuth false.
 */
package com.valdanor.foundation.basekit.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.entity.AuthCheckResponse;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

public class AuthUtils {
    public static boolean authRequired = false;

    /**
     * Sends the scene as a string form field and handles the reply asynchronously, so this returns
     * before any dialog or callback. A null response, a transport failure or a failed reply never
     * reaches clickCallback. A failed reply shows the server's errorMsg as a toast instead.
     */
    public static void checkRealName(int scene, AuthCallback clickCallback, FragmentActivity activity) {

        HashMap<String, String> param = new HashMap<>();
        SafeCollections.put(param, "scene", "" + scene);
        HttpUtils.postWithBody("/api/logistics_roubaix/user/authenticate/check", "", param, new ParsedCallback<AuthCheckResponse>() {
            @Override
            public void onResult(int httpStatusCode, AuthCheckResponse response) {
                if (response == null) {
                    Logger2.info("AuthUtils", "response == null");
                    return;
                }

                // Both a missing authData block and success == false take the error-toast branch,
                // so the needAuth flag is read only from a successful reply.
                AuthCheckResponse.AuthCheckData data = response.authData;
                if (data == null || !response.success) {
                    Logger2.info("AuthUtils", "data == null || !response.success");
                    ToastUtil.showTextCentered(response.errorMsg);
                } else {
                    Logger2.info("AuthUtils", "data.needAuth: " + data.needAuth);
                    if (data.needAuth) {
                        // Only the right button has a listener here, and only that button routes
                        // to the verification page.
                        DialogUtil.showAlertDialogDefault(activity,
                                0,
                                "您未进行实名认证，请实名认证后再修改手机号",
                                "",
                                "取消",
                                "去实名",
                                new CommonAlertDialog.ButtonListener() {
                                    @Override
                                    public void onRightClick(View view) {
                                        // The bundle carries the scene, the account's stored real
                                        // name and the auth type. Only the router branch below
                                        // uses it.
                                        Bundle bundle = new Bundle();
                                        Logger2.info("AuthUtils", "scene: " + scene);
                                        bundle.putString("scene", "" + scene);
                                        bundle.putString("real_name", AppContext.getInstance().getAccountManager().getRealName());
                                        bundle.putString("authType", data.authType);

                                        // With authType "2" the jumpUrl is opened as is and the
                                        // bundle is dropped. Any other value, including null, goes
                                        // through the router with the bundle attached.
                                        if (TextUtils.equals(data.authType, "2")) {
                                            UrlRouter.getInstance().open(activity, data.jumpUrl);
                                        } else {
                                            UrlRouter.getInstance().buildRouter(data.jumpUrl).with(bundle).go(activity);
                                        }
                                    }
                                });
                    } else if (clickCallback != null) {
                        Logger2.info("AuthUtils", "clickCallback");
                        clickCallback.onAuthPassed();
                    }
                }
            }

            @Override
            public void onRawResult(int httpStatusCode, String response) {
                // Reached for replies that could not be parsed into AuthCheckResponse. Nothing is
                // shown and the callback is not called.
                Logger2.info("AuthUtils", "onFailure");
            }
        });

    }

    /**
     * Same request and reply handling as checkRealName, except that when needAuth is true it opens
     * the verification page at once from the given Context, with no confirm dialog.
     */
    public static void checkRealNameWithContext(int scene, AuthCallback clickCallback, Context context) {

        HashMap<String, String> param = new HashMap<>();
        SafeCollections.put(param, "scene", "" + scene);
        HttpUtils.postWithBody("/api/logistics_roubaix/user/authenticate/check", "", param, new ParsedCallback<AuthCheckResponse>() {
            @Override
            public void onResult(int httpStatusCode, AuthCheckResponse response) {
                if (response == null) {
                    Logger2.info("AuthUtils", "response == null");
                    return;
                }

                AuthCheckResponse.AuthCheckData data = response.authData;
                if (data == null || !response.success) {
                    Logger2.info("AuthUtils", "data == null || !response.success");
                    ToastUtil.showTextCentered(response.errorMsg);
                } else {
                    Logger2.info("AuthUtils", "data.needAuth: " + data.needAuth);
                    if (data.needAuth) {
                        Bundle bundle = new Bundle();
                        Logger2.info("AuthUtils", "scene: " + scene);
                        bundle.putString("scene", "" + scene);
                        bundle.putString("real_name", AppContext.getInstance().getAccountManager().getRealName());
                        bundle.putString("authType", data.authType);

                        if (TextUtils.equals(data.authType, "2")) {
                            UrlRouter.getInstance().open(context, data.jumpUrl);
                        } else {
                            UrlRouter.getInstance().buildRouter(data.jumpUrl).with(bundle).go(context);
                        }

                    } else if (clickCallback != null) {
                        Logger2.info("AuthUtils", "clickCallback");
                        clickCallback.onAuthPassed();
                    }
                }
            }

            @Override
            public void onRawResult(int httpStatusCode, String response) {
                Logger2.info("AuthUtils", "onFailure");
            }
        });

    }

    /**
     * Called on the UI path of a reply only when the server confirms that no verification is
     * needed.
     */
    public interface AuthCallback {
        void onAuthPassed();
    }
}
