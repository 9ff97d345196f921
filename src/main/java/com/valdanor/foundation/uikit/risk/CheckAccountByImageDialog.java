/*
 * Shows an image captcha fetched from the server and posts the typed code back for verification. A
 * captcha is requested each time the content view is built, when the image is tapped, and after a
 * rejected code. The first picture in the response is decoded from its base64 data string and
 * drawn with Glide. On a successful check the callback set by showDialog gets an empty string, is
 * cleared, and the dialog dismisses. Otherwise onDestroy hands it an empty string. show logs and
 * swallows its exceptions in release builds but rethrows them in debug builds.
 */
package com.valdanor.foundation.uikit.risk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.BaseDialog;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.basekit.commonutil.Base64Util;

import java.io.IOException;
import java.util.List;

/**
 * 验证账户身份 图形验证码
 */
public class CheckAccountByImageDialog extends BaseDialog {

    private EditText verifyCodeInput;
    private ImageView captchaView;
    /**
     * Set by showDialog before show. It is nulled after a successful verify so onDestroy does not
     * notify it a second time.
     */
    private Consumer2 callback;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_check_account_by_image, container, false);
        initViews(view);
        // Every creation of the content view issues a fresh captcha request, so a rebuilt view
        // never shows a stale image.
        loadCaptcha();
        return view;
    }

    protected void initViews(View view) {
        verifyCodeInput = view.findViewById(R.id.ccabi_verify_code_input);
        captchaView = view.findViewById(R.id.ccabi_captcha_view);
        // Tapping the image is the refresh action and simply re-runs the captcha request.
        captchaView.setOnClickListener(v -> onRefreshClick(v));

        view.findViewById(R.id.ccati_verify_code_sure_send)
                .setOnClickListener(v -> onSubmitClick(v));
    }

    private void onRefreshClick(View v) {
        loadCaptcha();
    }

    private void onSubmitClick(View v) {
        submitCode();
    }

    private void submitCode() {
        String code = verifyCodeInput.getText().toString();
        // An empty entry only toasts and returns, so no verify request is sent.
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showTextSmart(getActivity(), "请输入验证码");
            return;
        }
        verifyAccount(code);
    }


    private void verifyAccount(String code) {
        JsonObject requestBody = new JsonObject();
        // The same "station" flag is sent by both requests in this dialog.
        requestBody.addProperty("station", true);
        requestBody.addProperty("verify_code", code);
        QuickCall.ofBusiness(ServiceEnv.getApiUrl() + "/api/phantom/user_verify")
                .headers(HttpUtils.buildHeaders())
                .postJson(requestBody.toString())
                .tag(null)
                .build()
                .enqueue(new QuickCall.Callback<BaseHttpEntity>() {
                    @Override
                    public void onResponse(Response<BaseHttpEntity> response) {
                        // A missing response or body is only logged, so the dialog stays open with
                        // no toast and the user can submit again.
                        if (response == null || response.body() == null) {
                            PLog.e("CheckAccountByImageDialog", "image verify error:response is null ");
                            return;
                        }
                        if (response.body().success) {
                            // Notify first, then clear. Dismissing triggers onDestroy, which would
                            // otherwise pass the callback a second empty string.
                            Safe.ifPresent(callback, consumer -> notifyCallback(consumer));
                            callback = null;
                            dismiss();
                        } else {
                            // A rejected code swaps in a new captcha image. The toast falls back
                            // to a generic message when errorMsg is blank.
                            loadCaptcha();
                            PLog.e("CheckAccountByImageDialog", "image verify error:" + response.body().errorCode);
                            ToastUtil.showText(TextUtils.isEmpty(response.body().errorMsg) ? "验证失败" : response.body().errorMsg);
                        }
                    }

                    private void notifyCallback(Consumer2 consumer) {
                        consumer.accept("");
                    }

                    @Override
                    public void onFailure(IOException e) {
                        // A transport failure only toasts, leaving the current image and input in
                        // place.
                        PLog.e("CheckAccountByImageDialog", "image verify error:" + e);
                        ToastUtil.showText("验证失败");
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void loadCaptcha() {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("station", true);
        QuickCall.ofBusiness(ServiceEnv.getApiUrl() + "/api/phantom/obtain_captcha")
                .headers(HttpUtils.buildHeaders())
                .postJson(requestBody.toString())
                .tag(null)
                .build()
                .enqueue(new QuickCall.Callback<RiskImageEntity>() {
                    @Override
                    public void onResponse(Response<RiskImageEntity> response) {
                        // A successful body with a null result is handled like a missing response.
                        // A failed body with a null result still reaches the else branch, which
                        // toasts and dismisses.
                        if (response == null || response.body() == null
                                || (response.body().success && response.body().result == null)) {
                            PLog.e("CheckAccountByImageDialog", "obtain captcha error:response is null ");
                            return;
                        }
                        if (response.body().success) {
                            List<String> pictures = response.body().result.pictures;
                            // Only the first picture is used. A null or empty list leaves the
                            // image view untouched.
                            if (pictures != null && SafeCollections.size(pictures) > 0) {
                                loadBase64Image(getActivity(), captchaView, SafeCollections.get(pictures, 0));
                                Log.e("wwwwwwwwwww", SafeCollections.get(pictures, 0));
                            }
                        } else {
                            ToastUtil.showText("获取验证图片失败，请重试");
                            // Dismissing here runs onDestroy, so the caller's callback still
                            // receives an empty string.
                            dismiss();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        // The dialog stays open after a network error, and tapping the image
                        // retries.
                        PLog.e("CheckAccountByImageDialog", "obtain captcha error:" + e);
                        ToastUtil.showText("获取验证图片失败，请重试");
                    }
                });
    }

    /**
     * Expects a data string such as "data:image/png;base64,AAAA". The text after the first
     * "base64," marker is decoded: the marker is at index 15, and 15 + 7 = 22 is where "AAAA"
     * begins. A null context, an empty string or a missing marker only logs a warning and leaves
     * the view unchanged.
     */
    public static void loadBase64Image(Context context, ImageView imageView, String base64String) {
        if (context == null || TextUtils.isEmpty(base64String)) {
            Logger2.warn("Image.GlideUtils", "don't match compulsive condition");
            return;
        }
        int dataIndex = base64String.indexOf("base64,");
        if (dataIndex == -1) {
            Logger2.warn("Image.GlideUtils", "params base64String isn't match, base64String:" + base64String);
            return;
        }

        byte[] bytes = Base64Util.decode(SafeIndexUtils.safeSubstring(base64String, dataIndex + "base64,".length()));
        // Memory and disk caching are both off, so a reloaded captcha is always drawn from the
        // newly decoded bytes.
        Glide.with(context)
                .load(bytes)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imageView);
    }

    /**
     * Fires on every destroy, so the callback also gets an empty string when the dialog is closed
     * without verifying. A successful verify has notified it already and cleared it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Safe.ifPresent(callback, consumer -> sendEmptyResult(consumer));
    }

    private static void sendEmptyResult(Consumer2 consumer) {
        consumer.accept("");
    }

    /**
     * Callers must use this rather than show directly, or no callback is set and nothing is
     * notified.
     */
    public void showDialog(AppCompatActivity activity, Consumer2 callback) {
        this.callback = callback;
        show(activity.getSupportFragmentManager(), null);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            // In debug builds the failure surfaces immediately. In release it is logged with the
            // tag, the dialog does not appear, and the callback stays set.
            if (AppBuildInfo.isDebugMode()) {
                throw e;
            }
            PLog.e("CheckAccountByImageDialog", tag + " " + SafeCollections.format(e));
        }
    }
}
