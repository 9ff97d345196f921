/*
 * Drives a sign-up screen where the user enters a mobile number, requests a verification code,
 * sets a password and accepts an agreement before registering. initViews binds the widgets.
 * initData then attaches click, text and countdown listeners to them, so it must run after
 * initViews. Each text change and each agreement toggle rechecks whether the submit button is
 * enabled. Submitting fetches a public key asynchronously, encrypts the password with it and posts
 * the registration, routing to the login screen on success and showing a toast when the request
 * fails.
 */
package com.valdanor.deliver.login.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.RsaPasswordUtil;
import com.valdanor.foundation.uikit.utils.AgreementSpanUtils;
import com.valdanor.foundation.uikit.widgets.CountDownListener;
import com.valdanor.foundation.uikit.widgets.CountDownTextView;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册页面
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener {

    protected TextView    submitButton;
    private   ImageView   backButton;
    protected CountDownTextView sendCodeButton;
    protected EditText     mobileInput;
    protected EditText     verifyCodeInput;
    protected EditText     passwordInput;
    private   ImageView    passwordToggle;
    /**
     * Read before it is flipped on each toggle click: starting from false, the first click reveals
     * the password and sets it true, and the next click masks it again and sets it false.
     */
    private   boolean      passwordHidden  = false;
    protected TextView     agreementView;
    protected View         agreementCheck;
    /**
     * Local agreement state. syncAgreementCheck copies it into the checkbox view's selected flag,
     * which is what the submit check actually reads.
     */
    private   boolean      agreementChecked=false;

    /**
     * Binds the widgets from the layout given by getLayoutId. The agreement text is built with its
     * spans and given LinkMovementMethod so that links inside it respond to taps.
     */
    @Override
    public void initViews() {
        submitButton = findViewById(R.id.submit_button);
        backButton = findViewById(R.id.back_button_image_view);
        sendCodeButton = findViewById(R.id.send_code_text_view);
        mobileInput = findViewById(R.id.mobile_input_edit);
        passwordInput = findViewById(R.id.password_input_edit);
        passwordToggle = findViewById(R.id.password_toggle_visibility);
        agreementView = findViewById(R.id.agreement_view);
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        SafeCollections.setText(agreementView, AgreementSpanUtils.buildAgreementText(this));
        verifyCodeInput = findViewById(R.id.verify_code_input_edit);
        agreementCheck = findViewById(R.id.agreement_checkbox);
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.back_button_image_view;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_sign_up;
    }

    /**
     * Registers this activity as the click listener on six views, then installs the text watchers
     * and the countdown listener. Every field used here must already have been bound by initViews.
     */
    @Override
    public void initData() {
        super.initData();
        backButton.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        agreementCheck.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        setupListeners();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated clicks on any wired view are dropped before dispatch, so a double tap
        // cannot send two code requests or two registrations.
        if (Debounce.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.back_button_image_view) {
            onBackPressed();
        } else if (v.getId() == R.id.send_code_text_view) {
            // Hides the keyboard, then requests a code for whatever mobile text is present. The
            // mobile watcher disables this button whenever that field is empty.
            hideKeyboard(this, verifyCodeInput);
            sendVerifyCode(mobileInput.getText().toString());
        } else if (v.getId() == R.id.password_toggle_visibility) {
            // Masking is chosen when the flag is true and visible text when it is false; the icon
            // follows the same choice.
            passwordInput.setTransformationMethod(passwordHidden ? PasswordTransformationMethod.getInstance() :
                HideReturnsTransformationMethod.getInstance());
            passwordToggle.setImageResource(passwordHidden ? R.drawable.pwd_is_hidden: R.drawable.pwd_is_visible);
            Editable editable = passwordInput.getText();
            // Changing the transformation method can move the cursor, so it is placed back at the
            // end of the text, or at 0 when there is no Editable.
            passwordInput.setSelection(editable!=null?editable.length():0);
            passwordHidden = !passwordHidden;
        } else if (v.getId() == R.id.agreement_checkbox) {
            // Flips the agreement, then syncs the view so the submit button state is rechecked
            // immediately.
            agreementChecked = !agreementChecked;
            syncAgreementCheck();
        } else if (v.getId() == R.id.submit_button) {
            submitSignUp(mobileInput.getText().toString(),passwordInput.getText().toString(),verifyCodeInput.getText().toString());
        }
    }

    public void syncAgreementCheck() {
        // updateSubmitButton reads agreementCheck.isSelected(), not agreementChecked, so the selected
        // state must be synced before the check runs.
        agreementCheck.setSelected(agreementChecked);
        updateSubmitButton();
    }

    // 根据输入内容和协议勾选状态更新注册按钮是否可用
    private void updateSubmitButton() {
        // Example: with mobile, code and password all filled but the agreement unchecked, the
        // button stays disabled. Checking the agreement then enables it without any further
        // typing, because syncAgreementCheck calls this method.
        if (!TextUtils.isEmpty(mobileInput.getText()) && !TextUtils.isEmpty(passwordInput.getText())
            && !TextUtils.isEmpty(verifyCodeInput.getText()) && agreementCheck.isSelected()) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Installs one watcher per input, and each ends by rechecking the submit button. Only the
     * mobile watcher also drives the send-code button.
     */
    private void setupListeners() {
        // 输入手机号
        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 手机号为空时禁用发送验证码按钮
                if (TextUtils.isEmpty(s)) {
                    sendCodeButton.setEnabled(false);
                } else {
                    sendCodeButton.setEnabled(true);
                }
                updateSubmitButton();
            }
        });
        // 输入验证码
        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });
        sendCodeButton.setCountDownListener(new CountDownListener() {
            @Override
            public void onTick(long millisUntilFinished, long stepMillis) {
                super.onTick(millisUntilFinished, stepMillis);
                // The label shows the seconds left after the current step. With 60000 ms remaining
                // and a 1000 ms step it reads 59; with 59500 ms it reads 58 because of integer
                // division.
                String sendCodeText =
                    String.valueOf((millisUntilFinished - stepMillis) / 1000) + "秒后重发";
                sendCodeButton.setText(sendCodeText);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Once the countdown ends, the button becomes usable again and its label returns
                // to the request-code string.
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(getResources().getString(R.string.request_ver_code));
            }
        });
    }

    /**
     * Posts the mobile number together with a fixed type value. On a parsed success the button is
     * disabled and a 60-second countdown with one-second ticks begins; otherwise a toast explains
     * the failure.
     */
    public void  sendVerifyCode(String mobile){
        Map<String, String> params = new HashMap<>(2);
        SafeCollections.put(params,"mobile",mobile);
        SafeCollections.put(params,"type","121");
        HttpUtils.postWithBody("/sixers/api/verifyCode/sendVerifyCode", null, params,
            new ParsedCallback<BaseHttpEntity>() {
                @Override
                public void onResult(int errorCode, BaseHttpEntity result) {
                    if (result != null && result.success) {
                        sendCodeButton.setEnabled(false);
                        // The countdown end is an absolute time: the local clock plus 60000 ms,
                        // ticking every 1000 ms.
                        sendCodeButton.startCountDownWithInterval(TimeStamp.getRealLocalTimeV2() + (60 * 1000), 1000);
                    } else {
                        // The server's error message is preferred. A null result or an empty
                        // message falls back to the generic network error string.
                        String toastString = "";
                        if (result != null && !TextUtils.isEmpty(result.errorMsg)) {
                            toastString = result.errorMsg;
                        } else {
                            toastString = getResources().getString(R.string.net_error_toast);
                        }
                        ToastUtil.showActivityToast(SignUpActivity.this, toastString);
                    }
                }

                @Override
                public void onRawResult(int errorCode, String result) {
                    ToastUtil.showActivityToast(SignUpActivity.this,
                            TextUtils.isEmpty(result)?getResources().getString(R.string.net_error_toast):result);
                }
            });
    }

    /**
     * Key fetching is asynchronous, so registration continues only inside the callback, using the
     * three strings captured here.
     */
    public void submitSignUp(String mobile, String password,String code) {
        RsaPasswordUtil.fetchPublicKey((key) -> {
            registerWithKey(mobile, password, code, key);
        });
    }

    /**
     * Encrypts the password with the fetched key and hands the ciphertext, never the plain
     * password, to requestRegister.
     */
    private void registerWithKey(String mobile, String password, String code, String key) {
        // Without a key, nothing is sent and the user sees the network error message.
        if (key == null) {
            PLog.i("SignUpActivity", "gey key error");
            ToastUtil.showActivityToast(SignUpActivity.this, getResources().getString(R.string.net_error_toast));
            return;
        }
        String encryptedPassword;
        // If encryption or building the request throws, the trace is printed, no request is made
        // and the network error message is shown.
        try {
            encryptedPassword = RsaPasswordUtil.encryptByPublicKey(password, key);
            requestRegister(mobile, encryptedPassword, code);
        }catch (Exception e){
            e.printStackTrace();
            ToastUtil.showActivityToast(SignUpActivity.this, getResources().getString(R.string.net_error_toast));
        }
    }

    /**
     * Sends the mobile number, encrypted password and verification code in one body. Exceptions
     * raised while building or posting are printed here and are not shown to the user.
     */
    private void requestRegister(String mobile, String encryptedPassword, String code) {
        try {
            Map<String, String> params = new HashMap<>(2);
            params.put("mobile",mobile);
            params.put("encryptedPassword",encryptedPassword);
            params.put("mobileVerifyCode",code);
            HttpUtils.postWithBody("/sixers/api/user/register", null, params,
                new ParsedCallback<BaseHttpEntity>() {
                    @Override
                    public void onResult(int errorCode, BaseHttpEntity result) {
                        // A null parsed result is treated as a network error, and nothing else
                        // happens.
                        if (result == null) {
                            ToastUtil.showActivityToast(SignUpActivity.this, getResources().getString(R.string.net_error_toast));
                            return;
                        }
                        if (result.success) {
                            // 手机号注册成功
                            Toast toast = new Toast(getApplicationContext());
                            View layout = getLayoutInflater().inflate(R.layout.app_toast_activity_toast_default,
                                (ViewGroup) findViewById(R.id.activity_toast_text_view));
                            toast.setView(layout);
                            TextView activityToastTextView = layout.findViewById(R.id.activity_toast_text_view);
                            activityToastTextView.setText(R.string.register_success);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // After success, the user is sent to the screen registered under the
                            // route "login_activity". This activity is not finished here.
                            Router.build("login_activity").go(SignUpActivity.this);
                        } else {
                            // On a parsed failure, the server's message is shown when it is
                            // non-empty, otherwise the generic network error string.
                            ToastUtil.showActivityToast(SignUpActivity.this,
                                TextUtils.isEmpty(result.errorMsg)?getResources().getString(R.string.net_error_toast):result.errorMsg);
                        }
                    }

                    @Override
                    public void onRawResult(int errorCode, String result) {
                        ToastUtil.showActivityToast(SignUpActivity.this,
                            TextUtils.isEmpty(result)?getResources().getString(R.string.net_error_toast):result);
                    }
                });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
