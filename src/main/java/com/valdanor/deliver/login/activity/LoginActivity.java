/*
 * Screen where a user signs in with a mobile number and a password. Pressing login shows a
 * progress tip, fetches an RSA public key, encrypts the password with it and posts it with the
 * number to the login endpoint. A phone verification code is asked for and the request is repeated
 * when the server's status calls for it. On success the token and uid are stored, a login-change
 * message is broadcast and user info is fetched to pick the next page, after which this activity
 * finishes. The userName and redirectUrl fields, taken from the intent, prefill the account box
 * and choose the target page.
 */
package com.valdanor.deliver.login.activity;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.login.entity.LoginResponse;
import com.valdanor.deliver.push.MsgPushController;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.user.UserInfoApi;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.foundation.basekit.utils.RsaPasswordUtil;
import com.valdanor.foundation.uikit.risk.CheckAccountByTelDialog;
import com.valdanor.foundation.uikit.utils.ColorUtil;
import com.valdanor.foundation.uikit.utils.KeyboardAdjuster;
import com.valdanor.foundation.uikit.utils.TestEntryTrigger;
import com.valdanor.foundation.uikit.widgets.StateListener;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener, StateListener {
    private static final String logTag = LoginActivity.class.getSimpleName();
    private FrameLayout rootLayout;
    private TextView loginButton;
    private TextView signUpHintView;
    private EditText accountInput;
    private EditText passwordInput;
    private ImageView passwordToggle;
    private TextView forgetPasswordView;
    private ImageView bottomImage;
    /**
     * Read before being flipped on each toggle tap: false makes the tap reveal the password, true
     * makes it mask the text again.
     */
    private boolean passwordHidden = false;
    private KeyboardAdjuster keyboardHelper;

    /**
     * Extras read in handleIntent; userName prefills the account box and a non-empty redirectUrl
     * replaces the home page after login.
     */
    String userName;
    String redirectUrl;

    @Override
    public void initViews() {
        rootLayout = findViewById(android.R.id.content);
        loginButton = findViewById(R.id.btn_login);
        signUpHintView = findViewById(R.id.tv_sign_up_hint);
        accountInput = findViewById(R.id.et_mobile);
        // The prefill needs handleIntent to have run first. The text watchers are only added later
        // in initData, so this setText does not update the login button.
        if (!TextUtils.isEmpty(userName)) {
            accountInput.setText(userName);
        }
        passwordInput = findViewById(R.id.et_password);
        passwordToggle = findViewById(R.id.iv_password_toggle);
        forgetPasswordView = findViewById(R.id.tv_forget_password);
        bottomImage = findViewById(R.id.iv_bottom);
        keyboardHelper = new KeyboardAdjuster(this);

    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent != null) {
            // Either extra may be absent, leaving the field null; both later uses check with
            // TextUtils.isEmpty.
            userName = intent.getStringExtra("userName");
            redirectUrl = intent.getStringExtra("redirectUrl");
        }
    }

    @Override
    public void initData() {
        super.initData();
        // Builds the clickable sign-up link in the hint text.
        setupSignUpHint();
        bindPasswordWatcher();
        bindAccountWatcher();
        passwordToggle.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        bottomImage.setOnClickListener(this);

        // Posted so the hint view's screen position and height are measured before adjustLayout
        // reads them.
        signUpHintView.post(this::adjustLayout);

        // A view holds one click listener, so this one replaces the activity listener set on
        // bottomImage above, and taps on that image go to the test-entry trigger.
        bottomImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestEntryTrigger.openTestPageOnTaps(LoginActivity.this);
            }
        });
    }

    private void adjustLayout() {
        // Gives the keyboard helper the pixel space left below the sign-up hint, then shrinks the
        // bottom image if the hint runs past the display.
        keyboardHelper.offsetPx = getAvailableHeight();
        fitImageToScreen();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.iv_bottom;
    }

    @Override
    public void onClick(View v) {
        // One rapid-click check guards every branch, so a quick double tap cannot start two login
        // requests.
        if (Debounce.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.iv_password_toggle) {
            // With passwordHidden false the first tap reveals the text and shows the visible icon;
            // the flag then becomes true, so the next tap masks it again.
            passwordInput.setTransformationMethod(passwordHidden ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
            passwordToggle.setImageResource(passwordHidden ? R.drawable.pwd_is_hidden : R.drawable.pwd_is_visible);
            // Puts the cursor back at the end of the text after the transformation is swapped.
            passwordInput.setSelection((passwordInput.getText() != null) ? passwordInput.getText().length() : 0);
            passwordHidden = !passwordHidden;
        } else if (v.getId() == R.id.btn_login) {
            // The progress tip shown here is closed by hideTip on every failure path and once the
            // user-info reply arrives.
            showTip("", ProgressStyle.BLACK);
            hideKeyboard(LoginActivity.this, passwordInput.hasFocus() ? passwordInput : accountInput);
            // requestKey runs on the UI thread after 100 ms, following the keyboard hide request.
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "onClick2", () -> requestKey(), 100);
        } else if (v.getId() == R.id.tv_forget_password) {
            hideKeyboard(LoginActivity.this, passwordInput.hasFocus() ? passwordInput : accountInput);
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "onClick1", () -> openAuthPage(), 100);
        }
    }

    private void requestKey() {
        // The callback receives null when no key was obtained, which loginWithKey treats as a
        // failure.
        RsaPasswordUtil.fetchPublicKey(key -> loginWithKey(key));
    }

    /**
     * A null key or any exception thrown while encrypting shows the failure toast and closes the
     * progress tip, so the screen never keeps spinning.
     */
    private void loginWithKey(String key) {
        if (key == null) {
            PLog.i(logTag, "gey key error");
            ToastUtil.showActivityToast(LoginActivity.this, "请求失败");
            hideTip();
            return;
        }
        try {
            String encryptedPassword = RsaPasswordUtil.encryptByPublicKey(passwordInput.getText().toString(),key);
            // No verification code on the first attempt; one is added only after the server asks
            // for phone verification.
            loginByMobile(accountInput.getText().toString(), encryptedPassword, null);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showActivityToast(LoginActivity.this, "请求失败");
            hideTip();
        }
    }

    private void openAuthPage() {
        Router.build("auth_page2").go(this);
    }

    @Override
    public void onStateChanged(boolean isActive, int statusBarHeight) {
        // The image is made INVISIBLE rather than GONE, so it keeps its space in the layout;
        // statusBarHeight is ignored.
        SafeCollections.setVisibility(bottomImage, isActive ? View.INVISIBLE : View.VISIBLE);
    }


    private void setupSignUpHint() {
        final String signUpHintText = getResources().getString(R.string.sign_up_hint);
        SpannableString spannedSignUpHintText = new SpannableString(signUpHintText);
        // Characters 7 to 10 of the hint string become a clickable link opening the sign-up page;
        // the same range gets the link color below.
        spannedSignUpHintText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (Debounce.isRapidClick()) {
                    return;
                }
                hideKeyboard(LoginActivity.this, passwordInput.hasFocus() ? passwordInput : accountInput);
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "processSignUpHintAction", () -> openSignUp(), 100);
            }

            private void openSignUp(){
                Router.build("sign_up_activity").go(LoginActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Drops the default underline of a clickable span so only the color marks the
                // link.
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        }, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannedSignUpHintText.setSpan(new ForegroundColorSpan(ColorUtil.parseColorOrDefault("#0076FF")), 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SafeCollections.setText(signUpHintView, spannedSignUpHintText);
        // Without LinkMovementMethod the ClickableSpan receives no taps.
        signUpHintView.setMovementMethod(LinkMovementMethod.getInstance());
        // Tapping the link leaves no highlight behind.
        signUpHintView.setHighlightColor(Color.TRANSPARENT);
    }

    private void bindPasswordWatcher() {
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The visibility toggle is shown only while the password has text.
                if (TextUtils.isEmpty(s)) {
                    SafeCollections.setVisibility(passwordToggle, View.GONE);
                } else {
                    SafeCollections.setVisibility(passwordToggle, View.VISIBLE);
                }
                updateLoginButton();
            }
        });
    }

    private void bindAccountWatcher() {
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });
    }

    /**
     * Called by both watchers, so the button is enabled only while both boxes hold at least one
     * character and turns off as soon as either is cleared.
     */
    private void updateLoginButton() {
        boolean enabled = isAccountFilled() && isPasswordFilled();
        loginButton.setEnabled(enabled);
    }

    private boolean isAccountFilled() {
        return !TextUtils.isEmpty(accountInput.getText());
    }

    private boolean isPasswordFilled() {
        return !TextUtils.isEmpty(passwordInput.getText());
    }

    /**
     * mobile is final because the raw-result callback captures it for the verification retry. Each
     * call builds a fresh body; mobileVerifyCode is added only for a non-empty code.
     */
    private void loginByMobile(final String mobile, String encryptedPassword, String verifyCode) {
        Map<String, String> body = new HashMap<>(2);
        SafeCollections.put(body, "mobile", mobile);
        SafeCollections.put(body, "encryptedPassword", encryptedPassword);
        if(!TextUtils.isEmpty(verifyCode)){
            SafeCollections.put(body,"mobileVerifyCode",verifyCode);
        }

        HttpUtils.postWithBody("/sixers/api/user/loginByMobile",
                null,
                body,
                new ParsedCallback<LoginResponse>() {
                    @Override
                    public void onResult(int status, LoginResponse response) {
                        // A null response gives the generic network error text; a reply that is
                        // not successful or has no result shows the server's errorMsg.
                        if (response == null || !response.success || response.result == null) {
                            hideTip();
                            ToastUtil.showActivityToast(LoginActivity.this, response == null ? getResources().getString(R.string.net_error_toast) : response.errorMsg);
                        } else {
                            LoginResponse.LoginData loginData = response.result;
                            // Login data is stored and broadcast before the user-info request is
                            // sent; the progress tip stays open until that request answers.
                            saveLoginData(loginData);
                            fetchUserInfo();
                        }
                    }

                    @Override
                    public void onRawResult(int status, String errorMsg) {
                        // Called with a raw status when the reply is not handled as a parsed
                        // result.
                        hideTip();
                        Logger2.e("login_check" + logTag, "loginWithAccount request failed. code=" + status);
                        // the account must be confirmed by a phone verification code before logging in
                        if (status == 40002003) {
                            CheckAccountByTelDialog checkAccountByTelDialog = new CheckAccountByTelDialog();
                            // When the user passes the verification dialog, loginByMobile is
                            // called again with the same mobile and encrypted password plus the
                            // received code.
                            checkAccountByTelDialog.showDialog(mobile, null, LoginActivity.this, verifyCredential -> loginAfterVerify(mobile, encryptedPassword, verifyCredential));
                        } else {
                            ToastUtil.showActivityToast(LoginActivity.this, errorMsg);
                        }
                    }

                    private void loginAfterVerify(String mobile, String encryptedPassword, CheckAccountByTelDialog.VerifyCredential verifyCredential) {
                        loginByMobile(mobile, encryptedPassword, verifyCredential.code);
                    }

                });
    }

    private void saveLoginData(LoginResponse.LoginData loginData) {
        // Stores the token and uid with the account manager before push binding and before the
        // login-status message is sent.
        AppContext.getInstance().getAccountManager().setLoginInfo(loginData.token, loginData.uid);

        Message2 message = new Message2();
        message.name = "message_login_status_change";
        // Listeners of the login-status-change message get login set to true.
        message.put("login", true);
        MsgPushController.bindPush(getApplicationContext());
        MessageCenter.getInstance().send(message);
    }

    private void fetchUserInfo() {
        UserInfoApi.fetchUserInfo(new ParsedCallback<UserInfoResponse>() {
            @Override
            public void onResult(int status, UserInfoResponse response) {
                // The progress tip closes on every reply, before any check, so error returns need
                // no further cleanup.
                hideTip();
                if (response == null) {
                    ToastUtil.showActivityToast(LoginActivity.this, getResources().getString(R.string.net_error_toast));
                    return;
                }
                // Routing needs both success and errorCode 0; any other reply shows errorMsg, or
                // the generic network text when errorMsg is empty.
                if (response.success && response.errorCode == 0) {
                    UserInfoResponse.UserInfoData data = response.data;
                    if (data == null) {
                        ToastUtil.showActivityToast(LoginActivity.this, getResources().getString(R.string.net_error_toast));
                        return;
                    }
                    UserInfoResponse.BizInfo bizInfo = data.bizInfo;
                    // Employee info is saved before the bizInfo check, so it is kept even when the
                    // missing bizInfo stops the login flow here.
                    if (data.empInfo != null) {
                        AppContext.getInstance().getAccountManager().setEmployeeInfo(data.empInfo.empName, data.empInfo.mobile);
                    }
                    if (bizInfo == null) {
                        ToastUtil.showActivityToast(LoginActivity.this,getResources().getString(R.string.net_error_toast));
                        return;
                    }
                    // joinOrgFlag 0: an invite flag of 1 opens the branch invitation page with
                    // need_refresh true and from_login true, any other value opens home;
                    // redirectUrl is not used on this path.
                    if (bizInfo.joinOrgFlag == 0) {
                        if (bizInfo.siteInviteFlag == 1) {
                            Router.build("branch_invitation").with("need_refresh", bizInfo.siteInviteFlag == 1).with("from_login", true).go(LoginActivity.this);
                        } else {
                            UrlRouter.getInstance().buildRouter("home").go(LoginActivity.this);
                        }
                        LoginActivity.this.finish();
                    } else {
                        // Any other joinOrgFlag opens redirectUrl when one came with the intent,
                        // else home; either way this activity then finishes.
                        if (TextUtils.isEmpty(redirectUrl)) {
                            UrlRouter.getInstance().buildRouter("home").go(LoginActivity.this);
                        } else {
                            UrlRouter.getInstance().open(LoginActivity.this, redirectUrl);
                        }
                        LoginActivity.this.finish();
                    }
                } else {
                    ToastUtil.showActivityToast(LoginActivity.this, TextUtils.isEmpty(response.errorMsg) ? getResources().getString(R.string.net_error_toast) : response.errorMsg);
                }
            }

            @Override
            public void onRawResult(int code, String errorMsg) {
                hideTip();
                // Failure at the transport level shows the given errorMsg, or the generic network
                // text when it is empty.
                ToastUtil.showActivityToast(LoginActivity.this, TextUtils.isEmpty(errorMsg) ? getResources().getString(R.string.net_error_toast) : errorMsg);

            }

        });
    }

    /**
     * Space from the hint's bottom edge to the display bottom: for a display height of 2000 px, a
     * hint top of 1700 px and a height of 60 px this gives 2000 - 60 - 1700 = 240; the result is
     * negative when the hint runs past the display.
     */
    private int getAvailableHeight() {
        int[] xy = new int[2];
        signUpHintView.getLocationOnScreen(xy);
        PLog.i(logTag, signUpHintView.getMeasuredHeight() + ", " + SafeCollections.get(xy, 1));
        return ScreenUtil.getDisplayHeightV2(this) - signUpHintView.getHeight() - SafeCollections.get(xy, 1);
    }

    /**
     * Shrinks bottomImage by as much as the hint's bottom passes the display height, with a floor
     * of 50 dp. A hint top of 1950 px and height of 100 px on a 2000 px display gives dy 50, so a
     * 300 px image becomes 250 px; when dy is zero or less nothing changes.
     */
    private void fitImageToScreen() {
        int[] xy = new int[2];
        signUpHintView.getLocationOnScreen(xy);
        int bottom = signUpHintView.getHeight() + SafeCollections.get(xy, 1);
        int dy = bottom - ScreenUtil.getDisplayHeightV2(this);
        PLog.i(logTag, "ivFitScreen dy:" + dy);
        if (dy > 0) {
            ViewGroup.LayoutParams params = bottomImage.getLayoutParams();
            params.height = Math.max(params.height - dy, ScreenUtil.dip2px(50));
            bottomImage.setLayoutParams(params);
        }
    }
}
