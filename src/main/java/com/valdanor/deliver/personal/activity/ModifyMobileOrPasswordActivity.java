/*
 * Drives one screen that changes either the account's mobile number or its password, picked by the
 * integer "type" extra read in onCreate. initData lays out the shared inputs for the chosen mode
 * and wires the clicks, and text watchers keep the submit button enabled only while the
 * verification-code input and both other inputs hold text. Verification codes are requested per
 * button through sendVerifyCode, which starts a 60-second countdown on that button after a
 * successful send. A mobile change posts the old code, new number and new code directly. A
 * password change first checks that both entries match, fetches a public key through
 * RsaPasswordUtil, encrypts the confirmation entry and posts it with the code, while in mobile
 * mode the verify-code layout runs a real-name check followed by a face-auth request whose
 * returned link is opened.
 */
package com.valdanor.deliver.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.user.ConfigManager;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.entity.AuthRedirectResponse;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.AuthUtils;
import com.valdanor.foundation.basekit.utils.NotificationUtils;
import com.valdanor.foundation.basekit.utils.RsaPasswordUtil;
import com.valdanor.foundation.uikit.widgets.CountDownListener;
import com.valdanor.foundation.uikit.widgets.CountDownTextView;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.HashMap;

/**
 * Most methods, the anonymous listeners' included, first pass their arguments to PatchProxy.proxy
 * with an id of their own and return at once when the result reports intercepted, so each body
 * below such a check runs only when the call is not intercepted.
 */
public class ModifyMobileOrPasswordActivity extends BaseActivity implements View.OnClickListener {
    public static PatchInvoker efixRuntime;
    /**
     * Selects mobile mode when it equals modifyType, which comes from the "type" extra.
     */
    private static int typeModifyMobile = 1;
    /**
     * Never assigned, so it holds 0; Bundle.getInt also yields 0 for a missing "type" key, so an
     * intent that has extras but no type lands in password mode.
     */
    private static int typeModifyPassword;

    /**
     * Number passed in through the "mobile" extra; it is shown masked and is the target when the
     * old-number code is requested.
     */
    private String mobile;

    private ImageView backButton;
    private TextView titleText;
    private TextView submitButton;

    protected CountDownTextView oldCodeButton;
    protected CountDownTextView newCodeButton;

    private EditText oldVerifyCodeInput;
    private TextView maskedMobileText;
    /**
     * Holds the new mobile number in mobile mode and the new password in password mode; the mode
     * setup methods set its hint and input type to match.
     */
    private EditText firstInput;
    /**
     * Holds the code sent to the new number in mobile mode and the repeated password in password
     * mode; in password mode this field's text, not firstInput's, is what gets encrypted.
     */
    private EditText confirmInput;

    private ImageView firstVisibilityToggle;
    private ImageView secondVisibilityToggle;
    /**
     * Whether each password field currently shows plain text; both start false, so both fields
     * start masked, and each is flipped only by its own toggle in onClick.
     */
    private boolean firstPasswordVisible = false;
    private boolean secondPasswordVisible = false;
    private LinearLayout verifyCodeLayout;

    /**
     * 1 for mobile mode, 0 for password mode; any other value sets up neither mode, and submit
     * then does nothing.
     */
    private int modifyType;

    @Override
    public int getLayoutId() {
        return R.layout.activity_modify_mobile_or_password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (PatchProxy.proxy(new Object[]{savedInstanceState}, this, efixRuntime, false, 1506).intercepted) {
            return;
        }
        // Extras are read before super.onCreate so modifyType and mobile are already set if the
        // base class builds views or data during that call.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                modifyType = bundle.getInt("type");
                mobile = bundle.getString("mobile");
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.iv_back;
    }

    @Override
    public void initViews() {
        if (PatchProxy.proxy(this, efixRuntime, false, 1526).intercepted) {
            return;
        }
        backButton = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_title);
        oldVerifyCodeInput = findViewById(R.id.et_old_verify_code);
        firstInput = findViewById(R.id.et_first_input);
        confirmInput = findViewById(R.id.et_confirm_input);
        maskedMobileText = findViewById(R.id.tv_masked_mobile);
        oldCodeButton = findViewById(R.id.btn_old_code);
        newCodeButton = findViewById(R.id.btn_new_code);
        submitButton = findViewById(R.id.tv_submit);
        firstVisibilityToggle = findViewById(R.id.iv_first_visibility);
        secondVisibilityToggle = findViewById(R.id.iv_second_visibility);
        verifyCodeLayout = findViewById(R.id.ll_verify_code_layout);
    }

    @Override
    public void initData() {
        if (PatchProxy.proxy(this, efixRuntime, false, 1529).intercepted) {
            return;
        }
        super.initData();
        // The masked number is shown in both modes.
        showMaskedMobile();

        // Listeners for the new-number code button and the face-auth layout are attached only in
        // mobile mode, and the visibility toggles only in password mode, so the controls hidden in
        // the other mode also get no handler.
        if (modifyType == typeModifyMobile) {
            setupMobileMode();
            newCodeButton.setOnClickListener(this);
            verifyCodeLayout.setOnClickListener(this);
        } else if (modifyType == typeModifyPassword) {
            setupPasswordMode();
            firstVisibilityToggle.setOnClickListener(this);
            secondVisibilityToggle.setOnClickListener(this);
        }

        // Watchers and countdown listeners are bound after the mode setup in both modes; the
        // old-code, back and submit buttons are shared by both.
        bindInputListeners();
        oldCodeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, efixRuntime, false, 1531).intercepted) {
            return;
        }
        // Clicks that Debounce reports as too rapid are dropped before any branch, which also
        // blocks double submits and repeated code requests.
        if (Debounce.isRapidClick()) return;

        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        } else if (v.getId() == R.id.tv_submit) {
            if (modifyType == typeModifyMobile) {
                modifyMobile();
            } else if (modifyType == typeModifyPassword) {
                // Password mode submits only when both entries are equal; otherwise a toast
                // reports the mismatch and nothing is sent.
                if (SafeCollections.safeEquals(firstInput.getText().toString(), confirmInput.getText().toString())) {
                    // The key fetch is queued on the UI thread with a 100 ms delay instead of
                    // being called inline.
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "onClick", () -> fetchEncryptionKey(), 100L);
                } else {
                    ToastUtil.showActivityToast(this, "两次输入的密码不一致");
                }
            }
        } else if (v.getId() == R.id.btn_old_code) {
            // The keyboard is hidden before each request; the old-number code goes to the mobile
            // from the extras, while the new-number code goes to whatever is typed in firstInput.
            hideKeyboard(this, oldVerifyCodeInput);
            sendVerifyCode(mobile, oldCodeButton);
        } else if (v.getId() == R.id.btn_new_code) {
            hideKeyboard(this, confirmInput);
            sendVerifyCode(firstInput.getText().toString(), newCodeButton);
        } else if (v.getId() == R.id.iv_first_visibility) {
            // A false flag means the text is masked, so this tap switches to
            // HideReturnsTransformationMethod with the visible icon; a true flag switches back to
            // the password mask and the hidden icon.
            firstInput.setTransformationMethod(!firstPasswordVisible ?
                    HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            firstVisibilityToggle.setImageResource(!firstPasswordVisible ?
                    R.drawable.pwd_is_visible : R.drawable.pwd_is_hidden);
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the text. The flag is flipped after the method and icon have been chosen for
            // its new value.
            Editable editable = firstInput.getText();
            firstInput.setSelection(editable.length());
            firstPasswordVisible = !firstPasswordVisible;
        } else if (v.getId() == R.id.iv_second_visibility) {
            // Same toggle as above for the confirmation field, driven by its own flag.
            confirmInput.setTransformationMethod(!secondPasswordVisible ?
                    HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            secondVisibilityToggle.setImageResource(!secondPasswordVisible ?
                    R.drawable.pwd_is_visible : R.drawable.pwd_is_hidden);
            Editable editable = confirmInput.getText();
            confirmInput.setSelection(editable.length());
            secondPasswordVisible = !secondPasswordVisible;
        } else if (v.getId() == R.id.ll_verify_code_layout) {
            // Reachable only in mobile mode, since this layout gets its click listener only there.
            requestFaceAuth();
        }
    }

    private void fetchEncryptionKey() {
        if (PatchProxy.proxy(this, efixRuntime, false, 1583).intercepted) {
            return;
        }
        // The public key arrives asynchronously through the callback, and onEncryptionKey carries
        // the submit on from there.
        RsaPasswordUtil.fetchPublicKey(base64PublicKey -> onEncryptionKey(base64PublicKey));
    }

    private void onEncryptionKey(String base64PublicKey) {
        if (PatchProxy.proxy(new Object[]{base64PublicKey}, this, efixRuntime, false, 1585).intercepted) {
            return;
        }
        // A null key ends the submit silently, with no toast and no request.
        if (base64PublicKey == null) return;

        try {
            // The confirmation text is encrypted; onClick already found it equal to firstInput
            // before scheduling this chain. An exception from encryption or from modifyPassword is
            // only printed.
            String encryptedPassword = RsaPasswordUtil.encryptByPublicKey(
                    confirmInput.getText().toString(), base64PublicKey);
            modifyPassword(oldVerifyCodeInput.getText().toString(), encryptedPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupMobileMode() {
        if (PatchProxy.proxy(this, efixRuntime, false, 1541).intercepted) {
            return;
        }
        // Mobile mode: firstInput takes the new number with a phone keypad, confirmInput takes
        // that number's code with digits only, and the new-code button is shown.
        SafeCollections.setText(titleText, getResources().getText(R.string.modify_mobile));
        firstInput.setHint(getResources().getText(R.string.hint_input_new_phone));
        firstInput.setInputType(InputType.TYPE_CLASS_PHONE);
        confirmInput.setHint(getResources().getText(R.string.hint_input_verify_code));
        confirmInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        newCodeButton.setVisibility(View.VISIBLE);

        // The password toggles are hidden here, and the face-auth layout is shown in their place.
        SafeCollections.setVisibility(secondVisibilityToggle, View.GONE);
        SafeCollections.setVisibility(firstVisibilityToggle, View.GONE);
        verifyCodeLayout.setVisibility(View.VISIBLE);
    }

    private void setupPasswordMode() {
        if (PatchProxy.proxy(this, efixRuntime, false, 1544).intercepted) {
            return;
        }
        // Password mode: both inputs take plain text under a mask chosen by the visibility flag,
        // the new-code button is hidden and both toggles are shown.
        SafeCollections.setText(titleText, getResources().getText(R.string.modify_psw));
        firstInput.setHint(getResources().getText(R.string.hint_input_psw));
        firstInput.setInputType(InputType.TYPE_CLASS_TEXT);
        firstInput.setTransformationMethod(firstPasswordVisible ?
                HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        confirmInput.setHint(getResources().getText(R.string.hint_input_psw_again));
        confirmInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Since this runs from initData while both flags still hold false, each field starts
        // masked.
        confirmInput.setTransformationMethod(firstPasswordVisible ?
                HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        newCodeButton.setVisibility(View.GONE);

        SafeCollections.setVisibility(secondVisibilityToggle, View.VISIBLE);
        SafeCollections.setVisibility(firstVisibilityToggle, View.VISIBLE);
        verifyCodeLayout.setVisibility(View.GONE);
    }

    private void showMaskedMobile() {
        if (PatchProxy.proxy(this, efixRuntime, false, 1549).intercepted) {
            return;
        }
        // maskPhoneNumber receives the number from the extras as given, and its result is written
        // through SafeCollections.setText.
        SafeCollections.setText(maskedMobileText, NotificationUtils.maskPhoneNumber(mobile));
    }

    private void bindInputListeners() {
        if (PatchProxy.proxy(this, efixRuntime, false, 1552).intercepted) {
            return;
        }
        firstInput.addTextChangedListener(new TextWatcher() {
            public PatchInvoker efixRuntime;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, efixRuntime, false, 1511).intercepted) {
                    return;
                }
                // In mobile mode the new-number code button is enabled only while a number is
                // typed; in password mode that button is hidden and left untouched.
                if (modifyType == typeModifyMobile) {
                    if (TextUtils.isEmpty(s)) {
                        newCodeButton.setEnabled(false);
                    } else {
                        newCodeButton.setEnabled(true);
                    }
                }
                // Edits to any of the three inputs recheck the submit button.
                updateSubmitState();
            }
        });

        oldVerifyCodeInput.addTextChangedListener(new TextWatcher() {
            public PatchInvoker efixRuntime;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, efixRuntime, false, 1517).intercepted) {
                    return;
                }
                updateSubmitState();
            }
        });

        confirmInput.addTextChangedListener(new TextWatcher() {
            public PatchInvoker efixRuntime;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, efixRuntime, false, 1530).intercepted) {
                    return;
                }
                updateSubmitState();
            }
        });

        // Each code button has its own countdown listener, started by sendVerifyCode after a
        // successful send.
        oldCodeButton.setCountDownListener(new CountDownListener() {
            public PatchInvoker efixRuntime;

            @Override
            public void onTick(long originalMillisInFuture, long leftTimeInMillis) {
                if (PatchProxy.proxy(new Object[]{Long.valueOf(originalMillisInFuture), Long.valueOf(leftTimeInMillis)}, this, efixRuntime, false, 1551).intercepted) {
                    return;
                }
                super.onTick(originalMillisInFuture, leftTimeInMillis);
                // The seconds are the difference of the two values divided by 1000 with integer
                // truncation, e.g. 60000 and 45500 give 14500 / 1000 = 14, shown before the resend
                // suffix.
                String sendAgainTip = String.valueOf((originalMillisInFuture - leftTimeInMillis) / 1000) + "秒后重发";
                oldCodeButton.setText(sendAgainTip);
            }

            @Override
            public void onFinish() {
                if (PatchProxy.proxy(this, efixRuntime, false, 1542).intercepted) {
                    return;
                }
                super.onFinish();
                // When the countdown ends, the button is enabled again and gets its default label
                // back, undoing the disable done in sendVerifyCode.
                oldCodeButton.setEnabled(true);
                oldCodeButton.setText(getResources().getString(R.string.get_verify_code_text));
            }
        });

        // Same countdown handling for the new-number button.
        newCodeButton.setCountDownListener(new CountDownListener() {
            public PatchInvoker efixRuntime;

            @Override
            public void onTick(long originalMillisInFuture, long leftTimeInMillis) {
                if (PatchProxy.proxy(new Object[]{Long.valueOf(originalMillisInFuture), Long.valueOf(leftTimeInMillis)}, this, efixRuntime, false, 1534).intercepted) {
                    return;
                }
                super.onTick(originalMillisInFuture, leftTimeInMillis);
                String sendAgainTip = String.valueOf((originalMillisInFuture - leftTimeInMillis) / 1000) + "秒后重发";
                newCodeButton.setText(sendAgainTip);
            }

            @Override
            public void onFinish() {
                if (PatchProxy.proxy(this, efixRuntime, false, 1519).intercepted) {
                    return;
                }
                super.onFinish();
                newCodeButton.setEnabled(true);
                newCodeButton.setText(getResources().getString(R.string.get_verify_code_text));
            }
        });
    }

    private void updateSubmitState() {
        if (PatchProxy.proxy(this, efixRuntime, false, 1558).intercepted) {
            return;
        }
        // Submit is enabled only while all three inputs are non-empty in either mode, so password
        // mode also needs the code in oldVerifyCodeInput, and mobile mode needs the old code, the
        // new number and the new code.
        boolean areEnabled = !TextUtils.isEmpty(oldVerifyCodeInput.getText())
                && !TextUtils.isEmpty(firstInput.getText())
                && !TextUtils.isEmpty(confirmInput.getText());
        submitButton.setEnabled(areEnabled);
    }

    public void sendVerifyCode(String mobileNumber, CountDownTextView button) {
        if (PatchProxy.proxy(new Object[]{mobileNumber, button}, this, efixRuntime, false, 1565).intercepted) {
            return;
        }
        // verify code scene: password change, old mobile or new mobile
        String authType;
        // Password mode uses one type whichever button is passed; in mobile mode the button id
        // chooses between the old-number and new-number types.
        if (modifyType == typeModifyPassword) {
            authType = "127";
        } else if (button.getId() == R.id.btn_old_code) {
            authType = "125";
        } else {
            authType = "126";
        }

        // The body carries the target number and the chosen type, both filled in through
        // SafeCollections.put.
        HashMap<String, String> params = new HashMap<>(2);
        SafeCollections.put(params, "mobile", mobileNumber);
        SafeCollections.put(params, "type", authType);

        HttpUtils.postWithBody("/sixers/api/verifyCode/sendVerifyCode", null, params,
                new ParsedCallback<BaseHttpEntity>() {
                    public PatchInvoker efixRuntime;

                    @Override
                    public void onResult(int statusCode, BaseHttpEntity result) {
                        if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), result}, this, efixRuntime, false, 1521).intercepted) {
                            return;
                        }
                        // A null result or one without success shows the server's errorMsg when
                        // present, else the generic network error text, and leaves the button
                        // untouched.
                        if (result == null || !result.success) {
                            String errorMessage = result != null && !TextUtils.isEmpty(result.errorMsg)
                                    ? result.errorMsg
                                    : getResources().getString(R.string.net_error_toast);
                            ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this, errorMessage);
                            return;
                        }

                        // Only after a successful send is the button disabled and counted down, to
                        // an end time of TimeStamp.getRealLocalTimeV2 plus 60 000 ms with a tick
                        // every 1000 ms, so another request waits a minute.
                        button.setEnabled(false);
                        button.startCountDownWithInterval(TimeStamp.getRealLocalTimeV2() + 60L * 1000L, 1000L);
                    }

                    @Override
                    public void onRawResult(int errorCode, String errorMessage) {
                        if (PatchProxy.proxy(new Object[]{Integer.valueOf(errorCode), errorMessage}, this, efixRuntime, false, 1522).intercepted) {
                            return;
                        }
                        // Transport-level failures show their own message, or the generic network
                        // error text when it is empty.
                        String displayMessage = TextUtils.isEmpty(errorMessage)
                                ? getResources().getString(R.string.net_error_toast)
                                : errorMessage;
                        ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this, displayMessage);
                    }
                });
    }

    /**
     * Posts the old code, the new number and its code as typed; submit was only enabled while all
     * three were non-empty, and the number format is not checked here.
     */
    public void modifyMobile() {
        if (PatchProxy.proxy(this, efixRuntime, false, 1568).intercepted) {
            return;
        }
        HashMap<String, String> params = new HashMap<>(4);
        SafeCollections.put(params, "oldMobileVerifyCode", oldVerifyCodeInput.getText().toString());
        SafeCollections.put(params, "newMobile", firstInput.getText().toString());
        SafeCollections.put(params, "newMobileVerifyCode", confirmInput.getText().toString());

        HttpUtils.postWithBody("/sixers/api/user/modifyMobile", null, params,
                new ParsedCallback<BaseHttpEntity>() {
                    public PatchInvoker efixRuntime;

                    @Override
                    public void onResult(int statusCode, BaseHttpEntity result) {
                        if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), result}, this, efixRuntime, false, 1523).intercepted) {
                            return;
                        }
                        // A null parsed result is treated as a network failure.
                        if (result == null) {
                            ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this,
                                    getResources().getString(R.string.net_error_toast));
                            return;
                        }
                        // On success a custom toast inflated from app_toast_activity_toast_default
                        // is centred on screen with the success text, and then the activity
                        // closes.
                        if (result.success) {
                            Toast toast = new Toast(getApplicationContext());
                            View toastView = getLayoutInflater().inflate(R.layout.app_toast_activity_toast_default,
                                    findViewById(R.id.tip_txt));
                            toast.setView(toastView);
                            TextView tipText = toastView.findViewById(R.id.tip_txt);
                            SafeCollections.setText(tipText, "修改成功");
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // The mobile change also sets ConfigManager's enabled flag before
                            // finishing; the password path leaves it untouched.
                            ConfigManager.getInstance().enabled = true;
                            finish();
                        } else {
                            // Server rejections show errorMsg or the generic text and keep the
                            // screen open, so the user can retry.
                            String errorMessage = TextUtils.isEmpty(result.errorMsg)
                                    ? getResources().getString(R.string.net_error_toast)
                                    : result.errorMsg;
                            ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this, errorMessage);
                        }
                    }

                    @Override
                    public void onRawResult(int errorCode, String errorMessage) {
                        if (PatchProxy.proxy(new Object[]{Integer.valueOf(errorCode), errorMessage}, this, efixRuntime, false, 1527).intercepted) {
                            return;
                        }
                        String displayMessage = TextUtils.isEmpty(errorMessage)
                                ? getResources().getString(R.string.net_error_toast)
                                : errorMessage;
                        ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this, displayMessage);
                    }
                });
    }

    /**
     * newVerifyCode carries the encrypted password from onEncryptionKey and is sent as
     * encryptedPassword, while oldVerifyCode is the code typed into oldVerifyCodeInput.
     */
    public void modifyPassword(String oldVerifyCode, String newVerifyCode) {
        if (PatchProxy.proxy(new Object[]{oldVerifyCode, newVerifyCode}, this, efixRuntime, false, 1573).intercepted) {
            return;
        }
        HashMap<String, String> params = new HashMap<>(2);
        SafeCollections.put(params, "mobileVerifyCode", oldVerifyCode);
        SafeCollections.put(params, "encryptedPassword", newVerifyCode);

        HttpUtils.postWithBody("/sixers/api/user/modifyPassword", null, params,
                new ParsedCallback<BaseHttpEntity>() {
                    public PatchInvoker efixRuntime;

                    @Override
                    public void onResult(int statusCode, BaseHttpEntity result) {
                        if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), result}, this, efixRuntime, false, 1540).intercepted) {
                            return;
                        }
                        if (result == null) {
                            ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this,
                                    getResources().getString(R.string.net_error_toast));
                            return;
                        }
                        // Success shows the same centred toast as modifyMobile and closes the
                        // activity, without touching ConfigManager.
                        if (result.success) {
                            Toast toast = new Toast(getApplicationContext());
                            View toastView = getLayoutInflater().inflate(R.layout.app_toast_activity_toast_default,
                                    findViewById(R.id.tip_txt));
                            toast.setView(toastView);
                            TextView tipText = toastView.findViewById(R.id.tip_txt);
                            SafeCollections.setText(tipText, "修改成功");
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            finish();
                        } else {
                            String errorMessage = TextUtils.isEmpty(result.errorMsg)
                                    ? getResources().getString(R.string.net_error_toast)
                                    : result.errorMsg;
                            ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this, errorMessage);
                        }
                    }

                    @Override
                    public void onRawResult(int errorCode, String errorMessage) {
                        if (PatchProxy.proxy(new Object[]{Integer.valueOf(errorCode), errorMessage}, this, efixRuntime, false, 1543).intercepted) {
                            return;
                        }
                        String displayMessage = TextUtils.isEmpty(errorMessage)
                                ? getResources().getString(R.string.net_error_toast)
                                : errorMessage;
                        ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this, displayMessage);
                    }
                });
    }

    private void requestFaceAuth() {
        if (PatchProxy.proxy(this, efixRuntime, false, 1576).intercepted) {
            return;
        }
        // checkRealName is called with 80 and this activity; the face-auth request below runs only
        // from its onAuthPassed callback.
        AuthUtils.checkRealName(80, new AuthUtils.AuthCallback() {
            public PatchInvoker efixRuntime;

            @Override
            public void onAuthPassed() {
                if (PatchProxy.proxy(this, efixRuntime, false, 1557).intercepted) {
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                // The request carries a single scene parameter of 81.
                SafeCollections.put(params, "scene", String.valueOf(81));
                HttpUtils.postWithBody("/api/logistics_roubaix/user/modifyMobile/faceAuth", null, params,
                        new ParsedCallback<AuthRedirectResponse>() {
                            public PatchInvoker efixRuntime;

                            @Override
                            public void onResult(int statusCode, AuthRedirectResponse result) {
                                if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), result}, this, efixRuntime, false, 1561).intercepted) {
                                    return;
                                }
                                if (result == null) {
                                    ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this,
                                            getResources().getString(R.string.net_error_toast));
                                    return;
                                }
                                // Failures toast errorMsg or the generic network text and open
                                // nothing.
                                if (!result.success) {
                                    String errorMessage = TextUtils.isEmpty(result.errorMsg)
                                            ? getResources().getString(R.string.net_error_toast)
                                            : result.errorMsg;
                                    ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this, errorMessage);
                                    return;
                                }

                                // On success the returned jumpUrl is opened through UrlRouter;
                                // with no authData nothing happens and no message is shown.
                                if (result.authData != null) {
                                    UrlRouter.getInstance().open(ModifyMobileOrPasswordActivity.this, result.authData.jumpUrl);
                                }
                            }

                            @Override
                            public void onRawResult(int errorCode, String errorMessage) {
                                if (PatchProxy.proxy(new Object[]{Integer.valueOf(errorCode), errorMessage}, this, efixRuntime, false, 1563).intercepted) {
                                    return;
                                }
                                // On transport failure the generic text is shown when the message
                                // is empty.
                                String displayMessage = TextUtils.isEmpty(errorMessage)
                                        ? getResources().getString(R.string.net_error_toast)
                                        : errorMessage;
                                ToastUtil.showActivityToast(ModifyMobileOrPasswordActivity.this, displayMessage);
                            }
                        });
            }
        }, this);
    }
}
